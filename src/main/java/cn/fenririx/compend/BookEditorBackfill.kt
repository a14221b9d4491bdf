/*
 * Runs the attribute backfill for one book and feeds its progress into two Compose count states.
 * It then clears the backfilling flag and either reports success or pushes a partial-result
 * status.
 */
package cn.fenririx.compend

import androidx.compose.runtime.MutableState
import cn.fenririx.compend.model.AppLanguage

internal suspend fun runBookEditorBackfill(
    viewModel: MainViewModel,
    editableBookId: String,
    plan: BookAttributeChangePlan,
    onSaved: () -> Unit,
    language: AppLanguage,
    backfillCompletedCountState: MutableState<Int>,
    backfillTotalCountState: MutableState<Int>,
    isBackfillingState: MutableState<Boolean>,
) {
    val result = backfillBookExtraAttributes(
        viewModel = viewModel,
        bookId = editableBookId,
        entryIds = plan.affectedEntryIds,
        attributeIds = plan.regeneratedAttributeIds,
        progress = BackfillProgressUpdater(backfillCompletedCountState, backfillTotalCountState),
    )
    // The flag is cleared on both outcomes, before onSaved or the status message runs.
    isBackfillingState.value = false
    // A null stoppedReason counts as full completion; otherwise the status shows the counts, such
    // as 3 of 10, and the reason on a new line.
    if (result.stoppedReason == null) {
        onSaved()
    } else {
        viewModel.pushStatus(
            CompendText.bookExtraAttributeBackfillPartial(
                language = language,
                completed = result.completedCount,
                total = result.totalCount,
            ) + "\n${result.stoppedReason}",
        )
    }
}
