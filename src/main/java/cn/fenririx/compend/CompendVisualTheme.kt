/*
 * Defines a per-template set of colors and opacities, exposes it through a composition local, and
 * builds the themed screen background, panels, popups, buttons, action rows, capture button and
 * cover that draw with it. compendThemeFor maps each CardTemplate to a theme, and
 * CompendThemeLayer provides it as LocalCompendTheme. Every themed composable here reads
 * LocalCompendTheme.current instead of taking colors as parameters, so anything outside a layer
 * gets the default factory's theme. Each tap handler first calls the callback from
 * rememberGameFeedback and then the caller's onClick. Most buttons also chain relicPressEffect,
 * which shrinks and darkens them while their interaction source reports a press.
 */
package cn.fenririx.compend

import android.view.SoundEffectConstants
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material.icons.automirrored.rounded.Logout
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.fenririx.compend.model.CardTemplate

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
    /** Radial glow near the top of ThemedScreenBackground. */
    val backgroundGlow: Color,
    /** Scales the flat white wash of the screen sweep band. */
    val screenGlowStrength: Float,
)

/**
 * As a static local, readers are not tracked one by one, so providing a different theme recomposes
 * everything under the provider. Readers with no CompendThemeLayer above them get the theme built
 * by LocalCompendThemeDefault.
 */
val LocalCompendTheme = staticCompositionLocalOf { LocalCompendThemeDefault() }

/**
 * Layers a press response onto the receiver. While pressed is true it springs toward pressedScale
 * and a brightness of 0.92, and it springs back to 1 on release. Callers chain it before their
 * background and shadow, so the whole drawn element shrinks and darkens together.
 */
@Composable
private fun Modifier.relicPressEffect(
    pressed: Boolean,
    pressedScale: Float,
): Modifier {
    // A damping ratio of 0.68 is below 1, so the scale overshoots slightly before settling. Both
    // animations use the same spring, so scale and brightness move in step.
    val scale by animateFloatAsState(
        targetValue = if (pressed) pressedScale else 1f,
        animationSpec = spring(
            dampingRatio = 0.68f
        ),
        label = "relicPressScale"
    )
    // Brightness is not applied as a color filter. It only feeds the alpha of the multiply overlay
    // below.
    val pressedBrightness by animateFloatAsState(
        targetValue = if (pressed) 0.92f else 1f,
        animationSpec = spring(
            dampingRatio = 0.68f
        ),
        label = "relicPressBrightness"
    )

    // The layer scales around its center by default, so the element shrinks in place without
    // changing layout. The drawWithContent after it sits inside the layer, so the overlay is
    // scaled too.
    return this
        .graphicsLayer {
            scaleX = scale
            scaleY = scale
        }
        .drawWithContent {
            // Content is drawn first so the overlay lands on top of it.
            drawContent()
            // At rest the brightness is exactly 1, so no rect is drawn. While the spring returns,
            // the overlay fades out with it.
            if (pressedBrightness < 1f) {
                // Black multiplied at alpha 1 - brightness darkens by that fraction: a pressed
                // brightness of 0.92 gives alpha 0.08, about an 8% darkening of everything in the
                // bounds.
                drawRect(
                    color = Color.Black.copy(alpha = 1f - pressedBrightness),
                    blendMode = BlendMode.Multiply
                )
            }
        }
}

/**
 * Returns a callback that acknowledges an action with sound and, for some cues, a haptic pulse.
 * Call it just before running the action. The view and haptics are taken from the current
 * composition, so the callback has to be created inside the composable that uses it.
 */
@Composable
fun rememberGameFeedback(): (GameFeedbackCue) -> Unit {
    val view = LocalView.current
    val haptics = LocalHapticFeedback.current

    // Every cue plays the view's standard click sound first, whatever its value.
    return { cue ->
        view.playSoundEffect(SoundEffectConstants.CLICK)
        when (cue) {
            // Only confirm and destructive cues add the long-press haptic. TAP and any other cue
            // get the sound alone.
            GameFeedbackCue.CONFIRM,
            GameFeedbackCue.DESTRUCTIVE -> {
                haptics.performHapticFeedback(HapticFeedbackType.LongPress)
            }
            else -> Unit
        }
    }
}

/**
 * Wrap a screen in this to give everything inside it the theme for template. A nested layer
 * overrides an outer one for its own content.
 */
@Composable
fun CompendThemeLayer(
    template: CardTemplate,
    content: @Composable () -> Unit
) {
    // compendThemeFor builds a fresh theme on every recomposition. Because the theme is a data
    // class, a rebuilt theme for the same template compares equal and is not treated as a change.
    CompositionLocalProvider(
        LocalCompendTheme provides compendThemeFor(template)
    ) {
        content()
    }
}

/**
 * Maps a template to its full theme. The when has no else branch, so adding a template will not
 * compile until it gets a branch here and in compendCardThemeFor.
 */
fun compendThemeFor(template: CardTemplate): CompendVisualTheme {
    return when (template) {
        // Arguments are positional and follow the constructor order: backgroundBrush, panelFill,
        // panelStroke, modalFill, inputFill, inputStroke, the three text colors, overlayColor,
        // overlayLineOpacity, overlaySweepOpacity, coverBrush, coverStroke, captureBrush,
        // captureRing, dangerColor, backgroundGlow, screenGlowStrength. Adding or reordering a
        // field of the same type shifts values without a compile error, so keep all four branches
        // in step.
        CardTemplate.MONSTER_HUNTER -> CompendVisualTheme(
            Brush.linearGradient(
                listOf(Color(0xFF2B1714), Color(0xFF4D241A))
            ),
            Color.White.copy(alpha = 0.07f),
            Color(0xFFFFC97D).copy(alpha = 0.55f),
            Color(0xFF3A1F1A).copy(alpha = 0.94f),
            Color(0xFF4D261F).copy(alpha = 0.95f),
            Color(0xFFFFD18F).copy(alpha = 0.6f),
            Color(0xFFFFEDD1),
            Color(0xFFFFDB9E),
            Color(0xFFFFE6C2).copy(alpha = 0.82f),
            Color(0xFFFFD491),
            0.09f,
            0.14f,
            Brush.linearGradient(
                listOf(Color(0xFF401F1A), Color(0xFF662E21))
            ),
            Color(0xFFFFD693).copy(alpha = 0.62f),
            Brush.verticalGradient(
                listOf(Color(0xFFC25936), Color(0xFF853D24))
            ),
            Color(0xFFFFD693),
            Color(0xFFFF7052),
            Color(0xFFFFD491).copy(alpha = 0.18f),
            0.45f
        )
        // This branch is also the fallback theme: LocalCompendThemeDefault builds it when no layer
        // provides one.
        CardTemplate.ZELDA -> CompendVisualTheme(
            Brush.linearGradient(
                listOf(Color(0xFF050F1F), Color(0xFF071A2E))
            ),
            Color.White.copy(alpha = 0.06f),
            Color(0xFF73EAFF).copy(alpha = 0.45f),
            Color(0xFF052133).copy(alpha = 0.92f),
            Color(0xFF08273A).copy(alpha = 0.95f),
            Color(0xFF6BE6FF).copy(alpha = 0.55f),
            Color(0xFFE3FAFF),
            Color(0xFFB5E8FA),
            Color.White.copy(alpha = 0.72f),
            Color(0xFF80F2FF),
            0.10f,
            0.18f,
            Brush.linearGradient(
                listOf(Color(0xFF0D1729), Color(0xFF122B3D))
            ),
            Color(0xFF66E6FF).copy(alpha = 0.55f),
            Brush.verticalGradient(
                listOf(Color(0xFF148FC9), Color(0xFF0A4D80))
            ),
            Color(0xFFA8F5FF),
            Color(0xFFFF6E6E),
            Color(0xFF80F2FF).copy(alpha = 0.20f),
            0.6f
        )
        // Colors here are written as float red, green and blue channels in 0..1 instead of hex.
        // The result is the same kind of sRGB Color, and the argument order is unchanged.
        CardTemplate.STARDEW -> CompendVisualTheme(
            Brush.linearGradient(
                listOf(Color(0.09f, 0.19f, 0.15f), Color(0.16f, 0.33f, 0.22f))
            ),
            Color.White.copy(alpha = 0.08f),
            Color(0.92f, 0.78f, 0.48f).copy(alpha = 0.58f),
            Color(0.13f, 0.27f, 0.19f).copy(alpha = 0.94f),
            Color(0.16f, 0.35f, 0.24f).copy(alpha = 0.95f),
            Color(0.95f, 0.86f, 0.58f).copy(alpha = 0.6f),
            Color(0.97f, 0.96f, 0.84f),
            Color(0.95f, 0.89f, 0.64f),
            Color(0.91f, 0.92f, 0.79f).copy(alpha = 0.82f),
            Color(0.96f, 0.89f, 0.6f),
            0.06f,
            0.10f,
            Brush.linearGradient(
                listOf(Color(0.16f, 0.29f, 0.2f), Color(0.22f, 0.42f, 0.26f))
            ),
            Color(0.98f, 0.89f, 0.61f).copy(alpha = 0.66f),
            Brush.verticalGradient(
                listOf(Color(0.36f, 0.66f, 0.38f), Color(0.24f, 0.47f, 0.27f))
            ),
            Color(0.98f, 0.92f, 0.65f),
            Color(1.0f, 0.46f, 0.35f),
            Color(0.96f, 0.89f, 0.6f).copy(alpha = 0.14f),
            0.35f
        )
        // screenGlowStrength here is 0.4, so the flat wash on the sweep band comes out at 0.08 ×
        // 0.4 = 0.032 alpha.
        CardTemplate.DONT_STARVE -> CompendVisualTheme(
            Brush.linearGradient(
                listOf(Color(0xFF241C14), Color(0xFF403321))
            ),
            Color(0xFFFFF7E0).copy(alpha = 0.10f),
            Color(0xFFEBD49E).copy(alpha = 0.55f),
            Color(0xFF3D2E1F).copy(alpha = 0.94f),
            Color(0xFF4C3824).copy(alpha = 0.95f),
            Color(0xFFF0D9A8).copy(alpha = 0.58f),
            Color(0xFFFFF2D1),
            Color(0xFFF5E0B0),
            Color(0xFFF2E3BD).copy(alpha = 0.80f),
            Color(0xFFFFE6B3),
            0.08f,
            0.12f,
            Brush.linearGradient(
                listOf(Color(0xFF382B1C), Color(0xFF544028))
            ),
            Color(0xFFF2DBAB).copy(alpha = 0.65f),
            Brush.verticalGradient(
                listOf(Color(0xFF8C6B3D), Color(0xFF5C4729))
            ),
            Color(0xFFFAE3B3),
            Color(0xFFFF8C6B),
            Color(0xFFFFE6B3).copy(alpha = 0.16f),
            0.4f
        )
    }
}

/**
 * Builds the per-template CompendCardVisualTheme from five positional arguments in its constructor
 * order: one brush, three colors and a float. Like compendThemeFor it has no else branch, so each
 * new template needs a branch in both functions.
 */
internal fun compendCardThemeFor(template: CardTemplate): CompendCardVisualTheme {
    return when (template) {
        CardTemplate.MONSTER_HUNTER -> CompendCardVisualTheme(
            Brush.linearGradient(
                listOf(Color(0xFF2E1F1F), Color(0xFF522B21))
            ),
            Color(0xFFF5B56B),
            Color(0xFFFFD98F),
            Color(0xFFFFEDD4),
            0.18f
        )
        CardTemplate.ZELDA -> CompendCardVisualTheme(
            Brush.linearGradient(
                listOf(Color(0xFF081224), Color(0xFF051F33))
            ),
            Color(0xFF40DBFF),
            Color(0xFF80F5FF),
            Color(0xFFE6FAFF),
            0.16f
        )
        CardTemplate.STARDEW -> CompendCardVisualTheme(
            Brush.linearGradient(
                listOf(Color(0xFF1A382E), Color(0xFF265438))
            ),
            Color(0xFFCEA35E),
            Color(0xFFFFE691),
            Color(0xFFFCF2D1),
            0.14f
        )
        // This branch uses a vertical gradient. The other three use linearGradient with default
        // endpoints, which runs diagonally from the top-left to the bottom-right of the bounds.
        CardTemplate.DONT_STARVE -> CompendCardVisualTheme(
            Brush.verticalGradient(
                listOf(Color(0xFF30281C), Color(0xFF473A29))
            ),
            Color(0xFFE3CC8C),
            Color(0xFFFFE8A1),
            Color(0xFFFFF2D1),
            0.22f
        )
    }
}

/**
 * Fills the available space with the theme's background brush. It then draws two fixed radial
 * gradients and a blurred band that loops from above the top to below the bottom. Content is
 * placed last, so it sits above both canvases and is never covered by the sweep.
 */
@Composable
fun ThemedScreenBackground(content: @Composable BoxScope.() -> Unit) {
    val theme = LocalCompendTheme.current
    val density = LocalDensity.current
    // The infinite transition runs for as long as this composable stays in the composition.
    val transition = rememberInfiniteTransition(label = "scanlineSweep")
    // phase runs linearly from -1.1 to 1.2 every 3200 ms and then jumps back. Take a box 800 dp
    // tall at density 2 (1600 px) with a 352 px band. The band starts 1760 px above the top and
    // ends 1920 px down, so the restart jump happens off screen. The band is visible only from
    // phase ≈ -0.22 to 1.0, about 53% of each cycle.
    val phase by transition.animateFloat(
        initialValue = -1.1f,
        targetValue = 1.2f,
        animationSpec = infiniteRepeatable(
            animation = tween(
                durationMillis = 3200,
                easing = LinearEasing
            ),
            repeatMode = RepeatMode.Restart
        ),
        label = "scanlineSweepOffset"
    )

    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .background(theme.backgroundBrush)
    ) {
        // The band is 22% of the available height but never under 120 dp. A height of 800 dp gives
        // 176 dp, while 400 dp gives 88 dp, which is raised to 120 dp.
        val scanlineBandHeight = (maxHeight * 0.22f).coerceAtLeast(120.dp)
        // The translation is applied in pixels inside graphicsLayer, so the height is converted
        // once here.
        val maxHeightPx = with(density) { maxHeight.toPx() }

        Canvas(modifier = Modifier.fillMaxSize()) {
            // A glow centered horizontally at 16% of the height, fading to transparent over 92% of
            // the shorter side.
            drawRect(
                Brush.radialGradient(
                    listOf(
                        theme.backgroundGlow,
                        Color.Transparent
                    ),
                    center = Offset(size.width * 0.5f, size.height * 0.16f),
                    radius = size.minDimension * 0.92f
                )
            )
            // Drawn after the glow, this dark radial at the top-edge center tints over it, so the
            // edge is darker than the area just below.
            drawRect(
                Brush.radialGradient(
                    listOf(
                        Color.Black.copy(alpha = 0.24f),
                        Color.Transparent
                    ),
                    center = Offset(size.width * 0.5f, 0f),
                    radius = size.minDimension * 0.56f
                )
            )
        }

        // Blurred band sweeping down the screen
        Canvas(
            modifier = Modifier
                .fillMaxWidth()
                .height(scanlineBandHeight)
                .graphicsLayer {
                    // phase is read inside the layer block, so each animation frame updates only
                    // the layer's translation. The band is not recomposed or laid out again.
                    translationY = phase * maxHeightPx
                }
                .blur(10.dp)
        ) {
            // The five stops are evenly spaced: transparent at both edges, the captureRing tint
            // near the quarter points and faint white in the middle. Together with the 10 dp blur,
            // the band has no hard edges.
            drawRect(
                brush = Brush.verticalGradient(
                    colors = listOf(
                        Color.Transparent,
                        theme.captureRing.copy(alpha = 0.26f),
                        Color.White.copy(alpha = 0.12f),
                        theme.captureRing.copy(alpha = 0.22f),
                        Color.Transparent,
                    )
                )
            )
            // A flat white wash over the whole band: alpha 0.08 scaled by screenGlowStrength, so
            // 0.6 gives 0.048 and 0.35 gives 0.028. The blur applies to it as well.
            drawRect(color = Color.White.copy(alpha = 0.08f * theme.screenGlowStrength))
        }

        content()
    }
}

/**
 * A rounded card with a shadow, the theme's modalFill (not panelFill) and a 1.2 dp panelStroke
 * border. Content goes in a column with 16 dp padding and 12 dp between children. fillMaxWidth is
 * appended after the caller's modifier, so the panel takes whatever width the caller's constraints
 * allow.
 */
@Composable
fun ThemedPanel(
    modifier: Modifier = Modifier,
    cornerRadius: Int = 20,
    content: @Composable ColumnScope.() -> Unit
) {
    val theme = LocalCompendTheme.current
    val shape = RoundedCornerShape(cornerRadius.dp)

    // With a nonzero elevation, shadow clips what follows to shape by default. The fill, the
    // border and any child that draws past the corners are cut to the rounded outline.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .shadow(
                elevation = 8.dp,
                shape = shape
            )
            .background(theme.modalFill, shape)
            .border(
                BorderStroke(1.2.dp, theme.panelStroke.copy(alpha = 0.95f)),
                shape,
            )
    ) {
        // Text and Icon children that set no color of their own take textPrimary from here.
        CompositionLocalProvider(LocalContentColor provides theme.textPrimary) {
            Column(
                modifier = Modifier.fillMaxWidth().padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                content = content
            )
        }
    }
}

@Composable
fun ThemedSectionTitle(text: String, modifier: Modifier = Modifier) {
    val theme = LocalCompendTheme.current
    // The text shown is the result of CompendGameUiSpec.sectionTitleText, not the raw argument.
    val normalized = CompendGameUiSpec.sectionTitleText(text)
    Text(
        text = normalized,
        color = theme.textSecondary,
        fontSize = 13.sp,
        fontWeight = FontWeight.SemiBold,
        letterSpacing = 1.1.sp,
        modifier = modifier.fillMaxWidth()
    )
}

/**
 * A full-screen dimmed scrim with a centered panel. The panel holds a title, an optional message
 * and a vertical stack of action buttons styled by each action's role. Every action, including
 * cancel, runs only its own onClick, so hiding the popup is up to the caller's callback.
 */
@Composable
fun ThemedPopup(
    title: String,
    message: String? = null,
    actions: List<ThemedPopupActionItem>,
    modifier: Modifier = Modifier
) {
    val theme = LocalCompendTheme.current
    val playFeedback = rememberGameFeedback()

    // The scrim is black at 0.58 alpha. The modifier passed in sizes this outer box, not the
    // panel.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.58f)),
        contentAlignment = Alignment.Center
    ) {
        // The panel is inset 24 dp from each side and uses an 18 dp corner instead of the default
        // 20.
        ThemedPanel(
            modifier = Modifier
                .padding(horizontal = 24.dp)
                .fillMaxWidth(),
            cornerRadius = 18
        ) {
            Text(
                text = title,
                color = theme.textPrimary,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold
            )
            // A null, empty or whitespace-only message draws nothing and leaves no extra gap in
            // the column.
            if (!message.isNullOrBlank()) {
                Text(
                    text = message,
                    color = theme.textMuted,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Normal
                )
            }
            Column(
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // Fill, text color and stroke depend only on role. The enabled flag then scales
                // their alpha below.
                actions.forEach { action ->
                    val fill = when (action.role) {
                        ThemedPopupActionRole.NORMAL -> theme.inputFill
                        // Cancel takes 35% of the panel fill's own alpha.
                        ThemedPopupActionRole.CANCEL -> theme.panelFill.copy(
                            alpha = theme.panelFill.alpha * 0.35f
                        )
                        ThemedPopupActionRole.DESTRUCTIVE -> theme.dangerColor.copy(alpha = 0.90f)
                    }
                    val textColor = when (action.role) {
                        ThemedPopupActionRole.NORMAL -> theme.textPrimary
                        ThemedPopupActionRole.CANCEL -> theme.textMuted
                        ThemedPopupActionRole.DESTRUCTIVE -> Color.White
                    }
                    val stroke = when (action.role) {
                        ThemedPopupActionRole.NORMAL -> theme.inputStroke.copy(alpha = 0.8f)
                        ThemedPopupActionRole.CANCEL -> theme.panelStroke.copy(alpha = 0.7f)
                        ThemedPopupActionRole.DESTRUCTIVE -> theme.dangerColor.copy(alpha = 0.95f)
                    }
                    // Disabled actions keep their role colors but fade. A destructive fill at 0.90
                    // alpha becomes 0.90 × 0.42 = 0.378, and its white text drops to 0.45 alpha.
                    // The stroke is scaled by fillAlpha, not textAlpha.
                    val fillAlpha = if (action.enabled) 1f else 0.42f
                    val textAlpha = if (action.enabled) 1f else 0.45f

                    // The source is remembered by position in the loop and recreated when the
                    // action at that position changes title, role or enabled state. A press from a
                    // previous action is therefore not carried over.
                    val actionInteractionSource = remember(action.title, action.role, action.enabled) {
                        MutableInteractionSource()
                    }
                    // Pressed state drives relicPressEffect. Because indication is null below, the
                    // scale-and-darken is the only visual press response.
                    val isPressed by actionInteractionSource.collectIsPressedAsState()
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .relicPressEffect(isPressed, pressedScale = 0.98f)
                            .background(
                                color = fill.copy(alpha = fill.alpha * fillAlpha),
                                shape = RoundedCornerShape(12.dp),
                            )
                            .border(
                                BorderStroke(1.dp, stroke.copy(alpha = stroke.alpha * fillAlpha)),
                                RoundedCornerShape(12.dp),
                            )
                            .clickable(
                                interactionSource = actionInteractionSource,
                                indication = null,
                                enabled = action.enabled
                            ) {
                                // Destructive actions send the DESTRUCTIVE cue, which adds a
                                // haptic; normal and cancel actions send TAP, which plays sound
                                // only. Feedback fires before the action runs, and a disabled
                                // button fires neither.
                                playFeedback(
                                    if (action.role == ThemedPopupActionRole.DESTRUCTIVE) {
                                        GameFeedbackCue.DESTRUCTIVE
                                    } else {
                                        GameFeedbackCue.TAP
                                    }
                                )
                                action.onClick()
                            }
                            .padding(vertical = 12.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            text = action.title,
                            color = textColor.copy(alpha = textColor.alpha * textAlpha),
                            fontSize = 16.sp,
                            fontWeight = FontWeight.SemiBold,
                            textAlign = TextAlign.Center,
                            modifier = Modifier.fillMaxWidth()
                        )
                    }
                }
            }
        }
    }
}

/**
 * A circular 44 dp icon button: a 44 dp box with a 22 dp corner radius is a full circle.
 * accessibilityLabel becomes its content description.
 */
@Composable
fun ThemedTopBarIconButton(
    accessibilityLabel: String,
    enabled: Boolean = true,
    feedbackCue: GameFeedbackCue = GameFeedbackCue.TAP,
    onClick: () -> Unit,
    content: @Composable () -> Unit
) {
    val theme = LocalCompendTheme.current
    val playFeedback = rememberGameFeedback()
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()
    // relicPressEffect comes before shadow, background and border, so all of them scale together
    // on press.
    Box(
        modifier = Modifier
            .size(44.dp)
            .relicPressEffect(pressed = pressed, pressedScale = 0.96f)
            .shadow(
                elevation = 5.dp,
                shape = RoundedCornerShape(22.dp)
            )
            .background(
                theme.inputFill.copy(alpha = if (enabled) 0.96f else 0.48f),
                RoundedCornerShape(22.dp),
            )
            .border(
                BorderStroke(1.3.dp, theme.inputStroke.copy(alpha = if (enabled) 1f else 0.48f)),
                RoundedCornerShape(22.dp),
            )
            .semantics { contentDescription = accessibilityLabel }
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                enabled = enabled
            ) {
                // This runs only when enabled. A disabled clickable ignores taps and emits no
                // press, so the button does not shrink either.
                playFeedback(feedbackCue)
                onClick()
            },
        contentAlignment = Alignment.Center
    ) {
        // Content inherits textPrimary, dimmed to half alpha when disabled, unless it sets its own
        // tint.
        CompositionLocalProvider(
            LocalContentColor provides theme.textPrimary.copy(
                alpha = if (enabled) 1f else 0.5f
            ),
            content = { Box(contentAlignment = Alignment.Center, content = { content() }) }
        )
    }
}

/**
 * A pill-shaped top-bar button at least 74 × 44 dp that grows wider with its title, which stays on
 * one line.
 */
@Composable
fun ThemedTopBarTextButton(
    title: String,
    enabled: Boolean = true,
    feedbackCue: GameFeedbackCue = GameFeedbackCue.TAP,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    val theme = LocalCompendTheme.current
    val playFeedback = rememberGameFeedback()
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()

    // defaultMinSize applies only when the parent sets no minimum, and heightIn keeps 44 dp even
    // when it does. Padding comes after clickable, so the whole pill reacts to taps, padding
    // included.
    Box(
        modifier = modifier
            .defaultMinSize(minWidth = 74.dp, minHeight = 44.dp)
            .heightIn(min = 44.dp)
            .relicPressEffect(pressed = pressed, pressedScale = 0.96f)
            .shadow(
                elevation = 5.dp,
                shape = RoundedCornerShape(22.dp)
            )
            .background(
                theme.inputFill.copy(alpha = if (enabled) 0.96f else 0.55f),
                RoundedCornerShape(22.dp),
            )
            .border(
                BorderStroke(1.3.dp, theme.inputStroke.copy(alpha = if (enabled) 1f else 0.45f)),
                RoundedCornerShape(22.dp),
            )
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                enabled = enabled
            ) {
                playFeedback(feedbackCue)
                onClick()
            }
            .padding(horizontal = 10.dp, vertical = 0.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = title,
            color = theme.textPrimary.copy(alpha = if (enabled) 1f else 0.5f),
            fontSize = 17.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
        )
    }
}

/**
 * A full-width row with a title, an optional subtitle and a trailing icon. It is tappable only
 * when onClick is given and locked is false. Otherwise no clickable is attached, so there is no
 * feedback and no click semantics.
 */
@Composable
fun ThemedActionRow(
    title: String,
    subtitle: String? = null,
    destructive: Boolean = false,
    locked: Boolean = false,
    onClick: (() -> Unit)? = null
) {
    val theme = LocalCompendTheme.current
    val isEnabled = onClick != null && !locked
    val baseFill = if (locked) {
        theme.inputFill.copy(alpha = 0.6f)
    } else {
        theme.inputFill.copy(alpha = 0.85f)
    }
    // destructive takes priority over locked for the fill: a locked destructive row still shows
    // dangerColor at 0.85.
    val fill = if (destructive) {
        theme.dangerColor.copy(alpha = 0.85f)
    } else {
        baseFill
    }
    // The text dims only for locked rows; destructive rows keep full textPrimary.
    val textColor = if (locked) {
        theme.textPrimary.copy(alpha = 0.68f)
    } else {
        theme.textPrimary
    }
    // The stroke checks destructive first, then locked, the same priority as the fill.
    val stroke = when {
        destructive -> theme.dangerColor.copy(alpha = 0.95f)
        locked -> theme.inputStroke.copy(alpha = 0.55f)
        else -> theme.inputStroke.copy(alpha = 0.85f)
    }

    val playFeedback = rememberGameFeedback()
    val actionInteractionSource = remember { MutableInteractionSource() }
    // No indication and no press effect are applied, so rows show no pressed state. The feedback
    // is the sound plus, for destructive rows, the haptic.
    val rowModifier = if (isEnabled) {
        Modifier
            .clickable(
                interactionSource = actionInteractionSource,
                indication = null
            ) {
                playFeedback(
                    if (destructive) {
                        GameFeedbackCue.DESTRUCTIVE
                    } else {
                        GameFeedbackCue.TAP
                    }
                )
                // isEnabled already ensures onClick is non-null, but the compiler cannot
                // smart-cast through that separate flag, hence the safe call.
                onClick?.invoke()
            }
    } else {
        Modifier
    }

    val rowShape = RoundedCornerShape(12.dp)
    // rowModifier is applied after background and border, so the click area is the whole rounded
    // row.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(fill, rowShape)
            .border(
                BorderStroke(1.dp, stroke),
                rowShape,
            )
            .then(rowModifier)
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the texts all the width the icon leaves, so long titles wrap
            // instead of pushing the icon out.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = title,
                    color = textColor,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold
                )
                if (!subtitle.isNullOrBlank()) {
                    Text(
                        text = subtitle,
                        color = theme.textMuted,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Medium
                    )
                }
            }
            // At most one trailing icon, chosen in this order: lock when locked, logout when
            // destructive, arrow when tappable. A plain row without onClick shows none. The icons
            // carry a null description and are tinted like the title.
            if (locked) {
                Icon(
                    imageVector = Icons.Rounded.Lock,
                    contentDescription = null,
                    tint = textColor,
                    modifier = Modifier.size(12.dp)
                )
            } else if (destructive) {
                Icon(
                    imageVector = Icons.AutoMirrored.Rounded.Logout,
                    contentDescription = null,
                    tint = textColor,
                    modifier = Modifier.size(12.dp)
                )
            } else if (isEnabled) {
                Icon(
                    imageVector = Icons.AutoMirrored.Rounded.KeyboardArrowRight,
                    contentDescription = null,
                    tint = textColor,
                    modifier = Modifier.size(12.dp)
                )
            }
        }
    }
}

/**
 * An 88 dp capture control made of a pulsing outer ring, a 74 dp tappable disc filled with
 * captureBrush and a fixed 66 dp inner ring around content drawn in white. A tap plays the CONFIRM
 * cue (sound plus haptic) and then calls onClick.
 */
@Composable
fun ThemedCaptureButton(
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
    content: @Composable () -> Unit
) {
    val theme = LocalCompendTheme.current
    val playFeedback = rememberGameFeedback()
    // Start and end scale, start and end alpha and the period all come from
    // CompendParityRules.capturePulseSpec. Both animations share one transition, duration and
    // linear Restart, so scale and alpha stay in step and reset together each cycle.
    val pulseSpec = CompendParityRules.capturePulseSpec()
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()
    val transition = rememberInfiniteTransition(label = "capturePulse")
    val ringScale = transition.animateFloat(
        initialValue = pulseSpec.initialScale,
        targetValue = pulseSpec.targetScale,
        animationSpec = infiniteRepeatable(
            animation = tween(
                durationMillis = pulseSpec.durationMillis,
                easing = LinearEasing
            ),
            repeatMode = RepeatMode.Restart
        ),
        label = "captureRingScale"
    )
    val ringAlpha = transition.animateFloat(
        initialValue = pulseSpec.initialAlpha,
        targetValue = pulseSpec.targetAlpha,
        animationSpec = infiniteRepeatable(
            animation = tween(
                durationMillis = pulseSpec.durationMillis,
                easing = LinearEasing
            ),
            repeatMode = RepeatMode.Restart
        ),
        label = "captureRingAlpha"
    )

    // The press state comes from the inner disc's interaction source, but the effect is applied to
    // this outer box, so ring and disc shrink together.
    Box(
        modifier = modifier
            .size(88.dp)
            .relicPressEffect(pressed = pressed, pressedScale = 0.94f),
        contentAlignment = Alignment.Center
    ) {
        // Ring scale is applied in the layer, so a scale above 1 draws past 88dp without changing
        // layout. Its alpha is 45% of the animated value.
        Box(
            modifier = Modifier
                .size(88.dp)
                .graphicsLayer {
                    scaleX = ringScale.value
                    scaleY = ringScale.value
                }
                .border(
                    BorderStroke(
                        2.dp,
                        theme.captureRing.copy(alpha = ringAlpha.value * 0.45f)
                    ),
                    CircleShape
                )
        )
        // Only this 74 dp disc is clickable. Touches on the outer 7 dp band, where only the ring
        // is drawn, do nothing.
        Box(
            modifier = Modifier
                .size(74.dp)
                .background(theme.captureBrush, CircleShape)
                .clickable(
                    interactionSource = interactionSource,
                    indication = null
                ) {
                    playFeedback(GameFeedbackCue.CONFIRM)
                    onClick()
                },
            contentAlignment = Alignment.Center
        ) {
            // The inner ring is 66 dp, leaving a 4 dp gap on each side inside the disc.
            Box(
                modifier = Modifier
                    .size(66.dp)
                    .border(2.dp, theme.captureRing, CircleShape),
                contentAlignment = Alignment.Center
            ) {
                // Content defaults to white whatever the theme.
                CompositionLocalProvider(LocalContentColor provides Color.White) {
                    content()
                }
            }
        }
    }
}

/**
 * Draws the cover gradient and stroke in a 14 dp rounded shape with no content of its own. Its
 * size comes only from the caller's modifier.
 */
@Composable
fun TemplateBookCoverBackground(modifier: Modifier = Modifier) {
    val theme = LocalCompendTheme.current
    Box(
        modifier = modifier
            .background(
                theme.coverBrush,
                RoundedCornerShape(14.dp)
            )
            .border(
                BorderStroke(1.dp, theme.coverStroke),
                RoundedCornerShape(14.dp),
            )
    )
}
