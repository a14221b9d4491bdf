package cn.fenririx.compend

/**
 * The picker popup SettingsScreen has open.
 */
internal enum class SettingsPicker {
    TEMPLATE,
    LANGUAGE,
    BOOKSHELF_LAYOUT,
    BOOK_DETAIL_LAYOUT,
}
