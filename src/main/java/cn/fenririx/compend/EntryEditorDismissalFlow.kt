/*
 * Two editor close paths: dismiss alone, or save the existing entry first.
 */
package cn.fenririx.compend

enum class EntryEditorDismissalFlow {
    DISMISS_ONLY,
    PERSIST_EXISTING_ENTRY_THEN_DISMISS,
}
