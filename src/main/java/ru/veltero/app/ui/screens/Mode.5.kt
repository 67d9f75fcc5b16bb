package ru.veltero.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ru.veltero.app.ui.Ic
import ru.veltero.app.ui.Icon
import ru.veltero.app.ui.Txt
import ru.veltero.app.ui.press
import ru.veltero.app.ui.theme.Veltero
import ru.veltero.app.ui.theme.T

/**
 * Tappable warning row showing a title and description; the whole row calls onClick.
 */
@Composable
private fun ModeNotice(title: String, desc: String, onClick: () -> Unit) {
    val c = Veltero.colors
    // Clip comes before background and press so the tint follows the rounded corners, and padding
    // comes after press so the padded area is clickable too.
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            // Surface tinted slightly towards the warning colour.
            .background(lerp(c.surface, c.warning, 0.12f))
            .press(scale = 1f, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(Ic.warn, c.warning, 24.dp)
        // Weight takes the leftover width, keeping the chevron at the right edge.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Txt(title, T.onest(14, FontWeight.SemiBold), c.text)
            Txt(desc, T.onest(13, lh = 1.3f), c.muted)
        }
        Icon(Ic.chev, c.text, 24.dp)
    }
}
