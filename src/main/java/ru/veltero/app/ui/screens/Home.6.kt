package ru.veltero.app.ui.screens

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.painterResource
import ru.veltero.app.core.Tunnel
import ru.veltero.app.nowMillis
import ru.veltero.app.res.Res
import ru.veltero.app.res.world_dots
import ru.veltero.app.ui.theme.Veltero

// Animated dotted world map behind the home screen; a highlight sweeps over it while connecting.
@Composable
private fun WorldMap(tunnel: Tunnel, reduce: Boolean) {
  val c = Veltero.colors
  val painter = painterResource(Res.drawable.world_dots)
  val mapAlpha by animateFloatAsState(
    if (tunnel == Tunnel.Error) 0.08f else if (c.isDark()) 0.14f else 0.16f,
    tween(400), label = "map")
  val scanning = tunnel == Tunnel.Connecting && !reduce
  val scanVis by animateFloatAsState(if (scanning) 1f else 0f, tween(400), label = "scanVis")
  val phase = remember { mutableFloatStateOf(0f) }
  LaunchedEffect(scanning) {
    if (!scanning) return@LaunchedEffect
    // Phase repeats every 1600 ms from the wall clock, e.g. 800 ms gives 0.5. The loop ends when
    // `scanning` changes and the effect is cancelled.
    while (true) withFrameNanos { phase.floatValue = (nowMillis() % 1600) / 1600f }
  }
  val ease = remember { CubicBezierEasing(0.45f, 0f, 0.55f, 1f) }

  Canvas(Modifier.requiredSize(560.dp, 277.dp).graphicsLayer { clip = false }) {
    val ink = if (c.isDark()) Color.White else Color(0xFF1A1814)
    with(painter) { draw(size, alpha = mapAlpha, colorFilter = ColorFilter.tint(ink)) }
    ellipseMask(floatArrayOf(0f, 0.4f, 0.74f, 1f), floatArrayOf(1f, 0.72f, 0.18f, 0f))
  }
  // The highlight layer leaves composition once the 400 ms fade-out reaches zero.
  if (scanVis > 0f) {
    Canvas(Modifier.requiredSize(560.dp, 277.dp)
      .graphicsLayer { alpha = scanVis * (if (c.isDark()) 0.85f else 0.9f); blendMode = BlendMode.Plus; clip = false }) {
      val glow = c.accent
      val r = size.width / 2; val t = ease.transform(phase.floatValue)
      with(painter) { draw(size, colorFilter = ColorFilter.tint(glow)) }
      withTransform({ scale(1f, size.height / size.width, center) }) {
        // The band centre runs right to left: t = 0 gives idx 1.5 (off the right edge), t = 1
        // gives idx 0.
        val ax = -r + (3 * r) * (1 - t); val idx = (ax + r) / (2 * r)
        val s0 = (idx - 0.16f).coerceAtLeast(0f); val s1 = (idx + 0.16f).coerceAtMost(1f)
        // Skips frames where the band lies wholly past the right edge, e.g. idx 1.5 gives s0 1.34
        // and s1 1.
        if (s1 > s0) {
          val st = floatArrayOf(s0, idx, s1)
            .zip(floatArrayOf(0f, 1f, 0f)).map { (o, a) -> o to glow.copy(alpha = a) }.toTypedArray()
          // SrcIn keeps the gradient only on the tinted dots already drawn in this layer.
          drawCircle(brush = Brush.horizontalGradient(*st), radius = r, center = center,
            blendMode = BlendMode.SrcIn)
        }
      }
    }
  }
}

/** Elliptical alpha mask: a radial fade drawn as a circle and squashed to the draw area's aspect ratio. */
private fun DrawScope.ellipseMask(pos: FloatArray, alpha: FloatArray) {
  val r = size.width / 2; val sx = 1f; val sy = size.height / size.width
  withTransform({ scale(sx, sy, center) }) {
    val st = Array(pos.size) { i -> pos[i] to Color.Black.copy(alpha = alpha[i]) }
    drawCircle(brush = Brush.radialGradient(*st, center = center, radius = r),
      radius = r * 1.5f, center = center, blendMode = BlendMode.DstIn)
  }
}
