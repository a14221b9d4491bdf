/*
 * Discards the pending composer bitmap, then hands the shared screen stack to pop, as a callback
 * taking no arguments.
 */
package cn.fenririx.compend

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState

class ClosePendingCapture(
    private val pendingComposerBitmap: MutableState<Bitmap?>,
    private val screenStack: MutableState<List<AppScreen>>,
) : () -> Unit {
    override fun invoke() {
        pendingComposerBitmap.value = null
        pop(screenStack)
    }
}
