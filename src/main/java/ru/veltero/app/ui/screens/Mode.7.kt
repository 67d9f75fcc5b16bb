package ru.veltero.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.unit.dp

import ru.veltero.app.AppModel
import ru.veltero.app.ui.Ic
import ru.veltero.app.ui.Icon
import ru.veltero.app.ui.IconBtn
import ru.veltero.app.ui.ListRow
import ru.veltero.app.ui.theme.VelteroColors

@Composable
private fun ServicesList(m: AppModel, sites: Boolean) {
    m.state.services.forEachIndexed { i, s ->
        ListRow(
            title = s.name,
            desc = s.desc,
            chevron = false,
            leading = { ServiceLeading(s) },
            showDivider = i > 0,
            trailing = { ServiceTrailing(s, sites, m) },
            onClick = if (sites) remember(m, s) { { m.toggleService(s.id) } } else null,
        )
    }
}

// Keyboard action of the custom-site field: submits the current input.
private fun KeyboardActionScope.submitSite(add: () -> Unit) {
    add()
}

// Caps the custom-site input at 253 characters and clears any shown site error.
private fun onSiteInput(m: AppModel, input: MutableState<String>, value: String) {
    // Longer input is cut rather than rejected, so pasting 300 characters keeps the first 253.
    setSiteInput(input, value.take(253))
    // The error is cleared only when one is shown, so keystrokes don't trigger needless state
    // writes.
    if (m.siteError.isNotEmpty()) m.clearSiteError()
}

@Composable
private fun CustomSitesRows(m: AppModel, c: VelteroColors, enabled: Boolean) {
    m.state.sites.forEachIndexed { i, d ->
        ListRow(
            title = d,
            chevron = false,
            leading = {
                Box(
                    Modifier.size(36.dp).clip(RoundedCornerShape(10.dp)).background(c.surface2),
                    contentAlignment = Alignment.Center,
                ) { Icon(Ic.globe, c.accent, 20.dp) }
            },
            showDivider = i > 0,
            trailing = {
                val onRemove = remember(m, d) { { m.removeSite(d) } }
                IconBtn(Ic.x, c.danger, 40.dp, 20.dp, enabled = enabled, onClick = onRemove)
            },
        )
    }
}

// Draws the content into an offscreen layer at reduced alpha and with partial desaturation.
internal fun Modifier.inactive(): Modifier = this.drawWithContent {
    val paint = Paint().apply {
        alpha = .42f
        // A saturation of 1 keeps full colour and 0 gives greyscale, so 0.6 keeps 60% of the
        // colour.
        colorFilter = ColorFilter.colorMatrix(ColorMatrix().apply { setToSaturation(.6f) })
    }
    drawIntoCanvas { c ->
        c.saveLayer(Rect(Offset.Zero, size), paint)
        drawContent()
        c.restore()
    }
}
