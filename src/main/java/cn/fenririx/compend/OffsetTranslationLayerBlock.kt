package cn.fenririx.compend

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.GraphicsLayerScope

/**
 * `graphicsLayer` block that translates the layer by the current pan offset.
 */
internal class OffsetTranslationLayerBlock(
    private val offset: MutableState<Offset>
) : Function1<GraphicsLayerScope, Unit> {
    /**
     * The offset is read inside the layer block, so pan changes update the layer without
     * recomposing its content.
     */
    override fun invoke(graphicsLayer: GraphicsLayerScope) {
        graphicsLayer.translationX = offset.value.x
        graphicsLayer.translationY = offset.value.y
    }
}
