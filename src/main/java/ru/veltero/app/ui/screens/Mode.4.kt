package ru.veltero.app.ui.screens

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ru.veltero.app.ui.Ic
import ru.veltero.app.ui.Icon
import ru.veltero.app.ui.OneLine
import ru.veltero.app.ui.Txt
import ru.veltero.app.ui.press
import ru.veltero.app.ui.shadow1
import ru.veltero.app.ui.theme.Veltero
import ru.veltero.app.ui.theme.T

/** Выбираемая карточка режима. Выбранная — акцентный фон и обводка. */
@Composable
private fun ModeCard(
    title: String,
    desc: String,
    active: Boolean,
    badge: String? = null,
    onClick: () -> Unit,
) {
    val c = Veltero.colors
    val shape = RoundedCornerShape(24.dp)
    val bg by animateColorAsState(
        if (active) c.accentSoft else c.surface,
        tween(200),
        label = "bg",
    )
    // When inactive the border stays 2 dp but turns transparent, so selecting a card never changes
    // its size.
    val edge by animateColorAsState(
        if (active) c.accent else Color.Transparent,
        tween(200),
        label = "edge",
    )
    // Modifier order matters: the shadow goes before the clip so it is not cut off, the clip goes
    // before the background so the fill is rounded, and press comes before padding so the whole
    // card reacts to taps.
    Row(
        Modifier
            .fillMaxWidth()
            .shadow1(shape)
            .clip(shape)
            .background(bg)
            .border(2.dp, edge, shape)
            .press(onClick = onClick, pressedScale = 0.99f)
            .padding(horizontal = 16.dp, vertical = 18.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Ring-индикатор.
        Box(Modifier.padding(start = 2.dp, top = 2.dp)) {
            // Both states use a 24 dp box, so the text column does not shift when the card is
            // selected.
            if (active) {
                Box(
                    Modifier
                        .size(24.dp)
                        .clip(CircleShape)
                        .background(c.accentGradient(24f, 24f)),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(Ic.Check, tint = c.onAccent, size = 15.dp)
                }
            } else {
                Box(
                    Modifier
                        .size(24.dp)
                        .border(2.dp, c.muted, CircleShape)
                )
            }
        }
        // The weight takes whatever width the indicator leaves, so long text wraps instead of
        // pushing the card wider.
        Column(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OneLine(title, T.onest(16, FontWeight.SemiBold), c.text)
                // When badge is null, no chip is drawn.
                if (badge != null) {
                    Box(
                        Modifier
                            .clip(RoundedCornerShape(6.dp))
                            .background(c.accentSoft)
                            .padding(horizontal = 8.dp, vertical = 3.dp)
                    ) {
                        OneLine(badge, T.badge, c.accentInk)
                    }
                }
            }
            Txt(desc, T.onest(14, lineHeight = 1.45f), c.muted)
        }
    }
}
