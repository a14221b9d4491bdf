/*
 * Does the same two steps as ClosePendingCapture, clearing the pending composer bitmap and then
 * popping, but is shaped as a one-string callback.
 */
package cn.fenririx.compend

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState

class ClosePendingCaptureWithName(
    private val pendingComposerBitmap: MutableState<Bitmap?>,
    private val screenStack: MutableState<List<AppScreen>>,
) : (String) -> Unit {
    // The passed string is not used.
    override fun invoke(name: String) {
        pendingComposerBitmap.value = null
        pop(screenStack)
    }
}
