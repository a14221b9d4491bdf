/*
 * Two regenerate button styles: a symbol button or a square editor button.
 */
package cn.fenririx.compend

enum class EntryRegenerateActionPresentation {
    IOS_SYMBOL_BUTTON,
    EDITOR_SQUARE_BUTTON,
}
