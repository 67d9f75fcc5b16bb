package ru.veltero.app.ui.screens

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import ru.veltero.app.AppModel
import ru.veltero.app.ui.Icon
import ru.veltero.app.ui.Spinner
import ru.veltero.app.ui.Txt
import ru.veltero.app.ui.VSpace
import ru.veltero.app.ui.Ic
import ru.veltero.app.ui.theme.T

/// Settings screens: log-out and logs.

// ─── Log out ──────────────────────────────────────────────────────────────────────────────

@Composable
fun LogoutScreen(m: AppModel) {
    val c = LocalVelteroColors.current
    val t = LocalI18n.current.t
    SettingsScreen(t.get("s.logout.title"), m) {
        SettingsRowGroup(first = true) {
            SettingsRow(Ic.settings, t.get("s.logout.title"), dim = true) { }
        }
        VSpace(12.dp)
        Txt(
            t.get("s.logout.body"),
            T.onest(13, c.ink2, lineHeight = 19.sp),
            modifier = Modifier.padding(horizontal = 4.dp),
        )
        Spacer(Modifier.height(180.dp))
        PrimaryButton(t.get("s.logout.title"), onClick = { m.logOut() })
    }
}

// ─── Logs ─────────────────────────────────────────────────────────────────────────────────

@Composable
fun LogsScreen(m: AppModel) {
    val c = LocalVelteroColors.current
    val t = LocalI18n.current.t
    // Coroutines launched from this scope are cancelled when LogsScreen leaves composition.
    val scope = rememberCoroutineScope()
    // null means the read has not finished yet, which is kept distinct from an empty log so a
    // spinner shows instead of the empty state.
    var loaded by remember { mutableStateOf<List<String>?>(null) }
    // Reads the log once, when the screen enters composition, on the IO dispatcher so file access
    // stays off the main thread. Only the last LOGS_VISIBLE_LINES lines are kept for display.
    LaunchedEffect(Unit) { loaded = withContext(Dispatchers.IO) { LocalLog.lines().takeLast(LOGS_VISIBLE_LINES) } }
    SettingsScreen(t.get("s.logs.title"), m) {
        // Copied into a local val because a delegated state property cannot be smart-cast after
        // the null check.
        val lines = loaded
        NestedScroll {
            // null while the log is still being read
            if (lines == null) {
                Box(
                    Modifier.fillMaxWidth().padding(top = 80.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Spinner(c.muted)
                }
            } else if (lines.isEmpty()) {
                Column(
                    Modifier.fillMaxWidth().padding(top = 80.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Icon(Ic.logs, c.muted, 24.dp)
                    VSpace(16.dp)
                    Txt(t.get("logs.empty"), T.onest(14), c.muted)
                }
            } else {
                val shape = RoundedCornerShape(16.dp)
                // Lets the user select and copy log lines.
                SelectionContainer {
                    Column(
                        Modifier
                            .fillMaxWidth()
                            .border(1.dp, c.muted, shape)
                            .padding(16.dp),
                    ) {
                        lines.forEach { line -> Txt(line, T.onest(12), c.muted) }
                    }
                }
            }
        }
        Spacer(Modifier.height(120.dp))
        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.CenterStart) {
            Btn(
                Ic.bell,
                t.get("s.logs.send"),
                style = BtnStyle.PRIMARY,
                modifier = Modifier.heightIn(min = 46.dp).fillMaxWidth(0.7f),
            ) { onLogsSendClick(scope, { LogUpload.upload(appContext, LocalLog.all()) }, { showToast(appContext, it) }) }
        }
    }
}
