/*
 * Lists three choices, EDIT, DELETE and CANCEL, carrying no data.
 */
package cn.fenririx.compend

internal enum class BookContextAction {
    EDIT,
    DELETE,
    CANCEL
}
