/*
 * Fills the draw area with a vertical gradient that is transparent at the top and bottom and
 * reaches the theme's overlay color in the middle. It is screen-blended over what lies beneath.
 */
package cn.fenririx.compend

import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope

/** Translucent band of the overlay color used as the moving sweep. */
internal class ThemeSweepGradient(
    private val theme: CompendVisualTheme,
) : (DrawScope) -> Unit {
    /**
     * Peak alpha comes only from overlaySweepOpacity. The band's height is simply the size of the
     * draw scope it is given.
     */
    override fun invoke(canvas: DrawScope) {
        canvas.drawRect(
            brush = Brush.verticalGradient(
                colors = listOf(
                    Color.Transparent,
                    theme.overlayColor.copy(alpha = theme.overlaySweepOpacity),
                    Color.Transparent,
                ),
            ),
            blendMode = BlendMode.Screen,
        )
    }
}
