package cn.fenririx.compend

import androidx.compose.runtime.MutableState

/**
 * Callback that starts capture for the book shown on the current screen by passing that book's id,
 * together with the shared target-id and dialog-open states, to openCapture.
 */
internal class OpenCaptureAction(
    private val screen: AppScreen,
    private val captureTargetBookId: MutableState<String?>,
    private val captureSourceDialogOpen: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // The cast throws unless screen is a BookDetail.
        openCapture(
            captureTargetBookId,
            captureSourceDialogOpen,
            (screen as AppScreen.BookDetail).bookId
        )
    }
}
