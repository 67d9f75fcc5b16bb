package ru.veltero.app.ui.screens

import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import ru.veltero.app.fmtTimer
import ru.veltero.app.nowMillis
import ru.veltero.app.ui.OneLine
import ru.veltero.app.ui.theme.T

@Composable
private fun Timer(connectedAt: Long, color: Color) {
    var now by remember { mutableLongStateOf(nowMillis()) }
    // Keyed on connectedAt so the tick loop restarts whenever a new connection time arrives. Each
    // delay lands on the next whole second: at now = 12_345 it waits 655 ms.
    LaunchedEffect(connectedAt) {
        // Align ticks to wall-clock second boundaries.
        while (true) { now = nowMillis(); delay(1_000 - now % 1_000) }
    }
    // connectedAt is compared against now in seconds, so it is in epoch seconds; zero or negative
    // shows 0 elapsed.
    val sec = if (connectedAt > 0) (now / 1000) - connectedAt else 0L
    OneLine(
        fmtTimer(sec),
        T.onest(13, lineHeight = 1.25f, tracking = 0.4.sp)
            .copy(fontFeatureSettings = "tnum"),
        color = color,
    )
}

// Spinning ring shown while connecting. A single infinite 1.8s float animation
// drives the progress; with reduced motion the progress is held at 0.3.
@Composable
private fun ConnectingRing(color: Color, reduce: Boolean) {
    val p = if (reduce) 0.3f else {
        val t = rememberInfiniteTransition("ring")
        t.animateFloat(
            0f,
            1f,
            infiniteRepeatable(tween(1800, easing = RingEase)),
            label = "p",
        ).value
    }
    Canvas(Modifier.size(52.dp)) {
        connectingRingDraw(color, p, this)
    }
}

// Strokes a pill outline with a sweep gradient whose bright band is centred at
// angleDeg. The Brush is rebuilt each draw, so it follows DrawScope.size.
private fun DrawScope.drawGlint(
    angleDeg: Float,
    glintColor: Color,
    frameAlpha: Float,
    strokePx: Float,
    bandOverflowPx: Float = 0f,
) {
    val base = floatArrayOf(0f, 16f, 30f, 40f, 50f, 72f, 180f)
    val alpha = floatArrayOf(0f, 0f, 0.55f, 1f, 0.55f, 0f, 0f)
    // The Array holds stops + 1 entries, so pos runs from 0 to 1 inclusive and the last stop
    // closes the ring at 360 degrees.
    val stops = 72 // one stop every 5 degrees
    val brush = Brush.sweepGradient(
        colorStops = Array(stops + 1) { i ->
            val pos = i.toFloat() / stops
            // Each stop's angle is shifted by angleDeg, which moves the band around the outline.
            // Alpha peaks at 1 where base is 40.
            val deg = (pos * 360f + 90f) - angleDeg
            pos to glintColor.copy(alpha = frameAlpha * glintAlpha(base, alpha, deg))
        },
        center = center,
    )
    // Inset by half the stroke so the centred stroke stays inside the canvas; bandOverflowPx
    // pushes it outward equally on every side.
    drawRoundRect(
        brush = brush,
        topLeft = Offset(strokePx / 2f - bandOverflowPx, strokePx / 2f - bandOverflowPx),
        size = Size(
            size.width - strokePx + 2f * bandOverflowPx,
            size.height - strokePx + 2f * bandOverflowPx,
        ),
        cornerRadius = CornerRadius(
            (size.height + 2f * bandOverflowPx) / 2f,
        ),
        style = Stroke(strokePx),
    )
}
