package ru.veltero.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.veltero.app.AppModel
import ru.veltero.app.ui.IconBtn
import ru.veltero.app.ui.Ic
import ru.veltero.app.ui.Spinner
import ru.veltero.app.ui.Txt
import ru.veltero.app.ui.theme.VelteroColors
import ru.veltero.app.ui.theme.T

// Log actions on the Settings screen: a copy button, then either a spinner
// while logs are being sent or a send button. Both buttons are disabled
// when there are no log lines.

@Composable
private fun LogsActionButton(c: VelteroColors, lines: List<String>, m: AppModel) {
    val hasLines = lines.isNotEmpty()
    IconBtn(Ic.copy, c.text, size = 48.dp, enabled = hasLines) { m.copyLogs() }
    // Only the send button is replaced while sending; copy stays shown.
    if (m.logsSending) {
        // The 48.dp box matches the send button's size, so swapping in the spinner while logs are
        // sending leaves the row's layout unchanged.
        Box(Modifier.size(48.dp), contentAlignment = Alignment.Center) {
            Spinner(c.muted, 18.dp)
        }
    } else {
        IconBtn(Ic.send, c.text, size = 48.dp, enabled = hasLines) { m.sendLogs() }
    }
}

// Card that lists the log lines in a monospace font.
@Composable
private fun LogsLinesCard(shape: RoundedCornerShape, c: VelteroColors, lines: List<String>) {
    Column(
        Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(c.surface)
            .padding(14.dp),
    ) {
        // Each line gets its own Txt, so an empty list leaves just the padded card.
        lines.forEach {
            // The 20.sp line height overrides the T.mono(12) style's own.
            Txt(it, T.mono(12).copy(lineHeight = 20.sp), c.muted)
        }
    }
}
