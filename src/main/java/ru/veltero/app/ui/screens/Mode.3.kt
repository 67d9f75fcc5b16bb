package ru.veltero.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.toRect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ru.veltero.app.ui.OneLine
import ru.veltero.app.ui.theme.Veltero
import ru.veltero.app.ui.theme.T

/** Квадратик бренда сервиса с глифом. */
@Composable
private fun ServiceAvatar(color: String, glyph: String) {
    // Unparseable colors fall back to the theme surface.
    val bg = parseHex(color) ?: Veltero.colors.surface2
    Box(
        modifier = Modifier
            .size(36.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(bg),
        contentAlignment = Alignment.Center,
    ) {
        OneLine(text = glyph, style = T.onest(13, FontWeight.Bold), color = Color.White)
    }
}

private fun parseHex(s: String): Color? {
    val h = s.removePrefix("#")
    // Only six-digit RRGGBB is accepted, and alpha is forced opaque: "#1A2B3C" gives 0xFF1A2B3C.
    // Three- or eight-digit forms return null.
    if (h.length == 6) return h.toLongOrNull(16)?.let { Color(0xFF000000 or it) }
    return null
}

/** Неактивная строка — приглушённая (альфа, без хардкода цвета). */
private fun Modifier.inactive(): Modifier = this.drawWithContent {
    drawIntoCanvas { canvas ->
        canvas.saveLayer(size.toRect(), Paint().apply { alpha = 0.4f })
        drawContent()
        // Composites the layer; must pair with saveLayer.
        canvas.restore()
    }
}
