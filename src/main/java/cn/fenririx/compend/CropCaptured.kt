/*
 * Takes a cropped bitmap, makes it the pending composer bitmap, clears the crop source and pushes
 * an entry editor for the captured target book.
 */
package cn.fenririx.compend

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState

class CropCaptured(
    private val pendingComposerBitmap: MutableState<Bitmap?>,
    private val cropBitmap: MutableState<Bitmap?>,
    private val captureTargetBookId: MutableState<String?>,
    private val screenStack: MutableState<List<AppScreen>>,
) : (Bitmap) -> Unit {
    override fun invoke(cropped: Bitmap) {
        pendingComposerBitmap.value = cropped
        cropBitmap.value = null
        push(screenStack, AppScreen.EntryEditor(targetBookId = captureTargetBookId.value))
        // The id is cleared only after the push, which reads it as the editor argument; clearing
        // it first would hand the editor null.
        captureTargetBookId.value = null
    }
}
