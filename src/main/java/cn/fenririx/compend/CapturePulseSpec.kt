/*
 * Holds start and target scale and alpha, plus a duration in milliseconds.
 */
package cn.fenririx.compend

internal data class CapturePulseSpec(
    val initialScale: Float,
    val targetScale: Float,
    val initialAlpha: Float,
    val targetAlpha: Float,
    val durationMillis: Int
)
