/*
 * Draws full-width horizontal lines down the whole canvas in the theme's overlay color and line
 * opacity. Screen blending means they only lighten what lies beneath.
 */
package cn.fenririx.compend

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.dp

internal class ThemeOverlayLines(
    private val theme: CompendVisualTheme,
) : (DrawScope) -> Unit {
    override fun invoke(canvas: DrawScope) {
        val lineGap = with(canvas) { CompendGameUiSpec.scanlineGapDp.dp.toPx() }
        val strokeWidth = with(canvas) { 1.dp.toPx() }
        var lineY = 0f
        // Lines start at y = 0 and repeat every gap while below the height. A 3 px gap on a 10 px
        // canvas draws lines at 0, 3, 6 and 9.
        while (lineY < canvas.size.height) {
            canvas.drawLine(
                color = theme.overlayColor.copy(alpha = theme.overlayLineOpacity),
                start = Offset(0f, lineY),
                end = Offset(canvas.size.width, lineY),
                strokeWidth = strokeWidth,
                blendMode = BlendMode.Screen,
            )
            lineY += lineGap
        }
    }
}
