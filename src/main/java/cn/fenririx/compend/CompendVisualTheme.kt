package cn.fenririx.compend

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/**
 * Per-template visual identity for the Compend shell.
 */
data class CompendVisualTheme(
    // Shell
    val backgroundBrush: Brush,
    val panelFill: Color,
    val panelStroke: Color,
    val modalFill: Color,
    val inputFill: Color,
    val inputStroke: Color,
    // Text / icon ramp
    val textPrimary: Color,
    val textSecondary: Color,
    val textMuted: Color,
    /** Accent color for horizontal overlay lines/sweep. */
    val overlayColor: Color,
    /** Alpha for repeated horizontal overlay lines. */
    val overlayLineOpacity: Float,
    /** Composite alpha for the single moving sweep highlight. */
    val overlaySweepOpacity: Float,
    // Cover gradient
    val coverBrush: Brush,
    val coverStroke: Color,
    // Capture button
    val captureBrush: Brush,
    val captureRing: Color,
    // Danger color
    val dangerColor: Color,
)
