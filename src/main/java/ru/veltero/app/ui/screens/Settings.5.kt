package ru.veltero.app.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.veltero.app.AppModel
import ru.veltero.app.NavTab
import ru.veltero.app.Screen
import ru.veltero.app.SubKind
import ru.veltero.app.Texts
import ru.veltero.app.core.CoreState
import ru.veltero.app.fmtDate
import ru.veltero.app.ui.Group
import ru.veltero.app.ui.GroupHeader
import ru.veltero.app.ui.Ic
import ru.veltero.app.ui.ListRow
import ru.veltero.app.ui.Page
import ru.veltero.app.ui.theme.Ink4

@Composable fun SettingsScreen(m: AppModel, t: Texts, s: CoreState) {
    var muteOpen by remember { mutableStateOf(false) }; var payAck by remember { mutableStateOf(false) }
    // Keyed on Unit, so the cached version and main profile are requested once each time this
    // screen enters composition, not on every recomposition.
    LaunchedEffect(Unit) { m.cachedVersion(); m.loadMainMe() }

    val unified = m.velteroActive
    Page(
        title = t.get("settings.title"),
        kicker = NavTab.Settings.kicker,
        onBack = { m.goBackTab() },
        actionIcon = Ic.info,
        actionDesc = t.get("settings.about"),
        onAction = { m.stack.add(Screen.About) },
    ) {
        GroupHeader(t.get("settings.device"))
        Group {
            ListRow(t.get("settings.transfer"), Ic.swap, t.get("settings.transferDesc"), onClick = { m.openTransfer() })
            val sub = m.sub
            // Expiry date is shown only when the subscription carries a positive timestamp.
            val date = m.main?.subscription?.expiresAt?.takeIf { it > 0L }?.let { fmtDate(it) } ?: ""
            // For Active and Trial, a missing or non-positive expiry leaves date empty, so the
            // formatted text gets an empty date.
            val subDesc = when (sub) {
                SubKind.Active -> t.fmt("settings.sub.active", "date" to date)
                SubKind.Trial -> t.fmt("settings.sub.trial", "date" to date)
                SubKind.TrialAvailable -> t.fmt("settings.sub.trialAvailable", "trial" to m.trialText)
                SubKind.TrialEnded -> t.get("settings.sub.trialEnded")
                SubKind.None -> t.get("settings.sub.none")
            }
            ListRow(
                label = t.get("settings.subscription"), icon = Ic.card,
                desc = if (m.main == null) "…" else subDesc,
                unread = m.main != null && !m.hasAccess,
                border = true,
                onClick = { m.stack.add(Screen.Subscription) },
            )
            // With no short id, a dash is shown and value2 is false; the click still calls copyId.
            ListRow(t.get("settings.copyId"), Ic.copy, value = s.shortId.ifEmpty { "—" }, chevron = false,
                value2 = s.shortId.isNotEmpty(), border = true, onClick = { m.copyId() })
        }
        GroupHeader(t.get("settings.app"))
        Group {
            // run keeps first local to this group.
            run {
                // Every row after the first visible one gets a top border.
                var first = true
                if (m.update.available) {
                    ListRow(t.fmt("update.settingsRow", "v" to m.update.latest), Ic.refresh,
                        t.get("update.settingsRowDesc"), unread = true,
                        onClick = { m.openUpdate() }); first = false
                }
                // The Telegram row appears only when the texts define a telegram link.
                if (t.link("telegram") != null) {
                    ListRow(t.get("settings.telegram"), Ic.telegram, t.get("settings.telegramDesc"),
                        border = !first, onClick = { m.openTelegram() }); first = false
                }
                // About has a top border only when the update or Telegram row was drawn above it.
                ListRow(t.get("settings.about"), Ic.info, border = !first, onClick = { m.stack.add(Screen.About) })
                ListRow(t.get("settings.version"), Ic.doc, value = "1.1.29", chevron = false, border = true)
            }
        }
        Group { ListRow(t.get("settings.logs"), Ic.logs, t.get("settings.logsDesc"), onClick = { m.openLogs() }) }
        Spacer(Modifier.height(16.dp))
        Text(t.fmt("settings.version", "v" to VERSION), color = Ink4, fontSize = 12.sp,
            modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Center)
        Spacer(Modifier.height(24.dp))
    }

}
