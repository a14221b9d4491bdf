/*
 * Holds completed and total counts, plus an optional stop reason.
 */
package cn.fenririx.compend

internal data class BookAttributeBackfillResult(
    val completedCount: Int,
    val totalCount: Int,
    val stoppedReason: String? = null
)
