package ru.veltero.app.ui.screens

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import ru.veltero.app.ui.theme.VelteroColors

// Excerpt: the last section of the Home screen file. It holds the draw and layer helpers
// for the connecting ring, the world map, the home backdrop and the auto badge.
// Members used here, declared in other parts of the file:
//   private fun DrawScope.ellipseMask(pos: FloatArray, alpha: FloatArray)
//   fun easedRadial(color: Color, peak: Float, center: Offset, radius: Float): Brush

// Progress arc of the connecting ring, starting at 12 o'clock and growing clockwise with p.
private fun DrawScope.connectingRingArc(color: Color, p: Float) {
    val sw = 2.5.dp.toPx()
    // Inset by half the stroke width so the stroke stays inside the bounds.
    drawArc(
        color = color,
        startAngle = -90f,
        sweepAngle = 360f * p,
        useCenter = false,
        topLeft = Offset(sw / 2, sw / 2),
        size = Size(size.width - sw, size.height - sw),
        style = Stroke(sw, cap = StrokeCap.Butt)
    )
}

private fun GraphicsLayerScope.worldMapLayer() {
    compositingStrategy = CompositingStrategy.Offscreen
}

// Static world map, tinted with the text colour and faded out towards the edges.
private fun DrawScope.worldMapBase(painter: Painter, cs: VelteroColors, mapAlpha: State<Float>) {
    with(painter) { draw(size, alpha = mapAlpha.value, colorFilter = ColorFilter.tint(cs.text)) }
    ellipseMask(floatArrayOf(0f, 0.35f, 0.6f, 0.82f, 1f), floatArrayOf(1f, 1f, 0.6f, 0.2f, 0f))
}

private fun GraphicsLayerScope.worldMapScanLayer(cs: VelteroColors, scanVisible: State<Float>) {
    // Offscreen keeps SrcIn and DstIn blending within this layer instead of the content behind it.
    compositingStrategy = CompositingStrategy.Offscreen
    alpha = scanVisible.value * (if (cs.isDark) 0.6f else 0.75f)
}

// Scan band sweeping across the map; SrcIn keeps the band only where the map is drawn.
private fun DrawScope.worldMapScan(painter: Painter, ease: CubicBezierEasing, cs: VelteroColors, phase: MutableFloatState) {
    with(painter) { draw(size, colorFilter = ColorFilter.tint(cs.text)) }
    val bandW = 120.dp.toPx()
    // x runs from -bandW (band fully off the left edge) to size.width (fully off the right) as the
    // eased phase goes 0 to 1; with a width of 1000 px and bandW of 300 px, x goes from -300 to
    // 1000.
    val x = -bandW + ease.transform(phase.floatValue) * (size.width + bandW)
    drawRect(brush = Brush.horizontalGradient(listOf(Color.Transparent, cs.text, Color.Transparent), x, x + bandW), blendMode = BlendMode.SrcIn)
    ellipseMask(floatArrayOf(0f, 0.45f, 0.75f, 1f), floatArrayOf(1f, 1f, 0.5f, 0f))
}

private fun GraphicsLayerScope.homeBackdropLayer() {
    compositingStrategy = CompositingStrategy.Offscreen
}

// Accent glow at the bottom, then a vertical DstIn fade that hides it below the top inset.
private fun DrawScope.homeBackdrop(topInset: Dp, cs: VelteroColors) {
    val rx = size.width * 0.75f; val ry = size.height * 0.20f
    val ctr = Offset(size.width / 2, size.height)
    // Scaling y by ry/rx around ctr squashes the rx circle into an rx by ry ellipse on the bottom
    // edge.
    withTransform({ scale(1f, ry / rx, ctr) }) { drawCircle(brush = easedRadial(cs.accent2, 0.24f, ctr, rx), radius = rx, center = ctr) }
    val topPx = topInset.toPx()
    val covDy = listOf(0f to 0f, 30f to 0.05f, 70f to 0.18f, 115f to 0.40f, 165f to 0.68f, 205f to 0.88f, 235f to 1f)
    // Stops are dp offsets below the top inset, scaled by density and divided by height, then
    // clamped into 0..1. With topPx 100, density 2 and height 2000, the last stop sits at (100 +
    // 470) / 2000 = 0.285. The leading transparent stop clears everything above the inset.
    val covStops = (listOf(0f to Color.Transparent) + covDy.map { (y, a) -> ((topPx + y * density) / size.height).coerceIn(0f, 1f) to Color.Black.copy(alpha = a) }).toTypedArray()
    drawRect(brush = Brush.verticalGradient(*covStops), blendMode = BlendMode.DstIn)
}

private fun GraphicsLayerScope.autoBadgeLayer(a: Float) {
    alpha = a
}
