/*
 * Builds the home screen from the state in AppModel: a scrolling column with the wordmark, the
 * tunnel power pill over an animated world map, a status line under the pill, the server plate,
 * optional ending, update and transfer-code notices, and the subscription card. Each composable
 * reads m.state, m.texts and Veltero.colors directly and recomposes when they change. User actions
 * go back through AppModel methods such as power, changeServer, openPaywall and startUpdate. The
 * tunnel value (Off, Connecting, On, Error) picks colours, texts and animations throughout. The
 * connecting ring, the map scan, the badge pulse and the pill's glint rotation are held still when
 * the platform reports reduced motion. Several drawing helpers mask their output with
 * BlendMode.DstIn or SrcIn, which relies on drawing into an offscreen layer.
 */
package ru.veltero.app.ui.screens

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.EaseInOut
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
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
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.CornerRadius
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
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.PI
import kotlinx.coroutines.delay
import org.jetbrains.compose.resources.painterResource
import ru.veltero.app.AppModel
import ru.veltero.app.Dialog
import ru.veltero.app.SubKind
import ru.veltero.app.Texts
import ru.veltero.app.core.Tunnel
import ru.veltero.app.endingTitle
import ru.veltero.app.fmtBytes
import ru.veltero.app.fmtDays
import ru.veltero.app.fmtTimer
import ru.veltero.app.nowMillis
import ru.veltero.app.res.Res
import ru.veltero.app.res.world_dots
import ru.veltero.app.ui.Btn
import ru.veltero.app.ui.BtnKind
import ru.veltero.app.ui.Flag
import ru.veltero.app.ui.Ic
import ru.veltero.app.ui.Icon
import ru.veltero.app.ui.OneLine
import ru.veltero.app.ui.SectionLabel
import ru.veltero.app.ui.Skeleton
import ru.veltero.app.ui.SmallBtn
import ru.veltero.app.ui.Txt
import ru.veltero.app.ui.VSpace
import ru.veltero.app.ui.cssShadow
import ru.veltero.app.ui.press
import ru.veltero.app.ui.shadow1
import ru.veltero.app.ui.theme.Motion
import ru.veltero.app.ui.theme.T
import ru.veltero.app.ui.theme.Veltero
import ru.veltero.app.ui.theme.VelteroColors

/**
 * windowHeight only sizes the gap under the wordmark; everything else comes from m.
 */
@Composable
fun HomeScreen(m: AppModel, windowHeight: Dp) {
    val t = m.texts
    val s = m.state
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp),
    ) {
        VSpace(4.dp)
        // The gap below is 10% of windowHeight: 700dp gives 70dp, 400dp gives 40dp and is raised
        // to 48dp, and 1000dp gives 100dp and is cut to 92dp.
        Wordmark(t.get("brand"))
        // Gap under the wordmark scales with the window height, kept within 48..92dp.
        VSpace((windowHeight.value * 0.1f).coerceIn(48f, 92f).dp)
        // World map with the HeroPill drawn over it.
        Box(Modifier.fillMaxWidth().height(80.dp), contentAlignment = Alignment.Center) {
            // WorldMap asks for 560x277dp regardless of this 80dp box and spills over it, centred;
            // HeroPill comes second, so it is drawn on top.
            WorldMap(s.tunnel, m.platform.reduceMotion())
            HeroPill(m)
        }
        VSpace(8.dp)
        // UnderPill always takes 76dp, so switching between traffic, error and paywall content
        // does not move the plate below.
        UnderPill(m)

        VSpace(18.dp)
        ServerPlate(m)

        // endingSoon is passed on as EndingNotice's leftSec; null hides the notice and its
        // spacing.
        val left = m.endingSoon
        if (left != null) {
            VSpace(16.dp)
            EndingNotice(m, left)
        }

        // Mandatory updates are not announced here.
        if (m.update.available && !m.update.mandatory) {
            VSpace(16.dp)
            UpdateNotice(m)
        }

        val main = m.main
        // A missing main and a null code both become an empty string, so the transfer section
        // appears only once a non-empty code is known.
        val code = main?.transferCode.orEmpty()
        if (code.isNotEmpty()) {
            SectionLabel(t.get("home.transferTitle"), gapAbove = 28.dp)
            TransferCodeCard(code, t, onCopy = { m.copyTransferCode() })
        }

        SectionLabel(t.get("home.subSection"), gapAbove = 28.dp)
        SubCard(m)
        // Leaves room at the end so the last card can be scrolled out from under the tab bar.
        VSpace(TabBarClearance)
    }
}

private val EaseColor = tween<Color>(350)

private val ClickEase = CubicBezierEasing(0.3f, 1.6f, 0.5f, 1f)

/**
 * Easing of each 1.8s pass of the connecting ring.
 */
private val RingEase = CubicBezierEasing(0.45f, 0f, 0.2f, 1f)

// Bottom space kept clear of the tab bar.
val TabBarClearance = 104.dp

// Draws the brand name in upper case with its first two letters
// in the accent colour.
@Composable
fun Wordmark(brand: String) {
    val c = Veltero.colors
    val up = brand.uppercase()
    Box(Modifier.fillMaxWidth().height(56.dp), contentAlignment = Alignment.Center) {
        // первые две буквы акцентным цветом, остальные — цветом текста
        BasicText(
            buildAnnotatedString {
                withStyle(SpanStyle(color = c.accent)) { append(up.take(2)) }
                withStyle(SpanStyle(color = c.text)) { append(up.drop(2)) }
            },
            modifier = Modifier.padding(start = 5.dp),
            style = T.wordmark,
        )
    }
}

/**
 * Shows the time since connectedAt as fmtTimer text, refreshed on each wall-clock second.
 */
@Composable
private fun Timer(connectedAt: Long, color: Color) {
    // now is in milliseconds; each write from the loop below is what recomposes the timer.
    var now by remember { mutableLongStateOf(nowMillis()) }
    // Keyed on connectedAt, so a new connection restarts the loop, and leaving the composition
    // cancels it. The delay waits for the next whole second: at now 125_400 it waits 600ms and
    // ticks at 126_000.
    LaunchedEffect(connectedAt) {
        // Align ticks to wall-clock second boundaries.
        while (true) { now = nowMillis(); delay(1_000 - now % 1_000) }
    }
    // connectedAt is subtracted from whole seconds, so it is taken as seconds; 0 or below shows 0.
    // Example: now 125_400ms gives 125s, and connectedAt 100 gives 25s.
    val sec = if (connectedAt > 0) (now / 1000) - connectedAt else 0L
    // Tabular figures keep the digits from shifting as the count changes.
    OneLine(
        fmtTimer(sec),
        T.onest(13, lh = 1.25f, ls = 0.4.sp)
            .copy(fontFeatureSettings = "tnum"),
        color = color,
    )
}

// Spinning ring shown while connecting. A single infinite 1.8s float animation
// drives the progress; with reduced motion the progress is held at 0.3.
@Composable
private fun ConnectingRing(color: Color, reduce: Boolean) {
    // The infinite transition exists only in the animated branch, so changing reduce adds or
    // removes it. The still value 0.3 draws a 108 degree arc.
    val p = if (reduce) 0.3f else {
        val t = rememberInfiniteTransition("ring")
        // infiniteRepeatable restarts by default: p climbs from 0 to 1 over 1800ms and jumps back
        // to 0, so the arc grows to a full circle and starts again empty.
        t.animateFloat(
            0f,
            1f,
            infiniteRepeatable(tween(1800, easing = RingEase)),
            label = "p",
        ).value
    }
    // 52dp matches the icon circle in HeroPill, so the arc runs along its edge.
    Canvas(Modifier.size(52.dp)) {
        connectingRingArc(color, p)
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
    // Profile of the bright band in degrees with its alpha at each point: the peak of 1 sits at
    // 40, and it fades to 0 at 16 and at 72.
    val base = floatArrayOf(0f, 16f, 30f, 40f, 50f, 72f, 180f)
    val alpha = floatArrayOf(0f, 0f, 0.55f, 1f, 0.55f, 0f, 0f)
    // 73 stops cover the full turn because the last stop repeats position 1 alongside position 0.
    val stops = 72 // one stop every 5 degrees
    val brush = Brush.sweepGradient(
        colorStops = Array(stops + 1) { i ->
            val pos = i.toFloat() / stops
            // Angle handed to glintAlpha for this stop. With angleDeg 90, stop i=8 (pos 1/9) gives
            // 40 and full alpha; since glintAlpha repeats every 180 degrees, a second band sits
            // half a turn away. The last stop is 360 degrees past the first, which folds to the
            // same value, so the seam matches.
            val deg = (pos * 360f + 90f) - angleDeg
            pos to glintColor.copy(alpha = frameAlpha * glintAlpha(base, alpha, deg))
        },
        center = center,
    )
    // Insetting by half the stroke keeps the stroke inside the canvas; bandOverflowPx pushes the
    // rect outward by that amount on every side.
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

@Composable
private fun UnderPill(m: AppModel) {
    // Выбор контента под пилюлей: подписка, ошибка или живой трафик.
    val c = Veltero.colors
    val t = m.texts
    Column(
        modifier = Modifier.fillMaxWidth().height(76.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        val s = m.state

        // Три похожих состояния, разные по смыслу и от этого разное действие.
        val noSubscription = m.subKnown && !m.hasAccess &&
            m.sub != SubKind.TrialAvailable && (
            s.tunnel == Tunnel.Off ||
                (s.tunnel == Tunnel.Error && s.errorCode == "no_subscription")
        )

        // Order matters: the paywall branch must come first, because the plain no_subscription
        // branch below matches the same Error state too.
        when {
            // Подписки нет, а туннель выключен или упал по причине «нет
            // подписки». Кнопка ведёт в paywall.
            noSubscription -> {
                // При ошибке туннеля текст красный, иначе приглушённый.
                Txt(
                    t.get("home.noSubTitle"),
                    T.onest(14),
                    if (s.tunnel == Tunnel.Error) c.danger else c.muted,
                    align = TextAlign.Center,
                )
                Btn(
                    t.get("home.noSubPay"),
                    BtnKind.Tonal,
                    icon = Ic.card,
                    onClick = { m.openPaywall() },
                )
            }

            // Упало по подписке — кнопку «изменить сервер» не предлагаем.
            s.tunnel == Tunnel.Error && s.errorCode == "no_subscription" ->
                Txt(
                    s.error.ifEmpty { t.get("home.noSubTitle") },
                    T.onest(14),
                    c.danger,
                    align = TextAlign.Center,
                    maxLines = 2,
                )

            // Any other error shows the message from state, or a stock text when it is empty, plus
            // a change-server button that shows busy while m.changingServer is set.
            s.tunnel == Tunnel.Error -> {
                Txt(
                    s.error.ifEmpty { t.get("home.errorSub") },
                    T.onest(14),
                    c.danger,
                    align = TextAlign.Center,
                    maxLines = 2,
                )
                Btn(
                    t.get("home.changeServer"),
                    BtnKind.Tonal,
                    busy = m.changingServer,
                    onClick = { m.changeServer() },
                )
            }

            // Остальное — живой трафик.
            else -> Traffic(s.rx, s.tx)
        }
    }
}

// Draws the traffic row: received and sent byte counts side by side,
// in tabular figures so the digits keep their width.
@Composable
private fun Traffic(rx: Long, tx: Long) {
    val c = Veltero.colors
    val st = T.onest(14, FontWeight.Medium).copy(fontFeatureSettings = "tnum")
    Row(horizontalArrangement = Arrangement.spacedBy(20.dp)) {
        // rx is shown with the down arrow and tx with the up arrow, both formatted by fmtBytes.
        BasicText("↓ " + fmtBytes(rx), style = st.copy(color = c.text)); BasicText("↑ " + fmtBytes(tx), style = st.copy(color = c.text))
    }
}

// Animated dotted world map behind the home screen; a highlight sweeps over it while connecting.
@Composable
private fun WorldMap(tunnel: Tunnel, reduce: Boolean) {
    val c = Veltero.colors
    val painter = painterResource(Res.drawable.world_dots)
    // Map opacity is 0.08 on error, otherwise 0.14 in dark theme or 0.16 in light, faded over
    // 400ms.
    val mapAlpha by animateFloatAsState(
        if (tunnel == Tunnel.Error) 0.08f else if (c.isDark) 0.14f else 0.16f,
        tween(400), label = "map")
    // The scan runs only while connecting with motion allowed; scanVis fades it in and out over
    // 400ms.
    val scanning = tunnel == Tunnel.Connecting && !reduce
    val scanVis by animateFloatAsState(if (scanning) 1f else 0f, tween(400), label = "scanVis")
    val phase = remember { mutableFloatStateOf(0f) }
    // Keyed on scanning: when it turns false the running loop is cancelled and the new effect
    // returns at once, so phase keeps its last value while scanVis fades the band out.
    LaunchedEffect(scanning) {
        if (!scanning) return@LaunchedEffect
        // phase is taken from the wall clock, not frame time, so one sweep lasts 1600ms:
        // nowMillis() % 1600 = 400 gives phase 0.25.
        while (true) withFrameNanos { phase.floatValue = (nowMillis() % 1600) / 1600f }
    }
    val ease = remember { CubicBezierEasing(0.45f, 0f, 0.55f, 1f) }

    // requiredSize keeps the map at 560x277dp inside the 80dp parent, and clip = false lets it
    // spill out. The offscreen layer from worldMapLayer gives ellipseMask's DstIn its own buffer
    // to cut.
    Canvas(Modifier.requiredSize(560.dp, 277.dp).graphicsLayer { worldMapLayer(); clip = false }) {
        val ink = if (c.isDark) Color.White else Color(0xFF1A1814)
        with(painter) { draw(size, alpha = mapAlpha, colorFilter = ColorFilter.tint(ink)) }
        // Mask stops: fully kept at the centre, 0.72 at 40% of the radius, 0.18 at 74%, and gone
        // at the rim of the ellipse.
        ellipseMask(floatArrayOf(0f, 0.4f, 0.74f, 1f), floatArrayOf(1f, 0.72f, 0.18f, 0f))
    }
    // The scan canvas is composed only while scanVis is above 0, so it lingers through the
    // fade-out.
    if (scanVis > 0f) {
        Canvas(Modifier.requiredSize(560.dp, 277.dp)
            .graphicsLayer { alpha = scanVis * (if (c.isDark) 0.85f else 0.9f); blendMode = BlendMode.Plus; clip = false }) {
            val glow = c.accent
            // r is half the width; t is the eased phase, from 0 to 1.
            val r = size.width / 2; val t = ease.transform(phase.floatValue)
            with(painter) { draw(size, colorFilter = ColorFilter.tint(glow)) }
            // Squashes a circle of radius r into an ellipse that fits the canvas, in the same way
            // as ellipseMask.
            withTransform({ scale(1f, size.height / size.width, center) }) {
                // ax runs from 2r at t=0 down to -r at t=1, and idx maps it onto the circle's
                // width: t=0 gives idx 1.5, off the right side; t=0.5 gives 0.75; t=1 gives 0. So
                // the band sweeps from right to left.
                val ax = -r + (3 * r) * (1 - t); val idx = (ax + r) / (2 * r)
                // The band spans 0.16 on each side of idx, clamped to 0..1; idx 0.75 gives stops
                // 0.59, 0.75 and 0.91.
                val s0 = (idx - 0.16f).coerceAtLeast(0f); val s1 = (idx + 0.16f).coerceAtMost(1f)
                // With idx far off the right side, clamping leaves s1 no greater than s0 and
                // nothing is drawn: idx 1.5 gives s0 1.34 and s1 1.
                if (s1 > s0) {
                    val st = floatArrayOf(s0, idx, s1)
                        .zip(floatArrayOf(0f, 1f, 0f)).map { (o, a) -> o to glow.copy(alpha = a) }.toTypedArray()
                    // SrcIn keeps the band's colour only where the accent-tinted map was already
                    // drawn, so inside the circle the glow shows only on map dots under the band;
                    // the layer's Plus blend then adds it to what lies beneath.
                    drawCircle(brush = Brush.horizontalGradient(*st), radius = r, center = center,
                        blendMode = BlendMode.SrcIn)
                }
            }
        }
    }
}

/** Elliptical alpha mask: a radial fade drawn as a circle and squashed to the draw area's aspect ratio. */
private fun DrawScope.ellipseMask(pos: FloatArray, alpha: FloatArray) {
    // sy squashes the vertical axis by height over width; sx stays 1.
    val r = size.width / 2; val sx = 1f; val sy = size.height / size.width
    withTransform({ scale(sx, sy, center) }) {
        // Black is used only for its alpha, because DstIn keeps the destination colour and scales
        // it by the source alpha.
        val st = Array(pos.size) { i -> pos[i] to Color.Black.copy(alpha = alpha[i]) }
        // Drawn at 1.5r: after squashing, the canvas corners lie about 1.41r from the centre, so
        // the whole canvas is covered, and everything past radius r takes the last stop's alpha
        // from the clamped gradient.
        drawCircle(brush = Brush.radialGradient(*st, center = center, radius = r),
            radius = r * 1.5f, center = center, blendMode = BlendMode.DstIn)
    }
}

/**
 * Shows where the tunnel goes: flag and country once connected, otherwise the auto badge with an
 * idle or loading line.
 */
@Composable
private fun ServerPlate(m: AppModel) {
    val c = Veltero.colors; val t = m.texts; val s = m.state
    val shape = RoundedCornerShape(16.dp)
    // searching covers both a fresh connect and a server change.
    val searching = s.tunnel == Tunnel.Connecting || m.changingServer
    // Пока ищем/подключаемся выше уже знакомой страны — возвращаем «автоматически» + скелетон
    val showCountry = s.tunnel == Tunnel.On && !m.changingServer
    Row(
        Modifier.fillMaxWidth().height(64.dp)
            .shadow1(shape).clip(shape).background(c.surface).padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The flag needs both a shown country and a non-empty code; otherwise the badge stands in,
        // pulsing only while searching with motion allowed.
        if (showCountry && s.country.isNotEmpty()) {
            Flag(s.country, 36.dp)
        } else {
            AutoBadge(pulse = searching && !m.platform.reduceMotion())
        }
        Column(Modifier.weight(1f)) {
            OneLine(t.get("home.autoLabel"), T.onest(12), c.muted)
            // While searching, a skeleton replaces the name; it is at most 132dp wide and narrower
            // on small plates.
            if (searching) {
                VSpace(5.dp)
                Skeleton(Modifier.widthIn(max = 132.dp).fillMaxWidth().height(12.dp))
                VSpace(4.dp)
            } else if (showCountry) {
                // Codes missing from Texts.COUNTRIES fall back to the countryUnknown text.
                OneLine(Texts.COUNTRIES[s.country] ?: t.get("home.countryUnknown"), T.onest(16, FontWeight.SemiBold), c.text)
            } else {
                OneLine(t.get("home.autoIdle"), T.onest(16, FontWeight.SemiBold), c.text)
            }
        }
        // The change-server button appears when connected and stays during a server change unless
        // the tunnel has failed, so it can show its busy state.
        if (s.tunnel == Tunnel.On || (m.changingServer && s.tunnel != Tunnel.Error)) {
            SmallBtn(t.get("home.changeServer"), icon = Ic.refresh, busy = m.changingServer) { m.changeServer() }
        }
    }
}

@Composable
private fun AutoBadge(pulse: Boolean) {
    val c = Veltero.colors
    // The infinite transition is only created while pulsing, so an idle badge runs no animation
    // and pulseAlpha stays null.
    val pulseAlpha = if (pulse) {
        val t = rememberInfiniteTransition(label = "ab")
        // Reverse mode: alpha goes from 0.45 to 0.15 in 1100ms and back, a 2.2s cycle.
        val a by t.animateFloat(0.45f, 0.15f, infiniteRepeatable(tween(1100, easing = EaseInOut), RepeatMode.Reverse), label = "a")
        a
    } else null
    Box(Modifier.size(40.dp).clip(RoundedCornerShape(10.dp)).background(c.surface2),
        contentAlignment = Alignment.Center) {
        // Without a pulse the icon uses the muted colour; with one, the accent at the current
        // alpha.
        val overrideColor = if (pulseAlpha != null) c.accent.copy(alpha = pulseAlpha) else null
        Icon(Ic.shield, overrideColor ?: c.muted, 20.dp)
    }
}

// Карточка подписки: заголовок, пояснение и кнопка действия по статусу.
@Composable
private fun SubCard(m: AppModel) {
    val c = Veltero.colors
    val t = m.texts
    val shape = RoundedCornerShape(16.dp)
    Column(
        Modifier
            .fillMaxWidth()
            .shadow1(shape = shape)
            .clip(shape)
            .background(c.surface)
            .padding(20.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Until main is loaded, three skeletons stand in for the title, the lead and the button.
        if (m.main == null) {
            Skeleton(Modifier.width(160.dp).height(14.dp))
            VSpace(10.dp)
            Skeleton(Modifier.width(220.dp).height(12.dp))
            VSpace(18.dp)
            Skeleton(Modifier.fillMaxWidth().height(52.dp), radius = 26.dp)
        } else {
            val days = fmtDays(m.daysLeft)
            // tg records whether a telegram link is configured; it decides the button for Active
            // and Trial.
            val tg = t.link("telegram") != null
            // Every SubKind yields a title and a lead; Active and Trial insert the days left, and
            // TrialAvailable inserts m.trialText into its title.
            val (title, lead) = when (m.sub) {
                SubKind.Active -> t.get("home.thanksTitle") to
                    t.fmt("home.subEndsIn", "days" to days)
                SubKind.Trial -> t.get("home.trialOnTitle") to
                    t.fmt("home.trialEndsIn", "days" to days)
                SubKind.TrialAvailable -> t.fmt("home.trialAvailTitle", "trial" to m.trialText) to
                    t.get("home.trialAvailDesc")
                SubKind.TrialEnded -> t.get("home.trialEndedTitle") to t.get("home.trialEndedDesc")
                SubKind.None -> t.get("home.subNoneTitle") to t.get("home.subNoneDesc")
            }
            OneLine(title, T.onest(16, FontWeight.SemiBold, 1.3f), color = c.text, align = TextAlign.Center)
            VSpace(4.dp)
            Txt(lead, T.onest(14, lh = 1.4f), color = c.muted, align = TextAlign.Center)

            // Какое действие даёт статус.
            data class Cta(val label: String, val icon: ImageVector?, val onClick: () -> Unit)

            // Active and Trial get a telegram button only when a link exists, otherwise no button;
            // TrialAvailable opens the trial dialog by setting m.dialog; TrialEnded and None go to
            // the paywall.
            val cta = when (m.sub) {
                SubKind.Active, SubKind.Trial ->
                    if (tg) Cta(t.get("home.subTelegram"), null, m::openTelegram) else null
                SubKind.TrialAvailable -> Cta(t.get("home.trialAvailBtn"), Ic.gift) { m.dialog = Dialog.Trial }
                SubKind.TrialEnded -> Cta(t.get("home.trialEndedBtn"), Ic.card, m::openPaywall)
                SubKind.None -> Cta(t.get("home.subConnect"), Ic.power, m::openPaywall)
            }
            if (cta != null) {
                VSpace(16.dp)
                Btn(
                    cta.label,
                    kind = BtnKind.Tonal,
                    icon = cta.icon,
                    onClick = cta.onClick,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            // Остаток промо-мест для доступного триала.
            val promo = m.main?.promo
            // The promo count shows only for an offered trial with promo data, formatted as left
            // out of total.
            if (m.sub == SubKind.TrialAvailable && promo != null) {
                VSpace(10.dp)
                Txt(
                    t.fmt("home.promoLeft", "left" to promo.left.toString(), "total" to promo.total.toString()),
                    T.onest(13, FontWeight.Medium, 1.4f),
                    color = c.accentInk,
                    align = TextAlign.Center,
                )
            }
        }
    }
}

// Карточка-уведомление: иконка, заголовок и описание на подложке с оттенком tone.
// Если задан onClick, карточка нажимается и показывает шеврон справа.
@Composable
fun Notice(title: String, desc: String, icon: ImageVector, tone: Color, onClick: (() -> Unit)? = null) {
    val c = Veltero.colors
    val shape = RoundedCornerShape(16.dp)
    // The background is the surface pushed 12% toward tone in dark theme and 8% in light. press
    // with scale 1f makes the card clickable without shrinking it; with no onClick no press
    // handling is attached.
    Row(
        Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(lerp(c.surface, tone, if (c.isDark) 0.12f else 0.08f))
            .let { if (onClick != null) it.press(scale = 1f, onClick = onClick) else it }
            .padding(16.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, tone, 24.dp)
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Txt(title, T.onest(15, FontWeight.SemiBold), c.text)
            Txt(desc, T.onest(13, lh = 1.4f), c.muted)
        }
        if (onClick != null) Icon(Ic.chev, c.muted, 20.dp)
    }
}

// Уведомление об окончании подписки или пробного периода; по нажатию открывает paywall.
@Composable
private fun EndingNotice(m: AppModel, leftSec: Long) {
    val t = m.texts
    // trial selects both the endingTitle wording and the trial or subscription text of the
    // description.
    val trial = m.sub == SubKind.Trial
    Notice(
        endingTitle(t, leftSec, trial),
        t.get(if (trial) "home.endsTrialBtn" else "home.endsSubBtn"),
        Ic.card,
        Veltero.colors.warning,
    ) { m.openPaywall() }
}

// Linear interpolation of alpha over base angles; the glint repeats every 180 degrees
private fun glintAlpha(base: FloatArray, alpha: FloatArray, deg: Float): Float {
    val d = (deg % 180f + 180f) % 180f
    for (i in 1 until base.size) {
        if (d <= base[i]) {
            val k = (d - base[i - 1]) / (base[i] - base[i - 1])
            return alpha[i - 1] + k * (alpha[i] - alpha[i - 1])
        }
    }
    return 0f
}

@Composable
fun UpdateNotice(m: AppModel) {
    val t = m.texts; val c = Veltero.colors; val u = m.update
    // u.latest fills the v placeholder of the title.
    val headline = t.fmt("update.availableTitle", "v" to u.latest)
    // Only a live error, and not while quitting, turns the card to the danger tone with Ic.warn.
    // The card takes no taps while quitting, installing, downloading or once a requested update is
    // ready; on error a tap calls startUpdate, otherwise openUpdate.
    Notice(
        title = headline,
        desc = if (m.updateQuitting || u.state == "installing") {
            // Quitting or installing wins over every other state; platforms where the core
            // installs updates get their own wording.
            t.get(if (m.platform.coreInstallsUpdates) "update.installingDesktop" else "update.installing")
        } else when {
            // Downloading shows the percent; an error wraps the text chosen by updateErrorText.
            u.state == "downloading" -> t.fmt("update.downloading", "p" to u.percent.toString())
            u.state == "error" -> t.fmt(
                "update.errorDesc",
                "e" to updateErrorText(t, u.errorCode, u.error),
            )
            // A requested update that is ready already reads as installing, before the state
            // itself turns to installing.
            m.updateRequested && u.state == "ready" -> t.get("update.installing")
            // Release notes change only the wording here, not the action.
            u.notes.isNotBlank() -> t.get("update.availableNotes")
            else -> t.get("update.availableDesc")
        },
        icon = if (!m.updateQuitting && u.state == "error") Ic.warn else Ic.refresh,
        tone = if (!m.updateQuitting && u.state == "error") c.danger else c.accent,
        onClick = if (m.updateQuitting || u.state == "installing" || u.state == "downloading" ||
            (m.updateRequested && u.state == "ready")) null
        else if (u.state == "error") {
            { m.startUpdate() }
        } else {
            { m.openUpdate() }
        },
    )
}

/**
 * Four known codes map to fixed texts; any other code uses the fallback message, or the generic
 * text when that is empty, so an unlisted code with an empty fallback gives update.errGeneric.
 */
fun updateErrorText(t: Texts, code: String, fallback: String): String = when (code) {
    "no_network" -> t.get("update.errNetwork")
    "bad_file" -> t.get("update.errBadFile")
    "install_failed" -> t.get("update.errInstall")
    "update_not_applied" -> t.get("update.errApply")
    else -> fallback.ifEmpty { t.get("update.errGeneric") }
}

/**
 * The main power control: every colour, text and effect follows the tunnel state, colour changes
 * animate over Motion.base, and a tap calls m.power().
 */
@Composable
private fun HeroPill(m: AppModel) {
    val s = m.state
    val t = m.texts
    val c = Veltero.colors
    val reduce = m.platform.reduceMotion()
    val v = s.tunnel

    val clickScale = remember { Animatable(1f) }
    // stopping means a power action is pending while the tunnel is still On; it fills the pill,
    // shows the ring and disables the press.
    val stopping = m.powerBusy && m.connectPending && v == Tunnel.On

    // filled selects heroBorder for the edge and the larger shadow settings.
    val filled = v == Tunnel.Connecting || stopping
    val shape = RoundedCornerShape(24.dp)

    // Dark hero border: red for Connecting, blue for Connected, amber for Error.
    val heroBorder = if (c.isDark) when (v) {
        Tunnel.Connecting -> Color(0x26FF3F63) // rgba(255,63,99,.15)
        Tunnel.On -> Color(0x4D5CC6FF)         // rgba(92,198,255,.30)
        Tunnel.Error -> Color(0x24E0B35E)      // rgba(224,179,94,.14)
        Tunnel.Off -> c.border
    } else c.border

    // Red glint moving along the border while connecting.
    val glintAlpha = remember { Animatable(0f) }
    // Keyed on theme and tunnel: the glint fades in over Motion.slow only in dark theme while
    // connecting, and fades out on any other combination.
    LaunchedEffect(c.isDark, v) {
        glintAlpha.animateTo(
            if (c.isDark && v == Tunnel.Connecting) 1f else 0f,
            tween(Motion.slow),
        )
    }
    // After leaving Connecting the colour is already blue, so the fade-out that still runs in
    // drawWithContent is drawn in blue with a peak of 0.8.
    val glintColor = if (v == Tunnel.Connecting) Color(0xFFFF3F63) else Color(0xFF8AD5FF)
    val glintPeak = if (v == Tunnel.Connecting) 0.9f else 0.8f

    // Angle sweep for the glint (static when reduce).
    var angle by remember { mutableFloatStateOf(0f) }
    // The infinite transition is created only without reduced motion; with it, angle keeps its
    // last value, which is 0 if it never ran.
    if (!reduce) {
        val inf = rememberInfiniteTransition(label = "angleSpin")
        // One full turn of 2π radians every Motion.stormSweep ms at constant speed, converted to
        // degrees where rotate uses it.
        val a by inf.animateFloat(
            0f, (2 * PI).toFloat(),
            infiniteRepeatable(tween(Motion.stormSweep, easing = LinearEasing)),
            label = "angle",
        )
        angle = a
    }

    // Fill + shadow.
    val bg by animateColorAsState(
        when (v) {
            Tunnel.On -> if (c.isDark) Color(0x2097B7FF) else Color(0xFFECF1FE)
            Tunnel.Error -> if (c.isDark) Color(0x17E0B35E) else Color(0xFFFBF3E2)
            Tunnel.Connecting -> if (c.isDark) Color(0x18FF3F63) else Color(0xFFFFF0F3)
            Tunnel.Off -> if (c.isDark) Color(0xFF13203D) else c.surface
        },
        tween(Motion.base), label = "bg",
    )
    // Edge colour: heroBorder while filled, otherwise the accent in dark theme and the plain
    // border in light.
    val edge by animateColorAsState(
        if (filled) heroBorder else if (c.isDark) c.accent else c.border,
        tween(Motion.base), label = "edge",
    )
    val shadow by animateColorAsState(
        when (v) {
            Tunnel.On -> if (c.isDark) Color(0x525CC6FF) else Color(0x4D4E7DFF) // .32 / .3
            Tunnel.Error -> if (c.isDark) Color(0x38E0B35E) else Color(0x40E0B35E) // .22 / .25
            Tunnel.Off -> if (c.isDark) Color(0x66000000) else Color(0x190F172A) // .4 / .1
            Tunnel.Connecting -> if (c.isDark) Color(0x4D000000) else Color(0x1F0F172A)
        },
        tween(Motion.base), label = "shadow",
    )

    // Title, icon and circle colors per state.
    val ink by animateColorAsState(
        when (v) {
            Tunnel.On -> if (c.isDark) Color(0xFFCFE0FF) else Color(0xFF3B5BDB)
            Tunnel.Error -> if (c.isDark) Color(0xFFF0C98A) else Color(0xFF7C4F00)
            Tunnel.Connecting -> if (c.isDark) Color(0xFFFFA8BD) else Color(0xFFD6336C)
            Tunnel.Off -> c.text
        },
        tween(Motion.base), label = "ink",
    )
    val iconInk by animateColorAsState(
        when (v) {
            Tunnel.On -> if (c.isDark) Color(0xFF8FA5E0) else Color(0xFF3B5BDB)
            Tunnel.Error -> if (c.isDark) Color(0xFF6B4A10) else Color(0xFF7C4F00)
            Tunnel.Connecting -> if (c.isDark) Color(0xFFE87DA0) else Color(0xFFD6336C)
            Tunnel.Off -> c.text
        },
        tween(Motion.base), label = "iconInk",
    )
    val circle by animateColorAsState(
        when (v) {
            Tunnel.On -> if (c.isDark) Color(0x297FAAFF) else Color.White
            Tunnel.Error -> if (c.isDark) Color(0x2EF5C470) else Color.White
            Tunnel.Connecting -> Color.Transparent
            Tunnel.Off -> if (c.isDark) Color(0x24FFFFFF) else Color.White
        },
        tween(Motion.base), label = "circle",
    )
    // Subtitle color.
    val subInk by animateColorAsState(
        when (v) {
            Tunnel.On -> if (c.isDark) Color(0xFF8FA5E0) else Color(0xFF3C55A6)
            Tunnel.Error -> if (c.isDark) Color(0xFFF0C98A) else Color(0xFF7C4F00)
            Tunnel.Connecting -> if (c.isDark) Color(0xFFFFA8BD) else Color(0xFFD6336C)
            Tunnel.Off -> if (c.isDark) Color(0xFF7A8AA8).copy(alpha = 0.8f) else c.muted
        },
        tween(Motion.base), label = "sub",
    )

    // Error picks a separate title when the code is no_subscription.
    val title = when (v) {
        Tunnel.On -> t.get("home.onTitle")
        Tunnel.Error -> t.get(if (s.errorCode == "no_subscription") "home.noSubTitle" else "home.errorTitle")
        Tunnel.Off -> t.get("home.turnOn")
        Tunnel.Connecting -> if (stopping) t.get("home.disconnectingTitle") else t.get("home.connectingTitle")
    }

    BoxWithConstraints {
        // The pill is at most 296dp wide and shrinks on narrower screens.
        val w = if (maxWidth < 296.dp) maxWidth else 296.dp
        Box(Modifier.width(w).height(80.dp)) {
            // The backing glow is composed only in dark theme while connecting and while the fade
            // is above 0; it lies under the row drawn next.
            if (c.isDark && glintAlpha.value > 0f && v == Tunnel.Connecting) {
                Canvas(
                    Modifier.matchParentSize()
                        .graphicsLayer { alpha = glintAlpha.value }
                        .then(Modifier.graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen })
                ) {
                    // angle is in radians and converted to degrees; the circle's radius is
                    // maxDimension, so the sweep covers the whole box at every angle.
                    rotate(Math.toDegrees(angle.toDouble()).toFloat()) {
                        drawCircle(
                            Brush.sweepGradient(listOf(Color.Transparent, Color(0xFFFF3F63), Color.Transparent)),
                            radius = size.maxDimension,
                        )
                    }
                }
            }
            // Modifier order matters: the shadow is drawn outside the clip, while the fill, border
            // and glint stay inside it. The press is disabled while stopping, and while powerBusy
            // unless a connect is pending or the tunnel is connecting.
            Row(
                Modifier.matchParentSize()
                    .cssShadow(shape, shadow, 28.dp, if (filled) 12.dp else 10.dp, if (filled) (-14).dp else (-16).dp)
                    .clip(shape)
                    .background(bg)
                    .border(1.dp, edge, shape)
                    .press(
                        enabled = !stopping && (!m.powerBusy || m.connectPending || v == Tunnel.Connecting),
                        tint = null,
                        onClick = { m.power() },
                    )
                    .drawWithContent {
                        // Content first, then the glint over it, kept inside the pill by the clip
                        // earlier in the chain.
                        drawContent()
                        // Glint over the pill, scaled by the current glint alpha.
                        val a = glintAlpha.value * glintPeak
                        // a is the fade value times glintPeak: halfway through the fade-in while
                        // connecting, 0.5 * 0.9 = 0.45; at 0 nothing is drawn.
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
                    // The ring overlays the icon circle while connecting or stopping, drawn in the
                    // title colour.
                    if (v == Tunnel.Connecting || stopping) {
                        ConnectingRing(ink, reduce)
                    }
                    // Connecting falls to the else branch and uses Ic.heroOff.
                    val icon = when (v) {
                        Tunnel.On -> Ic.heroOn
                        Tunnel.Error -> Ic.heroError
                        else -> Ic.heroOff
                    }
                    Icon(
                        icon,
                        iconInk,
                        26.dp,
                        Modifier.graphicsLayer {
                            scaleX = clickScale.value
                            scaleY = clickScale.value
                        },
                    )
                }
                Column(
                    Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    OneLine(title, T.exo(19, ls = 0.2.sp, lh = 1.2f), ink)
                    when (v) {
                        // When On, the subtitle is the live timer from connectedAt; Off has no
                        // subtitle.
                        Tunnel.On -> Timer(s.connectedAt, subInk)
                        Tunnel.Error -> OneLine(
                            t.get(if (s.errorCode == "no_subscription") "home.noSubSub" else "home.errorSub"),
                            T.onest(13, lh = 1.25f),
                            subInk,
                        )
                        Tunnel.Off -> {}
                        Tunnel.Connecting -> OneLine(
                            t.get("home.connectingSub"),
                            T.onest(13, lh = 1.25f),
                            subInk,
                        )
                    }
                }
            }
        }
    }
}

// Progress arc of the connecting ring, starting at 12 o'clock and growing clockwise with p.
private fun DrawScope.connectingRingArc(color: Color, p: Float) {
    // 2.5dp stroke, inset by half on every side so the arc stays inside the canvas; p=0.3 sweeps
    // 108 degrees clockwise from 12 o'clock.
    val sw = 2.5.dp.toPx()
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

/**
 * Offscreen compositing lets ellipseMask's DstIn cut only the map drawn on this layer.
 */
private fun GraphicsLayerScope.worldMapLayer() {
    compositingStrategy = CompositingStrategy.Offscreen
}

// Static world map, tinted with the text colour and faded out towards the edges.
private fun DrawScope.worldMapBase(painter: Painter, cs: VelteroColors, mapAlpha: State<Float>) {
    with(painter) { draw(size, alpha = mapAlpha.value, colorFilter = ColorFilter.tint(cs.text)) }
    ellipseMask(floatArrayOf(0f, 0.35f, 0.6f, 0.82f, 1f), floatArrayOf(1f, 1f, 0.6f, 0.2f, 0f))
}

private fun GraphicsLayerScope.worldMapScanLayer(cs: VelteroColors, scanVisible: State<Float>) {
    compositingStrategy = CompositingStrategy.Offscreen
    alpha = scanVisible.value * (if (cs.isDark) 0.6f else 0.75f)
}

// Scan band sweeping across the map; SrcIn keeps the band only where the map is drawn.
private fun DrawScope.worldMapScan(painter: Painter, ease: CubicBezierEasing, cs: VelteroColors, phase: MutableFloatState) {
    with(painter) { draw(size, colorFilter = ColorFilter.tint(cs.text)) }
    val bandW = 120.dp.toPx()
    val x = -bandW + ease.transform(phase.floatValue) * (size.width + bandW)
    drawRect(brush = Brush.horizontalGradient(listOf(Color.Transparent, cs.text, Color.Transparent), x, x + bandW), blendMode = BlendMode.SrcIn)
    ellipseMask(floatArrayOf(0f, 0.45f, 0.75f, 1f), floatArrayOf(1f, 1f, 0.5f, 0f))
}

/**
 * Offscreen layer for homeBackdrop, so its DstIn fade masks only the backdrop's own glow and not
 * what lies beneath.
 */
fun GraphicsLayerScope.homeBackdropLayer() {
    compositingStrategy = CompositingStrategy.Offscreen
}

// Accent glow at the bottom, then a vertical DstIn fade that hides it below the top inset.
fun DrawScope.homeBackdrop(topInset: Dp, cs: VelteroColors) {
    // rx is 75% of the width and ry 20% of the height; scaling y by ry/rx around the bottom centre
    // turns the circle into an ellipse whose upper half rises from the bottom edge.
    val rx = size.width * 0.75f; val ry = size.height * 0.20f
    val ctr = Offset(size.width / 2, size.height)
    withTransform({ scale(1f, ry / rx, ctr) }) { drawCircle(brush = easedRadial(cs.accent2, 0.24f, ctr, rx), radius = rx, center = ctr) }
    val topPx = topInset.toPx()
    // Fade stops as dp below the top inset paired with the alpha kept: 0 at the inset, 0.40 at
    // 115dp, and fully kept from 235dp down.
    val covDy = listOf(0f to 0f, 30f to 0.05f, 70f to 0.18f, 115f to 0.40f, 165f to 0.68f, 205f to 0.88f, 235f to 1f)
    // Each dp offset becomes pixels through density, is added to the inset, divided by the height
    // and clamped to 0..1: with height 800px, density 2 and a 48px inset, 70dp lands at
    // (48+140)/800 = 0.235. The leading transparent stop at 0 hides everything above the inset.
    val covStops = (listOf(0f to Color.Transparent) + covDy.map { (y, a) -> ((topPx + y * density) / size.height).coerceIn(0f, 1f) to Color.Black.copy(alpha = a) }).toTypedArray()
    // DstIn keeps the glow drawn above only to the degree of each stop's alpha.
    drawRect(brush = Brush.verticalGradient(*covStops), blendMode = BlendMode.DstIn)
}

private fun GraphicsLayerScope.autoBadgeLayer(a: Float) {
    alpha = a
}
