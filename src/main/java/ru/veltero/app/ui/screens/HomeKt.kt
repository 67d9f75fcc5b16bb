package ru.veltero.app.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.Dp
import ru.veltero.app.ui.theme.Veltero

// Full-screen backdrop drawn behind the home screen content.
@Composable
fun HomeBackdrop(topInset: Dp) {
    val colors = Veltero.colors
    Canvas(
        modifier = Modifier
            .fillMaxSize()
            .graphicsLayer { homeBackdropGraphicsLayer() },
    ) { homeBackdropDraw(topInset, colors) }
}

/** One radial tone ramped to zero with a smoothstep. */
fun easedRadial(color: Color, peak: Float, center: Offset, radius: Float): Brush {
    // Eleven stops at 0.0, 0.1 … 1.0 approximate the curve, since the gradient interpolates
    // linearly between stops.
    val stops = Array(11) { index ->
        val position = index / 10f
        // Opacity falls from peak at the center to zero at the edge; at position 0.5 it is half of
        // peak.
        val opacity = peak * (1f - position * position * (3f - 2f * position))
        position to color.copy(alpha = opacity)
    }
    return Brush.radialGradient(*stops, center = center, radius = radius)
}
