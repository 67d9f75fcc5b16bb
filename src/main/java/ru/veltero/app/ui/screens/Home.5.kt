package ru.veltero.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ru.veltero.app.fmtBytes
import ru.veltero.app.ui.theme.Veltero
import ru.veltero.app.ui.theme.T

// Draws the traffic row: received and sent byte counts side by side,
// in tabular figures so the digits keep their width.
@Composable
private fun Traffic(rx: Long, tx: Long) {
    val c = Veltero.colors
    // Built once and shared by both labels, so their size, weight and figure widths always match.
    val st = T.onest(14, FontWeight.Medium).copy(fontFeatureSettings = "tnum")
    Row(horizontalArrangement = Arrangement.spacedBy(20.dp)) {
        // Received is shown first with the down arrow; each label only adds the text colour.
        BasicText("↓ " + fmtBytes(rx), style = st.copy(color = c.text)); BasicText("↑ " + fmtBytes(tx), style = st.copy(color = c.text))
    }
}
