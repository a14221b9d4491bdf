/*
 * Shows a full-screen crop editor for a bitmap and returns the chosen region through onDone.
 * ImageCropperScreen holds zoom, pan offset, measured canvas size and quarter-turn rotation as
 * state that resets for each new bitmap. Drag and pinch gestures pass through clampOffset, the
 * layout draws the scaled image under CropMask, and the done action hands the same state to
 * cropBitmap. The layout, the clamping and the crop each rebuild the frame and base scale from
 * ImageCropperGeometry with the same canvas size, aspect ratio and bitmap, so they share one
 * geometry. Rotating swaps in a rotated copy of the bitmap and resets zoom and pan.
 */
package cn.fenririx.compend

import android.graphics.Bitmap
import android.graphics.Matrix
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.max

/**
 * Editor screen: the image is centred in the canvas at base scale times the user scale, then
 * shifted by offset. The only outputs are the onCancel callback and the onDone callback, which
 * receives a newly cropped bitmap.
 */
@Composable
fun ImageCropperScreen(
    bitmap: Bitmap,
    aspectRatio: Float = 1f,
    title: String = "裁剪图鉴图片",
    hintText: String = "拖动与缩放，保留主体。",
    cancelTitle: String = "取消",
    doneTitle: String = "完成",
    rotateLeftTitle: String = "向左旋转",
    rotateRightTitle: String = "向右旋转",
    onCancel: () -> Unit,
    onDone: (Bitmap) -> Unit,
) {
    // Every state here is keyed on bitmap, so passing a different bitmap resets zoom, pan,
    // measured size and rotation together.
    var scale by remember(bitmap) { mutableFloatStateOf(1f) }
    var offset by remember(bitmap) { mutableStateOf(Offset.Zero) }
    var canvasSize by remember(bitmap) { mutableStateOf(Size.Zero) }
    var rotationQuarterTurns by remember(bitmap) { mutableStateOf(0) }
    // Recomputed only when the bitmap or the turn count changes. At zero turns this is the
    // caller's bitmap itself; otherwise it is a rotated copy.
    val displayBitmap = remember(bitmap, rotationQuarterTurns) {
        bitmap.rotatedByQuarterTurns(rotationQuarterTurns)
    }
    val density = LocalDensity.current

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black),
    ) {
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxSize()
                .onSizeChanged { canvasSize = Size(it.width.toFloat(), it.height.toFloat()) }
                .pointerInput(displayBitmap) {
                    // The lambda reads scale and offset from state on every event, so each pinch
                    // step builds on the latest values. The block restarts when displayBitmap
                    // changes after a rotation.
                    detectTransformGestures { _, pan, zoom, _ ->
                        val gestureCanvas = Size(size.width.toFloat(), size.height.toFloat())
                        // scale is relative to the fit that covers the frame: 1x keeps the frame
                        // covered, 5x is the closest zoom.
                        scale = (scale * zoom).coerceIn(1f, 5f)
                        // Runs after scale is updated, so the pan limits use the new zoom;
                        // otherwise zooming out could leave the image short of the frame edge
                        // until the next drag.
                        offset = clampOffset(
                            proposed = offset + pan,
                            canvasSize = gestureCanvas,
                            bitmap = displayBitmap,
                            aspectRatio = aspectRatio,
                            scale = scale,
                        )
                    }
                },
        ) {
            // Before onSizeChanged first reports, canvasSize is still Zero, so the constraint size
            // converted to pixels stands in for it on the first frame.
            val actualCanvas = if (canvasSize == Size.Zero) {
                Size(with(density) { maxWidth.toPx() }, with(density) { maxHeight.toPx() })
            } else {
                canvasSize
            }
            // Same inputs as clampOffset and cropBitmap use, which keeps the drawn frame, the pan
            // limits and the crop rectangle in line.
            val frame = ImageCropperGeometry.cropFrame(actualCanvas, aspectRatio)
            val baseScale = ImageCropperGeometry.fitScale(frame, displayBitmap.width, displayBitmap.height)
            // Example: a 2000 px wide bitmap with base scale 0.5 and user scale 2 is laid out 2000
            // px wide, even if that is wider than the screen.
            val imageWidthPx = displayBitmap.width * baseScale * scale
            val imageHeightPx = displayBitmap.height * baseScale * scale
            val imageBitmap = displayBitmap.asImageBitmap()

            // requiredSize ignores the parent's limits, so a zoomed image can overflow the box. It
            // stays centred, and the graphicsLayer translation moves only the drawing, not the
            // layout.
            Image(
                bitmap = imageBitmap,
                contentDescription = null,
                modifier = Modifier
                    .requiredSize(
                        width = with(density) { imageWidthPx.toDp() },
                        height = with(density) { imageHeightPx.toDp() },
                    )
                    .align(Alignment.Center)
                    .graphicsLayer {
                        translationX = offset.x
                        translationY = offset.y
                    },
                contentScale = ContentScale.FillBounds,
            )

            // Drawn after the Image, so the dimmed surround and the frame border sit on top of it.
            CropMask(frame = frame, canvasSize = actualCanvas)
        }

        Box(
            modifier = Modifier
                .fillMaxWidth()
                .align(Alignment.TopCenter)
                .padding(horizontal = 16.dp, vertical = 18.dp),
        ) {
            CropToolbarActionText(
                title = cancelTitle,
                modifier = Modifier.align(Alignment.CenterStart),
                feedbackCue = GameFeedbackCue.TAP,
                onClick = onCancel,
            )
            // The 92 dp side padding keeps the centred, single-line title from running under the
            // cancel and done actions.
            Text(
                text = title,
                modifier = Modifier
                    .align(Alignment.Center)
                    .padding(horizontal = 92.dp),
                color = Color(0xFFF4EEDC),
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
                maxLines = 1,
            )
            CropToolbarActionText(
                title = doneTitle,
                modifier = Modifier.align(Alignment.CenterEnd),
                feedbackCue = GameFeedbackCue.CONFIRM,
            ) {
                // A Zero canvasSize becomes null here, which makes cropBitmap use the bitmap's own
                // dimensions as the canvas.
                val finalBitmap = cropBitmap(
                    bitmap = displayBitmap,
                    canvasSize = canvasSize.takeIf { it != Size.Zero },
                    aspectRatio = aspectRatio,
                    cropScale = scale,
                    offset = offset,
                )
                onDone(finalBitmap)
            }
        }

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .align(Alignment.BottomCenter)
                .padding(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top,
        ) {
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                // Adding 3 modulo 4 steps back one quarter turn, so 0 becomes 3, meaning 270
                // degrees clockwise. Zoom and pan are reset because limits clamped for the old
                // orientation may not fit the rotated image.
                CropControlButton(
                    accessibilityLabel = rotateLeftTitle,
                    icon = rotateLeftIcon,
                    onClick = {
                        rotationQuarterTurns = (rotationQuarterTurns + 3) % 4
                        scale = 1f
                        offset = Offset.Zero
                    },
                )
                Spacer(Modifier.width(18.dp))
                // Adding 1 modulo 4 steps forward one quarter turn clockwise, so 3 wraps to 0.
                CropControlButton(
                    accessibilityLabel = rotateRightTitle,
                    icon = rotateRightIcon,
                    onClick = {
                        rotationQuarterTurns = (rotationQuarterTurns + 1) % 4
                        scale = 1f
                        offset = Offset.Zero
                    },
                )
            }

            Text(
                text = hintText,
                modifier = Modifier
                    .padding(vertical = 12.dp)
                    .background(Color.Black.copy(alpha = 0.52f), CircleShape)
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                color = Color.White.copy(alpha = 0.88f),
                fontSize = 13.sp,
            )
        }
    }
}

/**
 * Text-only toolbar action: plays the given feedback cue, then runs onClick, with no ripple
 * indication.
 */
@Composable
private fun CropToolbarActionText(
    title: String,
    modifier: Modifier = Modifier,
    feedbackCue: GameFeedbackCue,
    onClick: () -> Unit,
) {
    val playFeedback = rememberGameFeedback()
    val interactionSource = remember { MutableInteractionSource() }
    // Remembering the lambda keeps the same click handler across recompositions until the feedback
    // function, the cue or the callback changes.
    val handleClick = remember(playFeedback, feedbackCue, onClick) {
        {
            playFeedback(feedbackCue)
            onClick()
        }
    }
    Box(
        modifier = modifier
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = handleClick,
            )
            .padding(horizontal = 4.dp, vertical = 8.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = title,
            color = Color(0xFFF4EEDC),
            fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/**
 * Round 48 dp icon button with an accessibility label; each tap plays the TAP cue before onClick.
 */
@Composable
private fun CropControlButton(
    accessibilityLabel: String,
    icon: @Composable () -> Unit,
    onClick: () -> Unit,
) {
    val playFeedback = rememberGameFeedback()
    val interactionSource = remember { MutableInteractionSource() }
    val handleClick = remember(playFeedback, onClick) {
        {
            playFeedback(GameFeedbackCue.TAP)
            onClick()
        }
    }
    Box(
        modifier = Modifier
            .size(48.dp)
            .background(Color.Black.copy(alpha = 0.56f), CircleShape)
            .border(1.dp, Color.White.copy(alpha = 0.24f), CircleShape)
            .semantics { contentDescription = accessibilityLabel }
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = handleClick,
            ),
        contentAlignment = Alignment.Center,
    ) {
        // Icons that read LocalContentColor draw white on the dark circle.
        CompositionLocalProvider(LocalContentColor provides Color.White) {
            Box(
                modifier = Modifier.graphicsLayer {
                    // The graphicsLayer scale enlarges only the drawn icon by 3.25x. Its measured
                    // size, and so the 48 dp touch target, stays the same.
                    scaleX = 3.25f
                    scaleY = 3.25f
                },
                contentAlignment = Alignment.Center,
            ) {
                icon()
            }
        }
    }
}

/**
 * Dims everything outside the crop frame, then outlines the frame. It reads only the frame's edges
 * and size and the canvas size.
 */
@Composable
private fun CropMask(frame: CropFrame, canvasSize: Size) {
    Canvas(modifier = Modifier.fillMaxSize()) {
        // Top band across the full width, from the canvas top down to the frame top.
        drawRect(
            color = Color.Black.copy(alpha = 0.55f),
            topLeft = Offset.Zero,
            size = Size(canvasSize.width, frame.top),
            style = Fill,
        )
        drawRect(
            color = Color.Black.copy(alpha = 0.55f),
            topLeft = Offset(0f, frame.bottom),
            size = Size(canvasSize.width, canvasSize.height - frame.bottom),
            style = Fill,
        )
        // The side bands span only the frame's height, so no area is covered twice. Overlapping
        // translucent rectangles would darken the corners more.
        drawRect(
            color = Color.Black.copy(alpha = 0.55f),
            topLeft = Offset(0f, frame.top),
            size = Size(frame.left, frame.height),
            style = Fill,
        )
        drawRect(
            color = Color.Black.copy(alpha = 0.55f),
            topLeft = Offset(frame.right, frame.top),
            size = Size(canvasSize.width - frame.right, frame.height),
            style = Fill,
        )
        // The border is drawn last so it sits above the dimmed bands.
        drawRoundRect(
            color = Color(0xFFF4EEDC),
            topLeft = Offset(frame.left, frame.top),
            size = Size(frame.width, frame.height),
            cornerRadius = CornerRadius(10.dp.toPx(), 10.dp.toPx()),
            style = Stroke(width = 2.dp.toPx()),
        )
    }
}

/**
 * Limits a proposed pan so the scaled, centred image never moves far enough to leave part of the
 * frame uncovered along an axis where it is larger than the frame.
 */
internal fun clampOffset(
    proposed: Offset,
    canvasSize: Size,
    bitmap: Bitmap,
    aspectRatio: Float,
    scale: Float,
): Offset {
    val frame = ImageCropperGeometry.cropFrame(canvasSize, aspectRatio)
    val baseScale = ImageCropperGeometry.fitScale(frame, bitmap.width, bitmap.height)
    val imageWidthPx = bitmap.width * baseScale * scale
    val imageHeightPx = bitmap.height * baseScale * scale
    // With the image centred, each side can move by half the overhang. Example: a 1200 px image
    // over a 1000 px frame gives maxX 100, so a proposed x of 150 becomes 100. An image no wider
    // than the frame gives 0, which pins x to 0.
    val maxX = max(0f, (imageWidthPx - frame.width) / 2f)
    val maxY = max(0f, (imageHeightPx - frame.height) / 2f)
    return Offset(
        x = proposed.x.coerceIn(-maxX, maxX),
        y = proposed.y.coerceIn(-maxY, maxY),
    )
}

/**
 * Maps the on-screen frame back to source pixels with the same centring and offset the Image
 * layout uses, then copies that region into a new bitmap.
 */
private fun cropBitmap(
    bitmap: Bitmap,
    canvasSize: Size?,
    aspectRatio: Float,
    cropScale: Float,
    offset: Offset,
): Bitmap {
    // With no measured canvas, the bitmap's own size serves as the canvas, so the frame is
    // computed against it.
    val canvas = canvasSize ?: Size(bitmap.width.toFloat(), bitmap.height.toFloat())
    val frame = ImageCropperGeometry.cropFrame(canvas, aspectRatio)
    val baseScale = ImageCropperGeometry.fitScale(frame, bitmap.width, bitmap.height)
    val imageWidthPx = bitmap.width * baseScale * cropScale
    val imageHeightPx = bitmap.height * baseScale * cropScale
    // Image left edge on screen: canvas centre minus half the drawn width, plus the pan
    // translation.
    val imageLeft = canvas.width / 2f - imageWidthPx / 2f + offset.x
    val imageTop = canvas.height / 2f - imageHeightPx / 2f + offset.y
    // Frame position inside the drawn image, scaled to source pixels and truncated toward zero.
    // Example: a 2000 px bitmap drawn 1000 px wide at left 100, with the frame at 300, gives (200
    // / 1000) * 2000 = 400.
    val left = ((frame.left - imageLeft) / imageWidthPx * bitmap.width).toInt().coerceAtLeast(0)
    val top = ((frame.top - imageTop) / imageHeightPx * bitmap.height).toInt().coerceAtLeast(0)
    // Example: a 600 px frame over that same 1000 px drawn width covers 600 / 1000 * 2000 = 1200
    // source pixels. Width and height are each kept at 1 or more.
    val width = (frame.width / imageWidthPx * bitmap.width).toInt().coerceAtLeast(1)
    val height = (frame.height / imageHeightPx * bitmap.height).toInt().coerceAtLeast(1)
    // Width and height are trimmed so the region ends at or before the bitmap's right and bottom
    // edges, which can happen after rounding.
    return Bitmap.createBitmap(
        bitmap,
        left,
        top,
        width.coerceAtMost(bitmap.width - left).coerceAtLeast(1),
        height.coerceAtMost(bitmap.height - top).coerceAtLeast(1),
    )
}

/**
 * Rotates clockwise by whole quarter turns. Example: -1 turns becomes (-1 % 4 + 4) % 4 = 3, a 270
 * degree rotation.
 */
private fun Bitmap.rotatedByQuarterTurns(quarterTurnsClockwise: Int): Bitmap {
    // Normalizes negative turn counts into 0..3.
    val turns = (quarterTurnsClockwise % 4 + 4) % 4
    // No rotation returns the same instance rather than a copy, so callers may get the original
    // bitmap back.
    if (turns == 0) {
        return this
    }
    val matrix = Matrix()
    matrix.postRotate(turns * 90f)
    // Creates a new bitmap with filtering on. For 90 and 270 degrees its width and height are
    // swapped relative to the source.
    return Bitmap.createBitmap(this, 0, 0, width, height, matrix, true)
}
