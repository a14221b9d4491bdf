package cn.fenririx.compend

/**
 * Private to this file, so code outside it cannot name these pickers.
 */
private enum class SettingsPicker {
    TEMPLATE,
    LANGUAGE,
    BOOKSHELF_LAYOUT,
    BOOK_DETAIL_LAYOUT,
}
