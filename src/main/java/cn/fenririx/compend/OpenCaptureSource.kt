/*
 * Calls openCapture with the shared target book id and dialog flag, passing null as its third
 * argument.
 */
package cn.fenririx.compend

import androidx.compose.runtime.MutableState

class OpenCaptureSource(
    private val captureTargetBookId: MutableState<String?>,
    private val captureSourceDialogOpen: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() = openCapture(captureTargetBookId, captureSourceDialogOpen, null)
}
