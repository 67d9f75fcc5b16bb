package ru.veltero.app.ui.screens

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import ru.veltero.app.ui.Ic
import ru.veltero.app.ui.Icon
import ru.veltero.app.ui.theme.Veltero

// Circular bolt badge whose icon fades in and out while pulse is set.
@Composable
private fun AutoBadge(pulse: Boolean) {
    val c = Veltero.colors
    // Without pulse, no transition is created and the icon stays fully opaque at scale 1.
    val a = if (pulse) {
        // Each 700 ms leg runs from 1 to 0.45 and then reverses, so one full cycle takes 1400 ms.
        rememberInfiniteTransition("bolt").animateFloat(1f, .45f,
            infiniteRepeatable(tween(700, easing = FastOutSlowInEasing), RepeatMode.Reverse), label = "a").value
    } else 1f
    Box(Modifier.size(36.dp).clip(CircleShape).background(c.accentGradient(36f, 36f)), contentAlignment = Alignment.Center) {
        // Scale follows alpha: a=1 gives 1.0 and a=0.45 gives 0.956, so the icon shrinks slightly
        // as it dims. scaleY copies scaleX to keep it uniform.
        Icon(Ic.bolt, tint = c.onAccent, size = 18.dp, modifier = Modifier.graphicsLayer { alpha = a; scaleX = 0.92f + 0.08f*a; scaleY = scaleX })
    }
}
