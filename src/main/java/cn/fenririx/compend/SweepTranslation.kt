package cn.fenririx.compend

import androidx.compose.runtime.State
import androidx.compose.ui.graphics.GraphicsLayerScope

/** Reads the animated fraction in the layer phase so the sweep does not recompose. */
internal class SweepTranslation(
    private val sweepTravelPx: Float,
    private val sweepOffset: State<Float>,
) : (GraphicsLayerScope) -> Unit {
    override fun invoke(layer: GraphicsLayerScope) {
        // A fraction of 0.5 with 400px of travel shifts the layer 200px down.
        layer.translationY = sweepOffset.value * sweepTravelPx
    }
}
