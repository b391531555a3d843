/*
 * Provides a full-screen editor for an answer-frame overlay config. It shows a preview scaled to
 * the device screen's aspect ratio, where the frame can be dragged or resized, along with a
 * transparency slider, reset, save and cancel. OverlayEditor holds the working config in saveable
 * state. FramePreview reads that config and reports each drag step through onChange, which
 * replaces it, and dragTarget decides at the start of each gesture whether a corner resize, a move
 * or nothing applies. Frame geometry is converted to preview pixels through config.pixels only for
 * hit-testing and drawing, and the result leaves this screen only through onSave.
 */
package ltd.tgwgroup.ansit

import android.graphics.Paint
import android.view.WindowManager
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

/**
 * Edits a working copy of initial and passes it to onSave only when the save button is pressed.
 * While saving is true, the controls that could change or discard the copy are disabled. initial
 * is read only when the state is first created, so later changes to it do not replace the config
 * being edited.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun OverlayEditor(
    initial: OverlayConfig,
    saving: Boolean = false,
    snackbarHostState: SnackbarHostState = remember { SnackbarHostState() },
    onSave: (OverlayConfig) -> Unit,
    onCancel: () -> Unit,
) {
    // OverlaySaver lets the edit in progress survive activity recreation instead of falling back
    // to initial.
    var config by rememberSaveable(stateSaver = OverlaySaver) { mutableStateOf(initial) }
    // Back is always intercepted here; during a save it is swallowed rather than cancelling,
    // matching the disabled close button.
    BackHandler { if (!saving) onCancel() }
    Scaffold(
        modifier = Modifier.testTag("overlay_editor"),
        topBar = {
            TopAppBar(
                title = { Text("调整答案框") },
                navigationIcon = { IconButton(onCancel, enabled = !saving) { Icon(Icons.Filled.Close, "取消") } },
                actions = {
                    TextButton(
                        onClick = { onSave(config) },
                        modifier = Modifier.testTag("save_overlay"),
                        enabled = !saving,
                    ) {
                        if (saving) CircularProgressIndicator(
                            Modifier.size(18.dp),
                            strokeWidth = 2.dp,
                        ) else Text("保存")
                    }
                },
            )
        },
        bottomBar = {
            Surface(tonalElevation = 2.dp) {
                Column(
                    Modifier
                        .fillMaxWidth()
                        .navigationBarsPadding()
                        .padding(horizontal = 24.dp, vertical = 12.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            "背景透明度",
                            modifier = Modifier.weight(1f),
                            style = MaterialTheme.typography.titleSmall,
                        )
                        // Shows the stored fraction as a whole percentage, e.g. 0.456 becomes 46%.
                        Text(
                            "${(config.transparency * 100).roundToInt()}%",
                            color = MaterialTheme.colorScheme.primary,
                            style = MaterialTheme.typography.labelLarge,
                        )
                    }
                    // The slider works in percent while config stores a fraction, so the value is
                    // multiplied by 100 here and divided back in onValueChange. steps = 99 gives
                    // 101 stops, so it snaps to whole percents.
                    Slider(
                        value = config.transparency * 100,
                        onValueChange = { config = config.withTransparency(it / 100) },
                        modifier = Modifier.testTag("transparency_slider").semantics {
                            contentDescription = "背景透明度"
                        },
                        enabled = !saving,
                        valueRange = 0f..100f,
                        steps = 99,
                    )
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Read-only size readout that updates live as FramePreview resizes the
                        // frame, e.g. a width of 0.8 shows as 80%.
                        Text(
                            "宽 ${(config.width * 100).roundToInt()}% · 高 ${(config.height * 100).roundToInt()}%",
                            modifier = Modifier.weight(1f),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                        // Reset replaces the whole config, transparency included, and nothing is
                        // persisted until Save is pressed.
                        TextButton(
                            onClick = { config = OverlayConfig.defaults() },
                            modifier = Modifier.testTag("reset_overlay"),
                            enabled = !saving,
                        ) { Text("重置") }
                    }
                }
            }
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
    ) { inset ->
        Column(Modifier.fillMaxSize().padding(inset), horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                "拖动框体移动 · 拖动四角缩放",
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )

            BoxWithConstraints(
                Modifier.weight(1f).fillMaxWidth().padding(horizontal = 24.dp, vertical = 8.dp),
                contentAlignment = Alignment.Center,
            ) {
                val context = LocalContext.current
                // maximumWindowMetrics gives the largest bounds a window could take, so the
                // preview follows the full screen's shape rather than this window's.
                val metrics = context.getSystemService(WindowManager::class.java).maximumWindowMetrics
                val realBounds = metrics.bounds
                val windowInfo = LocalWindowInfo.current.containerSize

                // Preview keeps the screen's aspect ratio; falls back to the window size when bounds are empty.
                val aspectRatio = if (realBounds.width() > 0 && realBounds.height() > 0) {
                    realBounds.width().toFloat() / realBounds.height()
                } else {
                    // coerceAtLeast(1) keeps the fallback ratio finite and non-zero even before
                    // the container has been measured.
                    windowInfo.width.coerceAtLeast(1).toFloat() / windowInfo.height.coerceAtLeast(1).toFloat()
                }

                // Fits the preview inside the box while keeping the ratio, so whichever dimension
                // binds wins. Example: ratio 0.45 (1080×2400) in a 360×500 dp box gives min(360,
                // 225) = 225 dp wide and 225 / 0.45 = 500 dp high.
                val previewWidth = minOf(maxWidth, maxHeight * aspectRatio)
                val previewHeight = previewWidth / aspectRatio
                // Each drag step comes back through onChange; assigning it to config recomposes
                // both the preview and the size readout.
                FramePreview(
                    config = config,
                    onChange = { config = it },
                    enabled = !saving,
                    modifier = Modifier.size(previewWidth, previewHeight)
                        .clip(RoundedCornerShape(16.dp))
                        .testTag("frame_preview"),
                )
            }
            Text(
                "按当前屏幕比例预览，保存后用于实际答案框",
                modifier = Modifier.padding(12.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}

/**
 * Drag target for moving the whole frame. 16 lies outside the 0..15 range of the four corner edge
 * bits, so it cannot collide with a corner mask.
 */
private const val MOVE = 16

/**
 * Stores the five fields by position. restore must read them in the same order that save lists
 * them and that the OverlayConfig constructor takes them, or fields would be swapped after
 * recreation.
 */
private val OverlaySaver: Saver<OverlayConfig, Any> = listSaver(
    save = { listOf(it.left, it.top, it.width, it.height, it.transparency) },
    restore = { OverlayConfig(it[0], it[1], it[2], it[3], it[4]) },
)

/**
 * Returns the edge mask of the corner within [radius] of [at], [MOVE] when [at] lies inside the frame,
 * or -1 otherwise.
 */
fun dragTarget(
    config: OverlayConfig,
    size: IntSize,
    at: Offset,
    radius: Float,
): Int {
    // Hit-testing uses the same pixel space as the preview drawing, so a touch lands where the
    // frame is drawn.
    val rect = config.pixels(size.width, size.height)
    val left = rect.x()
    val top = rect.y()
    val right = left + rect.width()
    val bottom = top + rect.height()

    // Each corner carries one bit per edge it touches: 1 left, 2 top, 4 right, 8 bottom. So
    // top-left is 3, top-right 6, bottom-left 9 and bottom-right 12, and this mask is what resize
    // receives.
    val corners = listOf(
        Offset(left, top) to (1 or 2),
        Offset(right, top) to (2 or 4),
        Offset(left, bottom) to (1 or 8),
        Offset(right, bottom) to (4 or 8),
    )
    // Only the closest corner is tested against the radius, which settles overlaps when the frame
    // is small enough for the grab circles to intersect.
    val nearest = corners.minBy { (point, _) -> (point - at).getDistanceSquared() }
    // Corners win over MOVE, so a touch near a corner resizes even if it is inside the frame.
    // Example: with radius 60, a touch 30 px right of and 40 px below the top-left corner gives
    // distance squared 2500 ≤ 3600, so the result is 3.
    if ((nearest.first - at).getDistanceSquared() <= radius * radius) return nearest.second
    // Bounds are inclusive, so a touch on an edge away from the corners moves the frame; anything
    // outside returns -1 and the gesture is ignored.
    return if (at.x in left..right && at.y in top..bottom) MOVE else -1
}

/**
 * Draws a mock screen with the sample answer frame over it, and turns drags on the frame into new
 * configs passed to onChange.
 */
@Composable
private fun FramePreview(
    config: OverlayConfig,
    onChange: (OverlayConfig) -> Unit,
    enabled: Boolean,
    modifier: Modifier,
) {
    val scheme = MaterialTheme.colorScheme
    // pointerInput is keyed on Unit and never restarts, so these holders let its long-lived
    // gesture coroutine read the latest config, callback and enabled flag instead of the values
    // captured at first composition.
    val state = rememberUpdatedState(config)
    val changed = rememberUpdatedState(onChange)
    val allowed = rememberUpdatedState(enabled)
    // The grab radius is 24 dp in pixels, well beyond the 7 dp handles drawn below, so a corner
    // can be caught slightly outside its visible handle.
    val grabRadius = with(LocalDensity.current) { 24.dp.toPx() }
    Canvas(
        modifier = modifier
            .background(scheme.surfaceContainerLow)
            .pointerInput(Unit) {
                // Keeps the target chosen at drag start for the rest of that gesture; -1 means the
                // gesture does nothing.
                var target = -1
                // Each drag delta becomes a fraction of the preview size before move or resize,
                // e.g. 36 px across a 360 px-wide preview becomes 0.1. The change is consumed so
                // enclosing gesture handlers do not also act on it.
                detectDragGestures(
                    onDragStart = { point ->
                        target = if (allowed.value && size.width > 0 && size.height > 0) {
                            // The size check means onDrag, which needs a non-negative target set
                            // here, never divides by a zero width or height.
                            dragTarget(state.value, size, point, grabRadius)
                        } else {
                            -1
                        }
                    },
                    onDragEnd = { target = -1 },
                    onDragCancel = { target = -1 },
                    onDrag = { change, drag ->
                        if (target < 0 || !allowed.value) return@detectDragGestures
                        change.consume()
                        val dx = drag.x / size.width
                        val dy = drag.y / size.height
                        changed.value(
                            if (target == MOVE) state.value.move(dx, dy)
                            else state.value.resize(target, dx, dy),
                        )
                    },
                )
            },
    ) {
        val w = size.width
        val h = size.height
        // Skips drawing until the canvas has a usable size.
        if (w < 1f || h < 1f) return@Canvas
        // The header bar, placeholder lines and label are placed in fractions of the canvas, so
        // the mock screen scales with the preview.
        drawRoundRect(
            scheme.surfaceContainerHigh,
            Offset(w * .06f, h * .10f),
            Size(w * .88f, h * .14f),
            CornerRadius(w * .02f),
        )
        // Every third line (items 2, 5, 8, 11) is drawn at 54% of the width instead of 82%.
        repeat(12) { item ->
            drawRoundRect(
                scheme.onSurface.copy(alpha = .10f),
                Offset(w * .09f, h * (.32f + item * .043f)),
                Size(w * if (item % 3 == 2) .54f else .82f, h * .009f),
                CornerRadius(4f),
            )
        }
        val label = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = scheme.onSurfaceVariant.toArgb()
            // Text size is 5.2% of the preview width, e.g. 18.72 px on a 360 px canvas.
            textSize = w * .052f
        }
        drawContext.canvas.nativeCanvas.drawText("屏幕内容预览", w * .10f, h * .18f, label)

        // Converts the config to preview pixels the same way dragTarget does, so the drawn frame
        // matches where touches land.
        val rect = config.pixels(w.roundToInt().coerceAtLeast(1), h.roundToInt().coerceAtLeast(1))
        drawContext.canvas.nativeCanvas.run {
            // save and restoreToCount in finally keep the translation out of the outline and
            // handles drawn afterwards, even if AnswerPainter.draw throws.
            val count = save()
            try {
                translate(rect.x(), rect.y())
                // The sample answer is drawn with its origin at the frame's top-left. It is given
                // the frame size, the whole preview size and the config.
                AnswerPainter.draw(
                    this,
                    AnswerPainter.SAMPLE,
                    rect.width(),
                    rect.height(),
                    w.roundToInt(),
                    h.roundToInt(),
                    config,
                )
            } finally {
                restoreToCount(count)
            }
        }
        val topLeft = Offset(rect.x(), rect.y())
        val rectSize = Size(rect.width().toFloat(), rect.height().toFloat())
        // The outline's corner radius scales with the preview at 28 px per 1200 px of the shorter
        // side, e.g. 14 px when the shorter side is 600 px.
        val radius = 28 * minOf(w, h) / 1200
        drawRoundRect(
            scheme.primary,
            topLeft,
            rectSize,
            CornerRadius(radius),
            Stroke(2.dp.toPx()),
        )
        // Handles sit at the same four corners, in the same order, that dragTarget hit-tests.
        listOf(
            topLeft,
            topLeft + Offset(rect.width().toFloat(), 0f),
            topLeft + Offset(0f, rect.height().toFloat()),
            topLeft + Offset(rect.width().toFloat(), rect.height().toFloat()),
        ).forEach { corner ->
            drawCircle(scheme.surface, 7.dp.toPx(), corner)
            // Each handle is a surface-coloured disc with a primary ring stroked over it, so the
            // corner stays marked on top of the frame outline and the answer drawing.
            drawCircle(scheme.primary, 7.dp.toPx(), corner, style = Stroke(2.dp.toPx()))
        }
    }
}
