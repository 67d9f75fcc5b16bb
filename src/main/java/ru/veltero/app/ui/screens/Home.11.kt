package ru.veltero.app.ui.screens

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.PI

import ru.veltero.app.AppModel
import ru.veltero.app.Texts
import ru.veltero.app.core.Tunnel
import ru.veltero.app.ui.Ic
import ru.veltero.app.ui.Icon
import ru.veltero.app.ui.OneLine
import ru.veltero.app.ui.cssShadow
import ru.veltero.app.ui.press
import ru.veltero.app.ui.theme.T

@Composable
private fun HeroPill(m: AppModel) {
    val s = m.core
    val t = Texts(m.language)
    val c = m.colors
    val reduce = reduceMotion()
    val v = m.power

    val clickScale = remember { Animatable(1f) }
    val setup = setupStepLabel(m)
    // A disconnect in progress: power is busy with a pending connect while the tunnel still
    // reports On. Such a pill looks like Connecting: filled, with the ring, and not clickable.
    val stopping = m.powerBusy && m.connectPending && v == Tunnel.On

    val filled = v == Tunnel.Connecting || stopping
    val shape = RoundedCornerShape(24.dp)

    // Dark hero border: red for Connecting, blue for Connected, amber for Error.
    val heroBorder = if (c.isDark()) when (v) {
        Tunnel.Connecting -> Color(0x26FF3F63) // rgba(255,63,99,.15)
        Tunnel.On -> Color(0x4D5CC6FF)         // rgba(92,198,255,.30)
        Tunnel.Error -> Color(0x24E0B35E)      // rgba(224,179,94,.14)
        Tunnel.Off -> Colors.Border
    } else c.border

    // Red glint moving along the border while connecting.
    val glintAlpha = remember { Animatable(0f) }
    // Keyed on theme and state, so each change restarts the fade. The glint only fades in for dark
    // Connecting and fades out in every other case.
    LaunchedEffect(c.isDark(), v) {
        glintAlpha.animateTo(
            if (c.isDark() && v == Tunnel.Connecting) 1f else 0f,
            tween(Motion.slow),
        )
    }
    // The blue color is only seen while the alpha fades out after the state has left Connecting.
    val glintColor = if (v == Tunnel.Connecting) Color(0xFFFF3F63) else Color(0xFF8AD5FF)
    val glintPeak = if (v == Tunnel.Connecting) 0.9f else 0.8f

    // Angle sweep for the glint (static when reduce).
    var angle by remember { mutableFloatStateOf(0f) }
    // With reduced motion no transition runs and angle keeps its last value, initially 0, so the
    // glint stays still.
    if (!reduce) {
        val inf = rememberInfiniteTransition(label = "angleSpin")
        val a by inf.animateFloat(
            0f, (2 * PI).toFloat(),
            infiniteRepeatable(tween(Motion.stormSweep, easing = LinearEasing)),
            label = "angle",
        )
        // Copied into a plain state so both draw blocks read the same angle.
        angle = a
    }

    // Fill + shadow.
    val bg by animateColorAsState(
        when (v) {
            Tunnel.On -> if (c.isDark()) Color(0x2097B7FF) else Color(0xFFECF1FE)
            Tunnel.Error -> if (c.isDark()) Color(0x17E0B35E) else Color(0xFFFBF3E2)
            Tunnel.Connecting -> if (c.isDark()) Color(0x18FF3F63) else Color(0xFFFFF0F3)
            Tunnel.Off -> if (c.isDark()) Color(0xFF13203D) else c.cardLight
        },
        tween(Motion.base), label = "bg",
    )
    // The state-tinted border shows only while filled. For On it is reached only while stopping,
    // since that is the one case where On is filled.
    val edge by animateColorAsState(
        if (filled) heroBorder else if (c.isDark()) c.accent else c.border,
        tween(Motion.base), label = "edge",
    )
    val shadow by animateColorAsState(
        when (v) {
            Tunnel.On -> if (c.isDark()) Color(0x525CC6FF) else Color(0x4D4E7DFF) // .32 / .3
            Tunnel.Error -> if (c.isDark()) Color(0x38E0B35E) else Color(0x40E0B35E) // .22 / .25
            Tunnel.Off -> if (c.isDark()) Color(0x66000000) else Color(0x190F172A) // .4 / .1
            Tunnel.Connecting -> if (c.isDark()) Color(0x4D000000) else Color(0x1F0F172A)
        },
        tween(Motion.base), label = "shadow",
    )

    // Title, icon and circle colors per state.
    val ink by animateColorAsState(
        when (v) {
            Tunnel.On -> if (c.isDark()) Color(0xFFCFE0FF) else Color(0xFF3B5BDB)
            Tunnel.Error -> if (c.isDark()) Color(0xFFF0C98A) else Color(0xFF7C4F00)
            Tunnel.Connecting -> if (c.isDark()) Color(0xFFFFA8BD) else Color(0xFFD6336C)
            Tunnel.Off -> if (c.isDark()) Colors.Ink else c.inkDark
        },
        tween(Motion.base), label = "ink",
    )
    val iconInk by animateColorAsState(
        when (v) {
            Tunnel.On -> if (c.isDark()) Color(0xFF8FA5E0) else Color.White
            Tunnel.Error -> if (c.isDark()) Color(0xFF6B4A10) else Color.White
            Tunnel.Connecting -> if (c.isDark()) Color(0xFFE87DA0) else Color.White
            Tunnel.Off -> if (c.isDark()) Colors.Ink else Color.White
        },
        tween(Motion.base), label = "iconInk",
    )
    val circle by animateColorAsState(
        when (v) {
            Tunnel.On -> if (c.isDark()) Color(0x297FAAFF) else Color.White
            Tunnel.Error -> if (c.isDark()) Color(0x2EF5C470) else Color.White
            Tunnel.Connecting -> Color.Transparent
            Tunnel.Off -> if (c.isDark()) Color(0x24FFFFFF) else Color.White
        },
        tween(Motion.base), label = "circle",
    )
    // Subtitle color.
    val subInk by animateColorAsState(
        when (v) {
            Tunnel.On -> if (c.isDark()) Color(0xFF8FA5E0) else Color(0xFF3C55A6)
            Tunnel.Error -> if (c.isDark()) Color(0xFFF0C98A) else Color(0xFF7C4F00)
            Tunnel.Connecting -> if (c.isDark()) Color(0xFFFFA8BD) else Color(0xFFD6336C)
            Tunnel.Off -> if (c.isDark()) Color(0xFF7A8AA8).copy(alpha = 0.8f) else c.inkSub
        },
        tween(Motion.base), label = "sub",
    )

    val title = when (v) {
        Tunnel.On -> t.get("home.connected")
        // An error code of "no_subscription" switches both title and subtitle to the
        // no-subscription texts.
        Tunnel.Error -> t.get(if (s.errorCode == "no_subscription") "home.noSub" else "home.error")
        Tunnel.Off -> t.get("home.tapToConnect")
        // A non-null setup step label takes precedence over the generic connecting text.
        Tunnel.Connecting -> setup ?: if (stopping) t.get("home.stopping") else t.get("home.connecting")
    }

    val click = clickScale

    BoxWithConstraints {
        // The pill is at most 296dp wide and shrinks on narrower screens.
        val w = if (maxWidth < 296.dp) maxWidth else 296.dp
        Box(Modifier.width(w).height(80.dp)) {
            // This backdrop is dropped as soon as the state leaves Connecting. The glint drawn
            // over the pill keeps fading out on its own alpha.
            if (c.isDark() && glintAlpha.value > 0f && v == Tunnel.Connecting) {
                Canvas(
                    Modifier.matchParentSize()
                        .graphicsLayer { alpha = glintAlpha.value }
                        .then(Modifier.graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen })
                ) {
                    // The angle runs in radians from 0 to 2π, and rotate takes degrees, so π
                    // becomes 180°.
                    rotate(Math.toDegrees(angle.toDouble()).toFloat()) {
                        drawCircle(
                            Brush.sweepGradient(listOf(Color.Transparent, Color(0xFFFF3F63), Color.Transparent)),
                            radius = size.maxDimension,
                        )
                    }
                }
            }
            Row(
                Modifier.matchParentSize()
                    .cssShadow(shape, shadow, 28.dp, if (filled) 12.dp else 10.dp, if (filled) (-14).dp else (-16).dp)
                    .clip(shape)
                    .background(bg)
                    .border(1.dp, edge, shape)
                    .press(
                        enabled = !stopping && (!m.powerBusy || m.connectPending || v == Tunnel.Connecting),
                        color = null,
                        onClick = { m.power() },
                    )
                    .drawWithContent {
                        // Content is drawn first, so the glint lies on top of the icon and text.
                        drawContent()
                        // Glint over the pill, scaled by the current glint alpha.
                        val a = glintAlpha.value * glintPeak
                        if (a > 0f) {
                            rotate(Math.toDegrees(angle.toDouble()).toFloat()) {
                                drawCircle(
                                    Brush.sweepGradient(
                                        listOf(Color.Transparent, glintColor.copy(alpha = a), Color.Transparent)
                                    ),
                                    radius = size.maxDimension,
                                )
                            }
                        }
                    }
                    .padding(start = 14.dp, end = 22.dp),
                horizontalArrangement = Arrangement.spacedBy(14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    Modifier.size(52.dp).clip(CircleShape).background(circle),
                    contentAlignment = Alignment.Center,
                ) {
                    // The ring also shows while stopping. The icon then stays HeroOn, because the
                    // state is still On.
                    if (v == Tunnel.Connecting || stopping) {
                        ConnectingRing(ink, reduce)
                    }
                    val icon = when (v) {
                        Tunnel.On -> Ic.HeroOn
                        Tunnel.Error -> Ic.HeroError
                        else -> Ic.HeroOff
                    }
                    Icon(
                        icon,
                        iconInk,
                        26.dp,
                        Modifier.graphicsLayer {
                            // Scale is read inside the layer block, so a change in click scale
                            // only redraws the icon and does not recompose it.
                            scaleX = click.value
                            scaleY = click.value
                        },
                    )
                }
                Column(
                    Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    OneLine(title, T.exo(19, letterSpacing = 0.2.sp, lineHeight = 1.2f), ink)
                    when (v) {
                        // For On, the subtitle is a timer counting from connectedAt.
                        Tunnel.On -> Timer(s.connectedAt, subInk)
                        Tunnel.Error -> OneLine(
                            t.get(if (s.errorCode == "no_subscription") "home.noSubTitle" else "home.errorTitle"),
                            T.onest(13, lineHeight = 1.25f),
                            subInk,
                        )
                        // Off shows the title alone, with no subtitle line.
                        Tunnel.Off -> {}
                        Tunnel.Connecting -> OneLine(
                            t.get("home.connectingSub"),
                            T.onest(13, lineHeight = 1.25f),
                            subInk,
                        )
                    }
                }
            }
        }
    }
}
