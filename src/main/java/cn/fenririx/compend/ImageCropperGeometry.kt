/*
 * Computes crop geometry: cropFrame centers an aspect-fixed rectangle on the canvas, and fitScale
 * gives the bitmap scale that fills it.
 */
package cn.fenririx.compend

import androidx.compose.ui.geometry.Size

internal object ImageCropperGeometry {
    fun controlSlots(): List<ImageCropperControlSlot> =
        listOf(
            ImageCropperControlSlot.TOP_CANCEL,
            ImageCropperControlSlot.TOP_TITLE,
            ImageCropperControlSlot.TOP_DONE,
            ImageCropperControlSlot.BOTTOM_ROTATE_LEFT,
            ImageCropperControlSlot.BOTTOM_ROTATE_RIGHT,
            ImageCropperControlSlot.BOTTOM_HINT,
        )

    // Centered frame capped at 86% of the canvas width and 62% of its height; non-positive ratios fall back to square.
    fun cropFrame(canvasSize: Size, aspectRatio: Float): CropFrame {
        val safeAspectRatio = if (aspectRatio > 0f) aspectRatio else 1f
        // Example: a 1000x800 canvas with ratio 1 gives min(860, 496) = 496, so the height cap
        // wins; left is 252 and top is 152.
        val width = minOf(canvasSize.width * 0.86f, canvasSize.height * 0.62f * safeAspectRatio)
        val height = width / safeAspectRatio
        return CropFrame(
            left = (canvasSize.width - width) / 2f,
            top = (canvasSize.height - height) / 2f,
            width = width,
            height = height,
        )
    }

    /**
     * Takes the larger ratio so the scaled bitmap covers the frame; a 2000x1000 bitmap in a 496
     * frame scales by 0.496 to 992x496.
     */
    fun fitScale(frame: CropFrame, bitmapWidth: Int, bitmapHeight: Int): Float =
        maxOf(frame.width / bitmapWidth, frame.height / bitmapHeight)
}
