package ru.veltero.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ru.veltero.app.core.Payment
import ru.veltero.app.fmtDateYear
import ru.veltero.app.fmtRub
import ru.veltero.app.ui.Ic
import ru.veltero.app.ui.Icon
import ru.veltero.app.ui.ListRow
import ru.veltero.app.ui.OneLine
import ru.veltero.app.ui.theme.VelteroColors
import ru.veltero.app.ui.theme.T

/**
 * Draws one row per payment in list order. An empty list draws nothing.
 */
@Composable
private fun subscriptionPaymentRows(payments: List<Payment>, c: VelteroColors) {
    // Only rows after the first get a divider, so none sits above the list. A non-positive at
    // shows "—" instead of a date, and an empty title drops the subtitle instead of showing
    // "Оплата за" alone.
    payments.forEachIndexed { i, p ->
        ListRow(
            title = if (p.at > 0) fmtDateYear(p.at) else "—",
            subtitle = p.title.takeIf { it.isNotEmpty() }?.let { "Оплата за $it" },
            chevron = false,
            divider = i > 0,
            left = {
                Box(
                    Modifier.size(40.dp).clip(CircleShape).background(c.accentSoft),
                    contentAlignment = Alignment.Center,
                ) { Icon(Ic.card, c.accentInk, 20.dp) }
            },
            right = {
                OneLine(
                    fmtRub(p.amountRub) + " ₽",
                    T.onest(16, FontWeight.Bold),
                    c.text,
                )
            },
        )
    }
}
