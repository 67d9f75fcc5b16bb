package ru.veltero.app.ui.screens

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ru.veltero.app.core.Plan
import ru.veltero.app.fmtRub
import ru.veltero.app.periodOf
import ru.veltero.app.ui.OneLine
import ru.veltero.app.ui.press
import ru.veltero.app.ui.theme.Veltero
import ru.veltero.app.ui.theme.T

// A selectable plan card that shows the plan title, its monthly price and a badge.
@Composable
private fun PlanCard(
    p: Plan, badge: String, active: Boolean, modifier: Modifier, onClick: () -> Unit,
) {
    val c = Veltero.colors
    val shape = RoundedCornerShape(16.dp)
    val bg by animateColorAsState(if (active) c.accentSoft else c.surface, tween(200), label = "bg")
    // The inactive edge is transparent rather than absent, so the border fades in over the same
    // 200 ms as the fill.
    val edge by animateColorAsState(if (active) c.accent else Color.Transparent, tween(200), label = "edge")
    // Clip comes before background so the fill follows the rounded shape; padding comes last so
    // the tap area covers the whole card.
    Column(
        modifier.heightIn(min = 86.dp).clip(shape).background(bg)
            .border(2.dp, edge, shape).press(scale = 0.98f, onTap = onClick)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(3.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        OneLine(p.title.ifEmpty { periodOf(p.days) }, T.onest(16, FontWeight.SemiBold), c.text)
        OneLine("${fmtRub(perMonth(p))} ₽/мес", T.onest(13), c.muted)
        // A blank badge becomes a single space so the row still takes a line's height and cards
        // with and without a badge stay aligned.
        OneLine(badge.ifEmpty { " " }, T.onest(11, FontWeight.Bold), c.accentInk)
    }
}
