/*
 * Enumerates two entry context actions, edit and delete, with no attached data.
 */
package cn.fenririx.compend

internal enum class EntryContextAction {
    EDIT,
    DELETE,
}
