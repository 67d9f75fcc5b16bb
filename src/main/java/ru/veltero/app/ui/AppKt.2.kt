@file:JvmName("AppKt")

package ru.veltero.app.ui

import android.content.ComponentCallbacks
import android.content.res.Configuration
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import ru.veltero.app.AppModel
import ru.veltero.app.CoreLink
import ru.veltero.app.FaqItem
import ru.veltero.app.PaywallState
import ru.veltero.app.Screen
import ru.veltero.app.Tab
import ru.veltero.app.ThemePref
import ru.veltero.app.core.CoreUnavailable
import ru.veltero.app.ui.screens.AboutScreen
import ru.veltero.app.ui.screens.ChatScreen
import ru.veltero.app.ui.screens.FaqSheetContent
import ru.veltero.app.ui.screens.HomeTab
import ru.veltero.app.ui.screens.LicensesScreen
import ru.veltero.app.ui.screens.LogsScreen
import ru.veltero.app.ui.screens.ModeTab
import ru.veltero.app.ui.screens.PaywallSheet
import ru.veltero.app.ui.screens.SettingsTab
import ru.veltero.app.ui.screens.SubscriptionScreen
import ru.veltero.app.ui.screens.SupportTab
import ru.veltero.app.ui.screens.TransferScreen
import ru.veltero.app.ui.theme.Veltero
import ru.veltero.app.ui.theme.VelteroTheme
import ru.veltero.app.ui.theme.ProvideFonts

@Composable
fun VelteroApp(m: AppModel, topStrip: @Composable () -> Unit = {}) {
    // Живое системное значение ночного режима — для темы «Авто».
    var systemDark by remember { mutableStateOf(false) }
    val ctx = LocalContext.current
    // Keyed on ctx, so a new context unregisters the old callback and registers a fresh one.
    DisposableEffect(ctx) {
        // Read the current night mode once here, because the callback fires only on later changes.
        systemDark = (ctx.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
            Configuration.UI_MODE_NIGHT_YES
        val react = object : ComponentCallbacks {
            override fun onConfigurationChanged(newConfig: Configuration) {
                systemDark = (newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
                    Configuration.UI_MODE_NIGHT_YES
            }

            override fun onLowMemory() {}
        }
        ctx.registerComponentCallbacks(react)
        onDispose { ctx.unregisterComponentCallbacks(react) }
    }
    val dark = when (m.settings.theme) {
        ThemePref.Auto -> systemDark
        ThemePref.Dark -> true
        ThemePref.Light -> false
    }
    VelteroTheme(dark = dark) {
        ProvideFonts {
            val c = Veltero.colors
            BoxWithConstraints(Modifier.fillMaxSize().background(c.bg)) {
                // The window height caps how tall the FAQ sheet can grow.
                val winH = maxHeight
                val link = m.link
                // Order sets priority: an unavailable core outranks a mandatory update, and a
                // mandatory update blocks Main.
                when {
                    link is CoreLink.Down -> ServiceDown(m, link.reason)
                    // The spinner appears only before the first state arrives (seq 0). Later
                    // reconnects keep Main on screen instead of blanking it.
                    link == CoreLink.Connecting && m.state.seq == 0L -> Connecting(m)
                    m.update.mandatory -> UpdateRequired(m)
                    else -> Main(m, winH)
                }
                // Drawn last in the box so it stays above every branch.
                topStrip()
            }
        }
    }
}

@Composable
private fun Main(m: AppModel, winH: Dp) {
    // Children stack in call order: the tab underneath, then the pushed screen, then sheets, the
    // dialog and toasts on top.
    Box(Modifier.fillMaxSize()) {
        when (m.tab) {
            Tab.Home -> HomeTab(m)
            Tab.Mode -> ModeTab(m)
            Tab.Support -> SupportTab(m)
            Tab.Settings -> SettingsTab(m)
        }
        when (m.screen) {
            Screen.Chat -> ChatScreen(m)
            Screen.Subscription -> SubscriptionScreen(m)
            Screen.Transfer -> TransferScreen(m)
            Screen.About -> AboutScreen(m)
            Screen.Logs -> LogsScreen(m)
            Screen.Licenses -> LicensesScreen(m)
            null -> Unit
        }

        // Последний открытый вопрос — лист дорисовывает его, пока закрывается.
        var lastFaq by remember { mutableStateOf<FaqItem?>(null) }
        // This assignment runs during composition and keeps the last non-null item, so the sheet
        // still has content while it animates closed.
        m.faq?.let { lastFaq = it }
        GlassSheet(visible = m.faq != null, maxHeight = winH, onDismiss = { m.closeFaq() }) {
            lastFaq?.let { FaqSheetContent(m, it) }
        }

        // Последнее содержимое пейволла — чтобы закрывающая анимация не осталась пустой.
        var lastPw by remember { mutableStateOf<PaywallState?>(null) }
        m.paywall?.let { lastPw = it }
        AnimatedVisibility(
            visible = m.paywall != null,
            enter = slideInVertically(initialOffsetY = { it }),
            exit = slideOutVertically(targetOffsetY = { it }),
        ) {
            lastPw?.let { PaywallSheet(m, it) }
        }

        if (m.needsInstallPermission) InstallPermissionDialog(m)

        ToastHost(m.toasts, onHide = { m.hideToast(it) })
    }
}

@Composable
private fun ServiceDown(m: AppModel, reason: CoreUnavailable.Reason) {
    var checking by remember { mutableStateOf(false) }
    Box(Modifier.fillMaxSize()) {
        Column(Modifier.align(Alignment.Center)) {
            ServiceDownMessage(reason)
            RetryButton(busy = checking) {
                checking = true
                m.retryCore()
            }
        }
    }
}

@Composable
private fun Connecting(m: AppModel) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        CircularProgressIndicator()
    }
}

@Composable
private fun BoxScope.InstallPermissionDialog(m: AppModel) {
    InstallPermissionCard(m, Modifier.align(Alignment.Center))
}

@Composable
private fun UpdateRequired(m: AppModel) {
    Box(Modifier.fillMaxSize()) {
        UpdatePrompt(m, Modifier.align(Alignment.Center))
        // Main is not composed here, so this screen needs its own toast host.
        ToastHost(m.toasts, onHide = { m.hideToast(it) })
    }
}
