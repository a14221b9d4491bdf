/*
 * Performs the same two clears as ResetCapture, crop bitmap then capture target book id, and never
 * touches the screen stack.
 */
package cn.fenririx.compend

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState

class ResetCaptureTarget(
    private val cropBitmap: MutableState<Bitmap?>,
    private val captureTargetBookId: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        cropBitmap.value = null
        captureTargetBookId.value = null
    }
}
