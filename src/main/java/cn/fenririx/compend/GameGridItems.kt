/*
 * Gives grid cells two behaviours: a one-time staggered entrance and a long-press drag that
 * reports a reorder target. The entrance keeps a saved shown flag per cell. The drag keeps its
 * offset and dragging flag in remembered state, which the graphics layer reads as the finger
 * moves. Neither function moves any data itself; callers apply onMoveToIndex to their own list.
 */
package cn.fenririx.compend

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import kotlinx.coroutines.delay
import kotlin.math.roundToInt

/**
 * Fades and lifts a grid cell in on first composition, each index a little later than the one
 * before it (capped, so long lists do not wait).
 */
@Composable
internal fun GameStaggeredItem(index: Int, content: @Composable () -> Unit) {
    // Saved per item, so a cell scrolled back into view shows at once instead of animating again.
    val shown = rememberSaveable { mutableStateOf(false) }
    // Starts at 1 when the saved flag is already set, so the cell is fully visible before the
    // effect even runs.
    val progress = remember { Animatable(if (shown.value) 1f else 0f) }
    LaunchedEffect(Unit) {
        // The flag is set before the delay, so a cell that leaves composition mid-animation is
        // treated as shown when it comes back.
        if (shown.value) return@LaunchedEffect
        shown.value = true
        // Index 3 waits 3 × 35 = 105 ms; from index 12 on, every cell waits 420 ms.
        delay(index.coerceAtMost(12) * 35L)
        progress.animateTo(1f, tween(durationMillis = 260))
    }
    Box(
        Modifier.graphicsLayer {
            alpha = progress.value
            // At progress 0 the cell sits 18 dp lower and fully transparent, and it rises into
            // place as progress reaches 1.
            translationY = (1f - progress.value) * 18.dp.toPx()
        },
    ) { content() }
}

/**
 * Long-press then drag moves the item over the grid; on release the drag is turned into a target
 * index from the item's own size and the column count. Releasing on the item's own cell calls
 * onLongPressWithoutMove instead. With fewer than two items there is nothing to reorder, so no
 * gesture is installed.
 */
@Composable
internal fun Modifier.longPressReorder(
    id: String,
    index: Int,
    itemCount: Int,
    columns: Int,
    onLongPressWithoutMove: () -> Unit,
    onMoveToIndex: (Int) -> Unit,
): Modifier {
    // Keyed on id, so a slot that now holds another item starts with no leftover offset.
    val offset = remember(id) { mutableStateOf(Offset.Zero) }
    val dragging = remember(id) { mutableStateOf(false) }
    // rememberUpdatedState lets the long-running gesture coroutine call the latest callbacks
    // without restarting on every recomposition.
    val withoutMove by rememberUpdatedState(onLongPressWithoutMove)
    val moveToIndex by rememberUpdatedState(onMoveToIndex)
    // With fewer than two items, the modifier is returned unchanged, with no gesture, z-index or
    // translation added.
    if (itemCount < 2) return this
    // The gesture sits outside the translated layer, so drag amounts are measured in the cell's
    // resting coordinates.
    return this
        .pointerInput(id, index, itemCount, columns) {
            // Shared by drag end and cancel, so the cell always snaps back to its slot and drops
            // its raised z-index.
            val reset = { dragging.value = false; offset.value = Offset.Zero }
            // On release, each axis is divided by the cell size and rounded. For example, in a
            // 3-column grid a drag of +1.4 widths and +0.6 heights from index 4 gives 4 + 1 × 3 +
            // 1 = 8, then clamped to 0..itemCount-1; a column shift past a row's end wraps into
            // the next row.
            detectDragGesturesAfterLongPress(
                onDragStart = { dragging.value = true },
                onDrag = { change, amount ->
                    change.consume()
                    offset.value += amount
                },
                onDragEnd = {
                    val columnShift = (offset.value.x / size.width.coerceAtLeast(1)).roundToInt()
                    val rowShift = (offset.value.y / size.height.coerceAtLeast(1)).roundToInt()
                    val target = (index + rowShift * columns.coerceAtLeast(1) + columnShift).coerceIn(0, itemCount - 1)
                    reset()
                    if (target == index) withoutMove() else moveToIndex(target)
                },
                onDragCancel = reset,
            )
        }
        .zIndex(if (dragging.value) 1f else 0f)
        .graphicsLayer {
            // Reading offset inside the layer block means each drag step only redraws the layer
            // instead of recomposing.
            translationX = offset.value.x
            translationY = offset.value.y
            // The dragged cell grows by 5% so it stands out above its neighbours.
            scaleX = if (dragging.value) 1.05f else 1f
            scaleY = scaleX
        }
}
