package ru.veltero.app.ui.screens

import androidx.compose.animation.core.EaseInOut
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ru.veltero.app.AppModel
import ru.veltero.app.Texts
import ru.veltero.app.core.Tunnel
import ru.veltero.app.ui.Flag
import ru.veltero.app.ui.Ic
import ru.veltero.app.ui.OneLine
import ru.veltero.app.ui.SmallBtn
import ru.veltero.app.ui.Skeleton
import ru.veltero.app.ui.VSpace
import ru.veltero.app.ui.shadow1
import ru.veltero.app.ui.theme.Veltero
import ru.veltero.app.ui.theme.T

@Composable
private fun ServerPlate(m: AppModel) {
    val c = Veltero.colors; val t = m.texts; val s = m.state
    val shape = RoundedCornerShape(16.dp)
    val searching = s.tunnel == Tunnel.Connecting || m.changingServer
    // Пока ищем/подключаемся выше уже знакомой страны — возвращаем «автоматически» + скелетон
    val showCountry = s.tunnel == Tunnel.On && !m.changingServer
    Row(
        Modifier.fillMaxWidth().height(64.dp)
            .shadow1(shape).clip(shape).background(c.surface).padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Even with the tunnel on, an empty country code shows the badge instead of a flag.
        if (showCountry && s.country.isNotEmpty()) {
            Flag(s.country, 36.dp)
        } else {
            // Pulsing is skipped when the platform asks for reduced motion.
            AutoBadge(pulse = searching && !m.platform.reduceMotion())
        }
        Column(Modifier.weight(1f)) {
            OneLine(t.get("home.autoLabel"), T.onest(12), c.muted)
            if (searching) {
                VSpace(5.dp)
                // The skeleton fills the column but never grows wider than 132 dp.
                Skeleton(Modifier.widthIn(max = 132.dp).fillMaxWidth().height(12.dp))
                VSpace(4.dp)
            } else if (showCountry) {
                // A code missing from COUNTRIES falls back to the "unknown country" text.
                OneLine(Texts.COUNTRIES[s.country] ?: t.get("home.countryUnknown"), T.onest(16, FontWeight.SemiBold), c.text)
            } else {
                OneLine(t.get("home.autoIdle"), T.onest(16, FontWeight.SemiBold), c.text)
            }
        }
        // The button stays visible during a server change even after the tunnel leaves On, so its
        // loading state remains shown, but it is hidden once the tunnel reports Error.
        if (s.tunnel == Tunnel.On || (m.changingServer && s.tunnel != Tunnel.Error)) {
            SmallBtn(t.get("home.changeServer"), icon = Ic.refresh, loading = m.changingServer) { m.changeServer() }
        }
    }
}

@Composable
private fun AutoBadge(pulse: Boolean) {
    val c = Veltero.colors
    // The infinite transition is only created while pulsing, so an idle badge runs no animation
    // and alpha1 stays null.
    val alpha1 = if (pulse) {
        val t = rememberInfiniteTransition(label = "ab")
        // Alpha fades 0.45 to 0.15 over 1100 ms, then reverses, so one full pulse takes 2200 ms.
        val a by t.animateFloat(0.45f, 0.15f, infiniteRepeatable(tween(1100, easing = EaseInOut), RepeatMode.Reverse), label = "a")
        a
    } else null
    Box(Modifier.size(40.dp).clip(RoundedCornerShape(10.dp)).background(c.neutralBg),
        contentAlignment = Alignment.Center) {
        val overrideColor = if (alpha1 != null) c.accent.copy(alpha = alpha1) else null
        Ic.shield.render(20.dp, color = overrideColor ?: c.muted)
    }
}
