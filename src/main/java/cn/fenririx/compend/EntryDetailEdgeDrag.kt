/*
 * Tracks one pointer from first touch to release and turns a vertical pull, made while the detail
 * scroll is at its top or bottom edge, into a shared offset in density-independent units. On
 * release it passes that offset and the current edge and neighbour flags to CompendParityRules,
 * then hands the chosen action to performEdgeNavigation. The offset is cleared at the start and
 * again in finally, so it never outlives one gesture.
 */
package cn.fenririx.compend

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.unit.Density

// Tracks vertical drags past the scroll edges and navigates to the adjacent entry on release.
internal suspend fun AwaitPointerEventScope.entryDetailEdgeDrag(
    detailScrollState: ScrollState,
    navigation: EntryDetailNavigation,
    edgeDragDensity: Density,
    edgeDragOffsetY: MutableState<Float>,
    playFeedback: (GameFeedbackCue) -> Unit,
    currentEntryId: MutableState<String>
) {
    // The Initial pass with requireUnconsumed = false sees the touch even when child content
    // consumes it.
    val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
    var lastPosition = down.position
    var totalDrag = Offset.Zero
    try {
        edgeDragOffsetY.value = 0f
        while (true) {
            // The Final pass reads each move after the scroll container has handled it.
            val event = awaitPointerEvent(pass = PointerEventPass.Final)
            // If the tracked pointer is gone or lifted, the loop ends and the release is still
            // evaluated below.
            val change = event.changes.firstOrNull { it.id == down.id } ?: break
            if (!change.pressed) {
                break
            }
            val delta = change.position - lastPosition
            lastPosition = change.position
            if (delta == Offset.Zero) continue

            totalDrag += delta
            val absY = kotlin.math.abs(totalDrag.y)
            val absX = kotlin.math.abs(totalDrag.x)
            // Worked example: a total drag of (10, 40) gives absY 40, which is at least 28 and
            // above 13.5, so it counts as vertical. A total of (35, 40) fails because 40 is not
            // above 47.25, and the offset is reset.
            if (absY >= 28f && absY > absX * 1.35f) {
                val hasPreviousBoundary =
                    delta.y > 0f &&
                        detailScrollState.value <= 0 &&
                        navigation.previousEntryId != null
                val hasNextBoundary =
                    delta.y < 0f &&
                        detailScrollState.value >= detailScrollState.maxValue &&
                        navigation.nextEntryId != null
                // Once the offset is non-zero, it keeps following each delta even away from the
                // edge, so pulling back can shrink it.
                if (hasPreviousBoundary || hasNextBoundary || edgeDragOffsetY.value != 0f) {
                    // Deltas arrive in pixels. For example, 30 px at density 3 adds 10, and the
                    // result is clamped to ±180.
                    edgeDragOffsetY.value =
                        (edgeDragOffsetY.value + (delta.y / edgeDragDensity.density)).coerceIn(-180f, 180f)
                }
            } else if (absY >= 28f) {
                edgeDragOffsetY.value = 0f
            }
        }

        // The decision uses only the final offset and the edge and neighbour state at release.
        val action = CompendParityRules.entryDetailEdgeNavigationAction(
            dragOffsetY = edgeDragOffsetY.value,
            isAtTop = detailScrollState.value <= 0,
            isAtBottom = detailScrollState.value >= detailScrollState.maxValue,
            hasPreviousEntry = navigation.previousEntryId != null,
            hasNextEntry = navigation.nextEntryId != null
        )
        performEdgeNavigation(navigation, playFeedback, currentEntryId, action)
    } finally {
        edgeDragOffsetY.value = 0f
    }
}
