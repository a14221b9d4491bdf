package cn.fenririx.compend

import androidx.compose.runtime.MutableState

// Closes the capture source dialog and clears the pending capture target.
internal class ClearCaptureTargetRequest(
    private val captureSourceDialogOpen: MutableState<Boolean>,
    private val captureTargetBookId: MutableState<String?>,
) : () -> Unit {
    /**
     * Clearing the target means a later capture does not go to a stale book.
     */
    override fun invoke() {
        captureSourceDialogOpen.value = false
        captureTargetBookId.value = null
    }
}
