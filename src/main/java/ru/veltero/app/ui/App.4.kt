package ru.veltero.app.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ru.veltero.app.AppModel
import ru.veltero.app.ui.screens.Wordmark
import ru.veltero.app.ui.theme.Veltero
import ru.veltero.app.ui.theme.T

// Top inset applied above the wordmark
private val TopStrip = 0.dp

@Composable
private fun Connecting(m: AppModel) {
    val c = Veltero.colors
    Column(Modifier.fillMaxSize().padding(top = TopStrip), horizontalAlignment = Alignment.CenterHorizontally) {
        Wordmark(m.texts["brand"])
        // Weight 1 gives this box all the height left below the wordmark, so the spinner and label
        // center in that remaining space rather than on the whole screen.
        Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                // The spinner and label share the muted color.
                Spinner(c.muted, 24.dp)
                VSpace(14.dp)
                Txt(m.texts["down.connecting"], T.onest(14), c.muted)
            }
        }
    }
}
