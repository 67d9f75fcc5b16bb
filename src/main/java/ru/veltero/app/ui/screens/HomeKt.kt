/*
 * Draws the home screen's full-size backdrop canvas and a card that shows a transfer code.
 * HomeBackdrop passes the top inset and theme colors to the backdrop drawing code. easedRadial
 * builds a radial brush that fades one color to transparent. TransferCodeCard shows the code in
 * groups with a description, and the whole card calls onCopy when tapped.
 */
package ru.veltero.app.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.veltero.app.Texts
import ru.veltero.app.ui.OneLine
import ru.veltero.app.ui.Txt
import ru.veltero.app.ui.VSpace
import ru.veltero.app.ui.press
import ru.veltero.app.ui.shadow1
import ru.veltero.app.ui.theme.T
import ru.veltero.app.ui.theme.Veltero

// Full-screen backdrop drawn behind the home screen content.
@Composable
fun HomeBackdrop(topInset: Dp) {
    // Read here so the draw lambda gets the colors as a plain value.
    val colors = Veltero.colors
    Canvas(
        modifier = Modifier
            .fillMaxSize()
            .graphicsLayer { homeBackdropLayer() },
    ) { homeBackdrop(topInset, colors) }
}

/** One radial tone ramped to zero with a smoothstep. */
fun easedRadial(color: Color, peak: Float, center: Offset, radius: Float): Brush {
    // Eleven stops at positions 0, 0.1 … 1.0.
    val stops = Array(11) { index ->
        val position = index / 10f
        // Alpha is peak times one minus the smoothstep p²(3−2p): peak at the center, 0 at the
        // edge, and peak*0.5 at p = 0.5.
        val opacity = peak * (1f - position * position * (3f - 2f * position))
        position to color.copy(alpha = opacity)
    }
    return Brush.radialGradient(*stops, center = center, radius = radius)
}

/**
 * Grouping splits "1234567" into "123 456 7", so a short last group is kept.
 */
@Composable
fun TransferCodeCard(code: String, t: Texts, onCopy: () -> Unit) {
    val c = Veltero.colors
    val shape = RoundedCornerShape(16.dp)
    // Shadow comes before clip so the shadow is not cut off, and clip comes before background so
    // the fill is rounded. Padding is applied last, so the whole card responds to taps.
    Column(
        modifier = Modifier.fillMaxWidth()
            .shadow1(shape)
            .clip(shape)
            .background(c.surface)
            .press(scale = 1f, onClick = onCopy)
            .padding(20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // show the code in space-separated groups of 3
        OneLine(
            text = code.chunked(3).joinToString(" "),
            style = T.mono(26).copy(letterSpacing = 6.sp),
            color = c.text,
            align = TextAlign.Center,
        )
        VSpace(8.dp)
        // Description text is looked up by key in the passed-in Texts.
        Txt(t.get("home.transferDesc"), T.onest(13, lh = 1.4f), c.muted, align = TextAlign.Center)
    }
}
