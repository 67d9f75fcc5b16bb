/*
 * Picks one full-window screen from the model's link and update state and draws the optional top
 * strip over it. Service-down wins first, then the first connection, then a mandatory update,
 * otherwise the main screen. The required-update screen derives its button label and busy state
 * from the update's state string and the model's quitting and requested flags. Its dialogs and
 * toast host come after the content in one Box, so they draw on top of it.
 */
package ru.veltero.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import ru.veltero.app.AppModel
import ru.veltero.app.CoreLink
import ru.veltero.app.Dialog
import ru.veltero.app.ui.screens.Wordmark
import ru.veltero.app.ui.screens.updateErrorText
import ru.veltero.app.ui.theme.ProvideFonts
import ru.veltero.app.ui.theme.Veltero
import ru.veltero.app.ui.theme.T

/** The screen for the core link: service down, connecting, mandatory update or the app itself. */
@Composable
fun VelteroAppContent(m: AppModel, topStrip: (@Composable () -> Unit)?) {
    ProvideFonts {
        val c = Veltero.colors
        BoxWithConstraints(Modifier.fillMaxSize().background(c.bg)) {
            // The window height is read from the constraints and passed to Main.
            val winH = maxHeight
            val link = m.link
            when {
                link is CoreLink.Down -> ServiceDown(m, link.reason)
                // Connecting shows only while m.state.seq is 0; after that, a Connecting link
                // falls through to the update check or Main, so the current screen stays during a
                // reconnect.
                link == CoreLink.Connecting && m.state.seq == 0L -> Connecting(m)
                // A mandatory update replaces Main but never the Down or first-connect screens,
                // because those branches are checked first.
                m.update.mandatory -> UpdateRequired(m)
                else -> Main(m, winH)
            }
            // Invoked after the chosen screen so it draws above it; a null strip is skipped.
            topStrip?.invoke()
        }
    }
}

// Screen for a required update, with the install-permission dialog, quit dialog and toast host on top.
@Composable
private fun UpdateRequired(m: AppModel) {
    val c = Veltero.colors
    val t = m.texts
    val u = m.update
    Box(Modifier.fillMaxSize()) {
        Column(
            Modifier.fillMaxSize().padding(top = TopStrip).padding(horizontal = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Wordmark(t.get("brand"))
            // The weighted box fills the height between the wordmark and the bottom spacer, which
            // centres the card vertically.
            Box(Modifier.weight(1f), contentAlignment = Alignment.Center) {
                Column(
                    Modifier.widthIn(max = 360.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Box(
                        Modifier.size(88.dp).clip(RoundedCornerShape(28.dp)).background(c.accentSoft),
                        contentAlignment = Alignment.Center,
                    ) { Icon(Ic.refresh, c.accentInk, 40.dp) }
                    VSpace(20.dp)
                    Txt(t.get("update.requiredTitle"), style = T.heroTitle, color = c.text,
                        align = TextAlign.Center)
                    VSpace(10.dp)
                    Txt(t.fmt("update.requiredDesc", "v" to u.latest),
                        style = T.onest(14, lh = 1.5f), color = c.muted,
                        align = TextAlign.Center)
                    if (u.notes.isNotBlank()) {
                        VSpace(10.dp)
                        Txt(u.notes, style = T.onest(13, lh = 1.4f), color = c.muted,
                            align = TextAlign.Center)
                    }
                    VSpace(24.dp)
                    // Busy also covers "ready" once the user has asked for the update; "ready"
                    // without a request leaves the button usable so the install can be started.
                    val busy = m.updateQuitting || u.state == "downloading" ||
                        u.state == "installing" || (m.updateRequested && u.state == "ready")
                    // The installing branch is checked before downloading, so quitting overrides
                    // progress; e.g. state "downloading" with percent 42 formats the key with p =
                    // "42".
                    val label = when {
                        m.updateQuitting || u.state == "installing" ||
                            (m.updateRequested && u.state == "ready") -> t.get("update.installing")
                        u.state == "downloading" -> t.fmt("update.downloading", "p" to "${u.percent}")
                        else -> t.get("update.requiredButton")
                    }
                    // Disabled while busy so startUpdate cannot be fired again mid-download or
                    // mid-install.
                    Btn(
                        label, kind = BtnKind.Primary, modifier = Modifier.fillMaxWidth(),
                        enabled = !busy, busy = busy,
                        onClick = { m.startUpdate() },
                    )
                    // The "error" state is not busy, so the button stays enabled for a retry under
                    // the message.
                    if (u.state == "error") {
                        VSpace(12.dp)
                        Txt(updateErrorText(t, u.errorCode, u.error),
                            style = T.onest(13, lh = 1.4f), color = c.danger,
                            align = TextAlign.Center)
                    }
                }
            }
            Box(Modifier.height(48.dp))
        }

        // These layers come after the Column in the Box so they overlay it; the quit dialog is
        // always composed and shown only while m.dialog is Quit.
        InstallPermissionDialog(m)
        VelteroDialog(
            open = m.dialog == Dialog.Quit, icon = Ic.power, title = t.get("quit.title"),
            text = t.get("quit.text"), okText = t.get("quit.ok"), cancelText = t.get("dialogs.cancel"),
            onDismiss = { m.dialog = null },
            onOk = { m.confirmQuit() },
        )
        // Each toast is dismissed through the model by its id.
        ToastHost(m.toast, offset = 24.dp) { id -> m.hideToast(id) }
    }
}
