/*
 * Groups the brush, colours and texture opacity that style one compendium card.
 */
package cn.fenririx.compend

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

internal data class CompendCardVisualTheme(
    val cardBrush: Brush,
    val borderColor: Color,
    val accentColor: Color,
    val summaryColor: Color,
    val textureOpacity: Float,
)
