/*
 * Marks the cover for removal and drops any pending new bitmap, so after this call only the
 * removal is requested.
 */
package cn.fenririx.compend

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState

internal class ClearCoverAction(
    private val removeCoverState: MutableState<Boolean>,
    private val newCoverBitmapState: MutableState<Bitmap?>,
) : Function0<Unit> {

    override fun invoke() {
        removeCoverState.value = true
        newCoverBitmapState.value = null
    }
}
