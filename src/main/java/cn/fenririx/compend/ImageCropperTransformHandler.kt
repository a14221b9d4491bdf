/*
 * Applies pinch zoom and pan from a transform gesture to the shared scale and offset states that
 * the cropper draws from. Each call first computes the new scale. It then clamps the panned offset
 * against that scale, using the gesture area's size, the bitmap and the crop aspect ratio. Only
 * after that does it write both states.
 */
package cn.fenririx.compend

import android.graphics.Bitmap
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Transform gesture callback: zooms within 1x..5x and pans, keeping the image clamped to the crop area.
 */
internal class ImageCropperTransformHandler(
    private val scope: PointerInputScope,
    private val displayBitmap: Bitmap,
    private val aspectRatio: Float,
    private val scale: MutableFloatState,
    private val offset: MutableState<Offset>
) : Function4<Offset, Offset, Float, Float, Unit> {
    /**
     * Centroid and rotation are ignored; zoom is not anchored at the pinch point.
     */
    override fun invoke(centroid: Offset, pan: Offset, zoom: Float, rotation: Float) {
        // Zoom multiplies the current scale, so 4.0 × 1.5 = 6.0 is capped at 5, and pinching below
        // 1x stops at 1.
        val newScale = (scale.floatValue * zoom).coerceIn(1f, 5f)
        // Clamped against the new scale rather than the old one, so a pan fits the zoom just
        // applied.
        val newOffset = clampOffset(
            offset.value + pan,
            Size(scope.size.width.toFloat(), scope.size.height.toFloat()),
            displayBitmap,
            aspectRatio,
            newScale
        )

        // Both values are written together after clamping, so the frame that shows the new scale
        // also has the offset clamped for it.
        scale.floatValue = newScale
        offset.value = newOffset
    }
}
