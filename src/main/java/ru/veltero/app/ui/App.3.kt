package ru.veltero.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import ru.veltero.app.AppModel
import ru.veltero.app.core.CoreUnavailable
import ru.veltero.app.ui.screens.Wordmark
import ru.veltero.app.ui.theme.Veltero
import ru.veltero.app.ui.theme.T

// Screen shown when the service cannot be reached, with its checking state and retry button.
@Composable
@Suppress("FunctionName")
private fun ServiceDown(m: AppModel, reason: CoreUnavailable.Reason) {
    val c = Veltero.colors
    val t = m.texts
    val checking = remember { mutableStateOf(false) }
    // Force a recheck; the checking state is cleared again after a short delay.
    val onRetry: () -> Unit = {
        checking.value = true
        m.retryInit()
    }
    // Keyed on the flag, so each change to true starts a 1500 ms timer that clears it. A tap while
    // already checking leaves the key unchanged and does not restart the timer. The spinner ends
    // on the timer, not when retryInit finishes.
    LaunchedEffect(checking.value) {
        if (checking.value) {
            delay(1500)
            checking.value = false
        }
    }
    Column(
        Modifier
            .fillMaxSize()
            .padding(top = TopStrip)
            .padding(horizontal = 24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Wordmark(t.get("brand"))
        // Takes all height left after the wordmark and bottom spacer, so the message block is
        // centred in that space.
        Box(Modifier.weight(1f), contentAlignment = Alignment.Center) {
            Column(Modifier.widthIn(max = 360.dp), verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally) {
                Box(
                    Modifier
                        .size(88.dp)
                        .clip(RoundedCornerShape(28.dp))
                        .background(c.danger.copy(alpha = 0.1f)),
                    contentAlignment = Alignment.Center,
                ) { Icon(Ic.plug, tint = c.danger, size = 40.dp) }
                VSpace(20.dp)
                Txt(t.get("down.title"), style = T.heroTitle, color = c.text, align = TextAlign.Center)
                VSpace(10.dp)
                // Both missing and rejected tokens get the token message; every other reason gets
                // the generic description.
                val noToken = reason == CoreUnavailable.Reason.NoToken || reason == CoreUnavailable.Reason.Unauthorized
                Txt(if (noToken) t.get("down.noToken") else t.get("down.desc"), style = T.onest(14, lineHeight = 1.5f),
                    color = c.muted, align = TextAlign.Center)
                VSpace(24.dp)
                Btn(if (checking.value) t.get("down.checking") else t.get("down.retry"), kind = BtnKind.Tonal, loading = checking.value, onClick = onRetry)
            }
        }
        // Fixed bottom gap keeps the centred block from sitting against the lower edge.
        Box(Modifier.height(48.dp))
    }
}
