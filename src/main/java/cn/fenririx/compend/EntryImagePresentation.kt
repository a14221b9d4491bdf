/*
 * Two ways an entry image shows: as a card or as an error panel.
 */
package cn.fenririx.compend

enum class EntryImagePresentation {
    CARD,
    ERROR_PANEL,
}
