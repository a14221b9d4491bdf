/*
 * Returns a graphics-layer block that scales content to 1.02 on both axes when armed, otherwise 1.
 */
package cn.fenririx.compend

import androidx.compose.ui.graphics.GraphicsLayerScope

/**
 * 边缘提示的图层缩放：armed 时在 X、Y 方向放大至 1.02 倍。
 */
internal fun edgeHintGraphicsLayer(armed: Boolean): GraphicsLayerScope.() -> Unit {
    return {
        scaleX = if (armed) 1.02f else 1f
        scaleY = if (armed) 1.02f else 1f
    }
}
