package ru.veltero.app.ui.screens

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import ru.veltero.app.AppModel
import ru.veltero.app.ui.SectionLabel
import ru.veltero.app.ui.VSpace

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
        Wordmark(t["brand"])
        // Gap under the wordmark scales with the window height, kept within 48..92dp.
        VSpace((windowHeight.value * 0.1f).coerceIn(48f, 92f).dp)
        // World map with the HeroPill drawn over it.
        Box(Modifier.fillMaxWidth().height(80.dp), contentAlignment = Alignment.Center) {
            WorldMap(s.tunnel, m.platform.reduceMotion())
            HeroPill(m)
        }
        VSpace(8.dp)
        UnderPill(m)

        VSpace(18.dp)
        ServerPlate(m)

        // Read once so the null check and EndingNotice see the same value; the spacer sits inside
        // the branch so no gap is left when it is null.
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
        // A missing main or a null transfer code both become empty, so the transfer card is hidden
        // in either case.
        val code = main?.transferCode.orEmpty()
        if (code.isNotEmpty()) {
            SectionLabel(t["home.transferTitle"], gapAbove = 28.dp)
            TransferCodeCard(code, t, onCopy = { m.copyTransferCode() })
        }

        SectionLabel(t["home.subSection"], gapAbove = 28.dp)
        SubCard(m)
        VSpace(TabBarClearance)
    }
}

private val EaseColor = tween<Color>(350)

/**
 * A second control point at y = 1.6 makes the curve pass beyond 1, so the animated value
 * overshoots its target before settling.
 */
private val ClickEase = CubicBezierEasing(0.3f, 1.6f, 0.5f, 1f)

/**
 * Both y control points stay within 0..1, so this easing never overshoots.
 */
private val RingEase = CubicBezierEasing(0.45f, 0f, 0.2f, 1f)

// Bottom space kept clear of the tab bar.
val TabBarClearance = 104.dp
