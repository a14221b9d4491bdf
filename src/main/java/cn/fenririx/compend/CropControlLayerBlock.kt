package cn.fenririx.compend

import androidx.compose.ui.graphics.GraphicsLayerScope

/**
 * Empty `graphicsLayer` block for the crop control button; the layer keeps its default properties.
 */
internal object CropControlLayerBlock : Function1<GraphicsLayerScope, Unit> {
    /**
     * Sets nothing, so the layer keeps its default scale, alpha and translation.
     */
    override fun invoke(graphicsLayer: GraphicsLayerScope) = Unit
}
