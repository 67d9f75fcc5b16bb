package ru.veltero.app.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import ru.veltero.app.AppModel
import ru.veltero.app.SubKind
import ru.veltero.app.fmtDate
import ru.veltero.app.ui.AppBar
import ru.veltero.app.ui.NestedScroll
import ru.veltero.app.ui.theme.Veltero

@Composable
fun SubscriptionScreen(m: AppModel) {
    val c = Veltero.colors
    val t = m.texts
    // Exhaustive over SubKind, so a new kind won't compile until it gets a key here.
    val k = when (m.sub) {
        SubKind.Active -> "active"; SubKind.Trial -> "trial"; SubKind.TrialAvailable -> "trialAvailable"
        SubKind.TrialEnded -> "trialEnded"; SubKind.None -> "none"
    }
    // Expiry date is shown only when the subscription has a positive expiry timestamp
    val date = m.main?.subscription?.takeIf { it.expiresAt > 0L }?.let { fmtDate(it.expiresAt) } ?: ""
    Column(Modifier.fillMaxSize()) {
        AppBar("", onBack = { m.back() })
        NestedScroll {

        }
    }
}

@Composable
fun TransferScreen(m: AppModel) {
    val c = Veltero.colors
    val t = m.texts
    val tr = m.transfer
    // Seeded from tr.from only on first composition, so later changes to tr.from do not overwrite
    // typed input.
    val idInput = remember { mutableStateOf(tr.from) }
    // The entered code is reset whenever the transfer step changes
    val codeInput = remember(tr.step) { mutableStateOf("") }
        Column(Modifier.fillMaxSize()) {
    // Back from step 2 returns to step 1 and clears the stored code; from any other step it leaves
    // the screen.
    AppBar(t["transfer.title"], onBack = {
        if (tr.step == 2) m.transfer = tr.copy(step = 1, code = "") else m.back()
    })
            NestedScroll {

            }
        }
}
