/*
 * Distinguishes two placeholder kinds, UNNAMED_SYSTEM and CUSTOM_BOOK, with no data.
 */
package cn.fenririx.compend

internal enum class BookCoverPlaceholderKind {
    UNNAMED_SYSTEM,
    CUSTOM_BOOK
}
