package ru.veltero.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin
import ru.veltero.app.AppModel
import ru.veltero.app.Texts
import ru.veltero.app.ui.Ic
import ru.veltero.app.ui.theme.Ds
import ru.veltero.app.ui.theme.Veltero

/** Блик пилюли: два светящихся штриха по обе стороны от центра под углом angle */
private fun DrawScope.drawGlint(
    angle: Float,
    color: Color,
    peak: Float = 1f,
    stroke: Float = 1.2f,
    grow: Float = 0f,
) {
    // Linear interpolation of alpha over base angles; the glint repeats every 180 degrees
    fun alphaAt(base: FloatArray, alpha: FloatArray, deg: Float): Float {
        // Double modulo keeps d in [0, 180) even for negative input; for example, -30 becomes 150.
        val d = (deg % 180f + 180f) % 180f
        for (i in 1 until base.size) {
            if (d <= base[i]) {
                // k is the fraction of the way between the two neighbouring base angles; base must
                // be ascending and start at or below d.
                val k = (d - base[i - 1]) / (base[i] - base[i - 1])
                return alpha[i - 1] + k * (alpha[i] - alpha[i - 1])
            }
        }
        // Angles past the last base entry get no glint.
        return 0f
    }

    val cx = size.width / 2f
    val cy = size.height / 2f
    val r = min(size.width, size.height) / 2f
    for (half in 0..1) {
        // The second half is rotated by PI, so the two strokes point in opposite directions
        // through the centre.
        val a = angle + if (half == 0) 0f else PI.toFloat()
        val cs = cos(a); val sn = sin(a)
        fun tail(t: Float) = Offset(cx - cs * t, cy - sn * t)
        // The tip stops 0.35 r short of the centre, leaving a gap between the two strokes.
        val tip = tail(0.35f * r)
        // grow shortens the tail; with r = 10, grow 0 gives 15 and grow 0.5 gives 10.
        val longTail = (1.5f - grow) * r
        // While growing, peak is ignored and brightness fades as 1 - grow.
        val coreA = if (grow > 0f) (1f - grow) else peak
        val brush = Brush.linearGradient(
            colorStops = arrayOf(0f to Color.Transparent, 0.25f to color.copy(alpha = 0.12f), 1f to color),
            start = tail(longTail),
            end = tip,
        )
        val coreBrush = Brush.linearGradient(
            colorStops = arrayOf(0f to Color.Transparent, 0.3f to color.copy(alpha = 0.35f), 1f to color),
            start = tail(longTail),
            end = tip,
        )
        // Faint halo first, then the bright core
        drawLine(brush, tail(longTail), tip, strokeWidth = stroke, cap = StrokeCap.Round, alpha = 0.3f * coreA)
        drawLine(coreBrush, tail(longTail), tip, strokeWidth = stroke, cap = StrokeCap.Round, alpha = coreA)
    }
}

@Composable
fun Notice(title: String, desc: String, icon: ImageVector, tone: Color, onClick: (() -> Unit)? = null) {
    val c = Veltero.colors
    // clickable sits after clip, so the ripple follows the rounded shape, and before padding, so
    // the whole card is tappable.
    Column(
        Modifier.fillMaxWidth().shadow(12.dp, Ds.R.r4, spotColor = c.shadow)
            .clip(Ds.R.r4).background(c.bgCard)
            .let { if (onClick != null) it.clickable(onClick = onClick) else it }
            .padding(Ds.S.l2),
        verticalArrangement = Arrangement.spacedBy(9.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(icon, null, tint = tone, modifier = Modifier.size(17.dp))
            Spacer(Modifier.width(Ds.S.l1))
            Text(title, style = Ds.T.action, color = c.fg, modifier = Modifier.weight(1f))
            if (onClick != null)
                Icon(Ic.forward, null, tint = c.fgFaint, modifier = Modifier.size(16.dp))
        }
        Text(desc, style = Ds.T.caption, color = c.fgMuted)
    }
}

@Composable
fun UpdateNotice(m: AppModel) {
    val t = m.texts; val c = Veltero.colors; val u = m.update
    val headline = t.fmt("update.availableTitle", "v" to u.latest)
    // No click while the update is busy; on error a click retries through startUpdate.
    Notice(
        title = headline,
        desc = if (m.updateQuitting || u.state == "installing") {
            t.get(if (m.platform.coreInstallsUpdates) "update.installingDesktop" else "update.installing")
        } else when {
            u.state == "downloading" -> t.fmt("update.downloading", "p" to u.percent.toString())
            u.state == "error" -> t.fmt(
                "update.errorDesc",
                "e" to updateErrorText(t, u.errorCode, u.error),
            )
            // A ready update the user already asked for is shown as installing.
            m.updateRequested && u.state == "ready" -> t.get("update.installing")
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

fun updateErrorText(t: Texts, code: String, fallback: String): String = when (code) {
    "no_network" -> t.get("update.errNetwork")
    "bad_file" -> t.get("update.errBadFile")
    "install_failed" -> t.get("update.errInstall")
    "update_not_applied" -> t.get("update.errApply")
    else -> fallback.ifEmpty { t.get("update.errGeneric") }
}
