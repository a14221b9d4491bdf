/*
 * Value holder for an index label and the previous and next entry ids, all nullable.
 */
package cn.fenririx.compend

data class EntryDetailNavigation(
    val indexText: String?,
    val previousEntryId: String?,
    val nextEntryId: String?,
)
