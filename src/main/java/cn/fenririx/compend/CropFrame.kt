/*
 * Rectangle given by origin and size; right and bottom are computed on each read.
 */
package cn.fenririx.compend

internal data class CropFrame(val left: Float, val top: Float, val width: Float, val height: Float) {
    val right: Float get() = left + width
    val bottom: Float get() = top + height
}
