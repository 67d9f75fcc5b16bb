package ru.veltero.app.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.core.tween
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.veltero.app.AppModel
import ru.veltero.app.Dialog
import ru.veltero.app.Screen
import ru.veltero.app.Tab
import ru.veltero.app.fmtDate
import ru.veltero.app.nowMillis
import ru.veltero.app.ui.screens.AboutScreen
import ru.veltero.app.ui.screens.ChatScreen
import ru.veltero.app.ui.screens.HomeBackdrop
import ru.veltero.app.ui.screens.HomeScreen
import ru.veltero.app.ui.screens.LicensesScreen
import ru.veltero.app.ui.screens.LogsScreen
import ru.veltero.app.ui.screens.ModeScreen
import ru.veltero.app.ui.screens.SettingsScreen
import ru.veltero.app.ui.screens.SubscriptionScreen
import ru.veltero.app.ui.screens.SupportScreen
import ru.veltero.app.ui.screens.TransferScreen
import ru.veltero.app.ui.theme.Veltero

/**
 * With a zero strip the top padding disappears, and the Home backdrop starts at the same height as
 * the other screens.
 */
private val TopStrip = 0.dp

@Composable
private fun Main(m: AppModel, winH: Dp) {
    val c = Veltero.colors
    // An empty stack means a root tab is shown according to m.tab.
    val screen = m.stack.lastOrNull()

    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // Фон Главной рисуется во всю высоту окна, остальные экраны — под
        // полосой TopStrip.
        if (screen == null && m.tab == Tab.Home) HomeBackdrop(TopStrip)
        Box(
            Modifier.fillMaxSize().padding(top = TopStrip),
            contentAlignment = Alignment.TopCenter,
        ) {
            // Содержимое центрируется в колонке шириной до 480 dp.
            Box(Modifier.widthIn(max = 480.dp).fillMaxSize(), contentAlignment = Alignment.TopStart) {
                when (screen) {
                    null -> when (m.tab) {
                        Tab.Home -> HomeScreen(m, winH)
                        Tab.Mode -> ModeScreen(m)
                        Tab.Support -> SupportScreen(m)
                        Tab.Settings -> SettingsScreen(m)
                    }
                    Screen.Licenses -> LicensesScreen(m)
                    Screen.Chat -> ChatScreen(m)
                    Screen.Subscription -> SubscriptionScreen(m)
                    Screen.Transfer -> TransferScreen(m)
                    Screen.About -> AboutScreen(m)
                    Screen.Logs -> LogsScreen(m)
                }
            }
        }

        // The tab bar is drawn only on root tabs, when the screen stack is empty.
        if (screen == null) {
            val tabBarModifier = Modifier.align(Alignment.BottomCenter).widthIn(max = 480.dp)
            TabBar(m, tabBarModifier)
        }

        // --- Bottom sheets ---
        // Последний показанный элемент хранится в состоянии, чтобы при
        // закрытии sheet уезжал с прежним содержимым.
        val lastFaq = remember { mutableStateOf(m.faq) }
        // The value is written during composition. It changes only while a FAQ item is open, so it
        // keeps the last item after the sheet is closed.
        m.faq?.let { lastFaq.value = it }
        val faqOpen = m.faq != null
        GlassSheet(
            open = faqOpen,
            onDismiss = remember(m) { { m.faq = null } },
        ) {
            // Until a FAQ item has been opened at least once, the sheet has no content.
            val f = lastFaq.value ?: return@GlassSheet
            Text(f.q, style = Veltero.typography.h2.copy(lineHeight = (24.6f).sp))
            Spacer(Modifier.height(10.dp))
            // weight(1f, fill = false) lets a long answer scroll inside the sheet without
            // stretching the sheet when the answer is short.
            Scrollable(Modifier.weight(1f, fill = false)) {
                // The line height is 14 × 1.45 = 20.3 sp.
                Text(
                    f.a,
                    style = Veltero.typography.body.copy(lineHeight = (14 * 1.45f).sp),
                    color = c.tx2,
                )
            }
            // A link takes precedence: if an item has both url and screen, only the external-link
            // button is shown.
            if (f.url != null) {
                Spacer(Modifier.height(16.dp))
                GradientButton(f.btn, Ic.external, onClick = { m.openNet(f.url, f.urlLabel) })
            } else if (f.screen != null) {
                Spacer(Modifier.height(16.dp))
                // The target is opened first and then the sheet is closed, so the transition
                // happens without an empty sheet.
                GradientButton(
                    if (f.lang == "fa") "مشاهده" else "Посмотреть",
                    Ic.arrowRight,
                    onClick = { m.openFaqTarget(f); m.faq = null },
                )
            }
        }

        // --- Paywall ---
        val paywallOpen = m.paywall != null
        // The dismiss handler does nothing, so tapping the scrim never closes the paywall. It
        // closes only when m.paywall becomes null.
        Scrim(paywallOpen, c.overlay, onDismiss = remember { {} })

        // This keeps the last non-null paywall so the sheet slides out with its previous content
        // after m.paywall is cleared.
        val lastPw = remember { mutableStateOf(m.paywall) }
        m.paywall?.let { lastPw.value = it }
        // Both offset lambdas return the full height, so the sheet enters from below the bottom
        // edge and leaves the same way.
        AnimatedVisibility(
            visible = paywallOpen,
            modifier = Modifier.padding(top = TopStrip),
            enter = slideInVertically(
                initialOffsetY = remember { { h -> h } },
                animationSpec = tween(300),
            ) + fadeIn(tween(150)),
            exit = slideOutVertically(
                targetOffsetY = remember { { h -> h } },
                animationSpec = tween(250),
            ),
        ) {
            // If no paywall has ever been shown there is nothing to draw, so the animated block
            // stays empty.
            val pw = lastPw.value ?: return@AnimatedVisibility
            Column(
                Modifier.fillMaxSize(),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Spacer(Modifier.weight(1f))
                // If the plans or restrictions are missing, guard is treated as off and the retry
                // button is shown.
                val guard = m.plans?.restrictions?.guard ?: false
                Column(
                    Modifier
                        .widthIn(max = 656.dp)
                        .fillMaxWidth()
                        .glassSheet(sheetTop = true)
                        .padding(top = 28.dp, start = 24.dp, end = 24.dp, bottom = 36.dp)
                        .widthIn(min = 0.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    AppMark(m, 72.dp)
                    if (pw.macro) {
                        Spacer(Modifier.height(16.dp))
                        Labeled(if (m.lang == "fa") "ماکرو فعال است" else "Включен предпросмотр макросов")
                    }
                    Spacer(Modifier.height(20.dp))
                    Text(
                        remember(m, lastPw.value) { (lastPw.value ?: return@remember "").title },
                        style = Veltero.typography.h2,
                        textAlign = TextAlign.Center,
                    )
                    Spacer(Modifier.height(8.dp))
                    Text(
                        remember(m, lastPw.value) { (lastPw.value ?: return@remember "").text },
                        style = Veltero.typography.body,
                        color = c.tx3,
                        textAlign = TextAlign.Center,
                    )
                    m.activationError?.let { err ->
                        Spacer(Modifier.height(6.dp))
                        Text(
                            err,
                            textAlign = TextAlign.Center,
                            style = Veltero.typography.body.copy(color = c.red),
                        )
                    }
                    Spacer(Modifier.height(16.dp))
                    GradientButton(m.texts.get("paywall.cta"), Ic.diamond, arrow = true,
                        onClick = { m.openSettings() })
                    // In guard mode there is no manual license check, and only the settings button
                    // remains.
                    if (!guard) {
                        Spacer(Modifier.height(8.dp))
                        GhostButton(m.texts.get("paywall.retry"), Ic.refresh) { m.checkLicenseNow() }
                    }
                    Spacer(Modifier.height(20.dp))
                    // Parameters are saved before the quit request so they are not lost on exit.
                    Box(
                        Modifier.size(24.dp).clickable(enabled = true, onClick = {
                            m.saveParams(); m.requestQuit()
                        }),
                        contentAlignment = Alignment.Center,
                    ) { Icon32(Ic.power, 18.dp, c.tx3) }
                }
            }
        }

        // --- Offer-trial confirm ---
        val trialOpen = m.dialog == Dialog.Trial
        // The trial end date is computed in seconds: now / 1000 plus trialDays × 86400. Without a
        // main config it falls back to 3 days, so it adds 259200 seconds to the current time.
        VelteroDialog(
            open = trialOpen,
            onDismiss = remember(m) { { m.dialog = null } },
            icon = Ic.gift,
            title = m.texts.get("dialogs.trialTitle"),
            text = m.texts.fmt("dialogs.trialText", "date" to fmtDate((nowMillis() / 1000) + (m.main?.trialDays ?: 3) * 86400L), "trial" to m.trialText),
            okText = m.texts.get("dialogs.trialOk"),
            cancelText = m.texts.get("dialogs.cancel"),
            onOk = remember(m) { { m.confirmTrial() } },
        )

        // --- Update dialog ---
        val updateOpen = m.dialog == Dialog.Update
        VelteroDialog(
            open = updateOpen,
            onDismiss = remember(m) { { m.dialog = null } },
            icon = Ic.refresh,
            title = m.texts.fmt("update.dialogTitle", "v" to m.update.latest),
            text = m.update.notes.ifBlank {
                // If the update notes are blank, the text is chosen by whether the core installs
                // updates itself.
                m.texts.get(if (m.platform.coreInstallsUpdates) "update.dialogText" else "update.dialogTextAndroid")
            },
            okText = m.texts.get("update.update"),
            cancelText = m.texts.get("update.later"),
            onOk = remember(m) { { m.startUpdate() } },
        )

        // --- Разрешение на установку ---
        InstallPermissionDialog(m)

        // --- Quit confirm ---
        VelteroDialog(
            open = m.dialog == Dialog.Quit,
            onDismiss = remember(m) { { m.dialog = null } },
            icon = Ic.power,
            title = m.texts.get("quit.title"),
            text = m.texts.get("quit.text"),
            okText = m.texts.get("quit.ok"),
            cancelText = m.texts.get("dialogs.cancel"),
            onOk = remember(m) { { m.confirmQuit() } },
        )

        // The raised 96 dp offset applies only when the tab bar is visible, that is, on a root tab
        // with no paywall.
        val toastOffset = if (screen == null && m.paywall == null) 96.dp else 24.dp
        ToastHost(m.toast, offset = toastOffset, onDismiss = remember(m) { { id -> m.dismissToast(id) } })
    }
}
