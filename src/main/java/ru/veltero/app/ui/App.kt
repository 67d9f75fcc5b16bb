/*
 * Root Compose UI driven entirely by AppModel state. VelteroApp picks dark or light from the
 * model's theme preference, polling the platform's system setting in Auto mode, and wraps
 * VelteroAppContent in VelteroTheme. Main shows the current tab when the screen stack is empty, or
 * the top pushed screen otherwise, then layers the tab bar, FAQ sheet, paywall, dialogs and toasts
 * above it in draw order. ServiceDown and Connecting are full-window states for an unreachable or
 * starting service. Composables only read the model and write back through its setters and
 * methods, such as clearing m.dialog or calling confirmTrial.
 */
package ru.veltero.app.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import ru.veltero.app.AppModel
import ru.veltero.app.Dialog
import ru.veltero.app.Screen
import ru.veltero.app.Tab
import ru.veltero.app.Texts
import ru.veltero.app.ThemePref
import ru.veltero.app.core.CoreUnavailable
import ru.veltero.app.fmtDate
import ru.veltero.app.nowMillis
import ru.veltero.app.ui.screens.AboutScreen
import ru.veltero.app.ui.screens.ChatScreen
import ru.veltero.app.ui.screens.FaqSheetContent
import ru.veltero.app.ui.screens.HomeBackdrop
import ru.veltero.app.ui.screens.HomeScreen
import ru.veltero.app.ui.screens.LicensesScreen
import ru.veltero.app.ui.screens.LogsScreen
import ru.veltero.app.ui.screens.ModeScreen
import ru.veltero.app.ui.screens.PaywallSheet
import ru.veltero.app.ui.screens.SettingsScreen
import ru.veltero.app.ui.screens.SubscriptionScreen
import ru.veltero.app.ui.screens.SupportScreen
import ru.veltero.app.ui.screens.TransferScreen
import ru.veltero.app.ui.screens.Wordmark
import ru.veltero.app.ui.theme.T
import ru.veltero.app.ui.theme.Veltero
import ru.veltero.app.ui.theme.VelteroTheme

/**
 * Height of the band reserved at the top of the window. Screens, the paywall and the service
 * states are padded by it, while the Home backdrop receives it as a parameter instead.
 */
val TopStrip: Dp = 36.dp

/**
 * Точка входа. [topStrip] — верхняя полоса над содержимым.
 *
 * Авто-тема отслеживается **через polling** раз в 5с (`systemDark()`).
 */
@Composable
fun VelteroApp(
    m: AppModel,
    topStrip: (@Composable () -> Unit)? = { Box(Modifier.fillMaxWidth().height(TopStrip)) },
) {
    // Read synchronously on first composition. Later updates come only from the Auto polling loop
    // below, so with Dark or Light this value keeps whatever it last held.
    var systemDark by remember { mutableStateOf(m.platform.systemDark()) }

    // Keyed on the preference, so switching to Auto starts the loop and switching away cancels it.
    // The platform query runs on Dispatchers.Default so a slow check does not block the UI thread,
    // with a 5000 ms pause between reads.
    LaunchedEffect(m.theme) {
        if (m.theme == ThemePref.Auto) {
            while (true) {
                systemDark = withContext(Dispatchers.Default) {
                    m.platform.systemDark()
                }
                delay(5_000)
            }
        }
    }

    // An explicit preference overrides the polled value. For example, with Dark selected the
    // result is true even if systemDark is false.
    val dark = when (m.theme) {
        ThemePref.Auto  -> systemDark
        ThemePref.Dark  -> true
        ThemePref.Light -> false
    }

    VelteroTheme(dark = dark) {
        VelteroAppContent(m, topStrip)
    }
}

/**
 * Children of the outer Box draw in order, so each later sheet, scrim, dialog and toast sits above
 * the content and everything before it. winH is passed to HomeScreen and also caps the FAQ sheet's
 * height.
 */
@Composable
internal fun Main(m: AppModel, winH: Dp) {
    val c = Veltero.colors
    // lastOrNull turns an empty stack into null rather than throwing, and null selects the tab
    // view below.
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
                // Tab screens appear only when nothing is pushed. Otherwise the top Screen
                // replaces them entirely within the same 480 dp column.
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

        // The tab bar is hidden whenever a screen is pushed. It is pinned bottom-centre and capped
        // at the same 480 dp as the content.
        if (screen == null) {
            val tabBarModifier = Modifier.align(Alignment.BottomCenter).widthIn(max = 480.dp)
            TabBar(m, tabBarModifier)
        }

        // --- Bottom sheets ---
        // Последний показанный элемент хранится в состоянии, чтобы при
        // закрытии sheet уезжал с прежним содержимым.
        val lastFaq = remember { mutableStateOf(m.faq) }
        m.faq?.let { lastFaq.value = it }
        val faqOpen = m.faq != null
        GlassSheet(
            open = faqOpen,
            onDismiss = remember(m) { { m.faq = null } },
            maxHeight = winH,
        ) {
            // lastFaq is null only if no FAQ has been shown since this composition began. In that
            // case the sheet body draws nothing.
            val f = lastFaq.value ?: return@GlassSheet
            FaqSheetContent(m, f)
        }

        // --- Paywall ---
        val paywallOpen = m.paywall != null
        // The scrim gets a no-op dismiss, so tapping outside does not close the paywall. It
        // disappears only when m.paywall is set back to null.
        Scrim(paywallOpen, c.overlay, onDismiss = remember { {} })

        // lastPw keeps the last non-null paywall, as with the FAQ sheet, so the slide-out
        // animation still has content to draw after m.paywall is cleared.
        val lastPw = remember { mutableStateOf(m.paywall) }
        m.paywall?.let { lastPw.value = it }
        // Both offset lambdas return the full height h, so the sheet starts and ends exactly one
        // own-height below its place. Entry slides over 300 ms with a 150 ms fade; exit slides
        // over 250 ms with no fade.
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
            val pw = lastPw.value ?: return@AnimatedVisibility
            PaywallSheet(m, pw)
        }

        // --- Offer-trial confirm ---
        val trialOpen = m.dialog == Dialog.Trial
        // The trial end date is computed in seconds as nowMillis / 1000 plus trialDays × 86400.
        // trialDays falls back to 3 when m.main or its value is null, so the default adds 259200
        // seconds.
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
        // Release notes are shown when not blank. Otherwise the generic text depends on
        // coreInstallsUpdates, choosing between the core-installs wording and the Android wording.
        VelteroDialog(
            open = updateOpen,
            onDismiss = remember(m) { { m.dialog = null } },
            icon = Ic.refresh,
            title = m.texts.fmt("update.dialogTitle", "v" to m.update.latest),
            text = m.update.notes.ifBlank {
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

        // The 96 dp offset clears the tab bar and applies only on a tab with no paywall. It checks
        // m.paywall itself, so the toast drops to 24 dp as soon as the paywall is cleared, even
        // while it is still sliding out.
        val toastOffset = if (screen == null && m.paywall == null) 96.dp else 24.dp
        ToastHost(m.toast, offset = toastOffset, onDismiss = remember(m) { { id -> m.hideToast(id) } })
    }
}

// Screen shown when the service cannot be reached, with its checking state and retry button.
@Composable
@Suppress("FunctionName")
internal fun ServiceDown(m: AppModel, reason: CoreUnavailable.Reason) {
    val c = Veltero.colors
    val t = m.texts
    // Remembered without a key, so the flag survives recomposition but resets to false if
    // ServiceDown leaves the composition.
    val checking = remember { mutableStateOf(false) }
    // Force a recheck; the checking state is cleared again after a short delay.
    val onRetry: () -> Unit = {
        checking.value = true
        m.retryCore()
    }
    // Keyed on the flag, so each change to true starts a 1500 ms timer that clears it. A tap while
    // already checking leaves the key unchanged and does not restart the timer. The spinner ends
    // on the timer, not when retryCore finishes.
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
        // The weighted box takes all height between the wordmark and the fixed 48 dp spacer at the
        // bottom, and the card is centred inside it.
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
                // NoToken and Unauthorized share the token message; every other reason gets the
                // generic description.
                val noToken = reason == CoreUnavailable.Reason.NoToken || reason == CoreUnavailable.Reason.Unauthorized
                Txt(if (noToken) t.get("down.noToken") else t.get("down.desc"), style = T.onest(14, lh = 1.5f),
                    color = c.muted, align = TextAlign.Center)
                VSpace(24.dp)
                Btn(if (checking.value) t.get("down.checking") else t.get("down.retry"), kind = BtnKind.Tonal, busy = checking.value, onClick = onRetry)
            }
        }
        Box(Modifier.height(48.dp))
    }
}

/**
 * Uses the same shell as ServiceDown: wordmark on top and a spinner with a label centred in the
 * remaining height. It has no bottom spacer and offers no action.
 */
@Composable
internal fun Connecting(m: AppModel) {
    val c = Veltero.colors
    Column(Modifier.fillMaxSize().padding(top = TopStrip), horizontalAlignment = Alignment.CenterHorizontally) {
        Wordmark(m.texts.get("brand"))
        Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Spinner(c.muted, 24.dp)
                VSpace(14.dp)
                Txt(m.texts.get("down.connecting"), T.onest(14), c.muted)
            }
        }
    }
}

/**
 * Visible only while m.dialog is InstallPermission. Cancel clears m.dialog, and OK calls
 * openInstallPermission. It is a BoxScope extension, so it can be called only inside a Box, as
 * Main does; the remember(m) keys keep both callbacks stable until the model instance changes.
 */
@Composable
internal fun BoxScope.InstallPermissionDialog(m: AppModel) {
    val t: Texts = m.texts
    val open = m.dialog == Dialog.InstallPermission
    val onDismiss: () -> Unit = remember(m) { { m.dialog = null } }
    val onConfirm: () -> Unit = remember(m) {
        { m.openInstallPermission() }
    }
    VelteroDialog(
        open = open,
        onDismiss = onDismiss,
        icon = Ic.shield,
        title = t.get("update.permTitle"),
        text = t.get("update.permText"),
        okText = t.get("update.permOpen"),
        cancelText = t.get("update.later"),
        onOk = onConfirm,
    )
}
