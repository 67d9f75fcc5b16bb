/*
 * Starts the desktop app. After crash reporting is installed and the single-instance claim
 * succeeds, main builds the platform and the AppModel, publishes the model in modelRef, starts it,
 * and only then opens the Compose application. Inside the application block, the window, the tray
 * and the platform events share three state objects: the window state, the visible flag and a slot
 * for the AWT window that showWindow reads. Closing the window hides it to the tray when the tray
 * is shown and quits otherwise. Every quit path goes through quitApp, so a confirmation can be
 * seen.
 */
package ru.veltero.app

import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowState
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import java.awt.Window
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import ru.veltero.app.ui.VelteroApp

/** The window's smallest size. */
val MinSize = DpSize(360.dp, 600.dp)

/** The running model, for the AWT handlers (focus, Escape); null until main builds it. */
@Volatile var modelRef: AppModel? = null

/** Shows the window (also when hidden to the tray or minimized) and brings it forward. */
fun showWindow(state: WindowState, visible: MutableState<Boolean>, awtWindow: MutableState<Window?>) {
    // visible is set first: a window hidden to the tray is not shown by clearing isMinimized
    // alone.
    visible.value = true
    state.isMinimized = false
    // While the slot is still null, only the Compose state changes; toFront and requestFocus are
    // skipped.
    awtWindow.value?.apply { toFront(); requestFocus() }
}

/** Quits; with the tunnel live the model asks first, so the window comes forward to show its dialog. */
fun quitApp(model: AppModel, state: WindowState, visible: MutableState<Boolean>, awtWindow: MutableState<Window?>) {
    // The window must be visible before requestQuit, so that the model's question has a window to
    // appear in.
    if (model.quitAsks) showWindow(state, visible, awtWindow)
    model.requestQuit()
}

fun main() {
    CrashReporter.install()
    // A second launch returns here, before any platform, model or window is built.
    if (!SingleInstance.claim()) return
    val platform = DesktopPlatform()
    // The Main dispatcher with a SupervisorJob means one failing child coroutine of the model does
    // not cancel its others.
    val model = AppModel(HttpCoreApi(), platform, CoroutineScope(SupervisorJob() + Dispatchers.Main))
    modelRef = model
    startModel(model)
    application {
        val state = rememberWindowState(size = DpSize(420.dp, 780.dp))
        val visible = remember { mutableStateOf(true) }
        val awtWindow = remember { mutableStateOf<Window?>(null) }
        // remember keeps a single tray across recompositions; its callbacks close over the same
        // state objects as the window, so tray and window stay in step.
        val tray = remember {
            DesktopTray(platform.isMac, { showWindow(state, visible, awtWindow) }, { model.power() },
                { quitApp(model, state, visible, awtWindow) })
        }
        LaunchedEffect(Unit) {
            // onQuit is assigned before the tray is installed, so any quit that follows runs the
            // tray action first.
            platform.onQuit = TrayRemoveAction(tray)
            setupPlatformEvents(platform, state, model, visible, awtWindow)
            tray.install()
            waitForTray(platform, tray, visible)
        }
        LaunchedEffect(Unit) { collectTrayText(model, tray) }
        Window(
            onCloseRequest = {
                if (!tray.shown) quitApp(model, state, visible, awtWindow)
                else {
                    // Closed to the tray: the app keeps running; the hint shows once.
                    visible.value = false
                    // The preference is only a marker: any stored value means the hint was already
                    // given. It is saved before the notification, so the hint is not repeated even
                    // if notify fails.
                    if (platform.loadPref("tray.hinted") == null) {
                        platform.savePref("tray.hinted", "1")
                        tray.notify(model.texts.get("tray.hintTitle"),
                            model.texts.get(if (platform.isMac) "tray.hintMac" else "tray.hintWindows"))
                    }
                }
            },
            state = state,
            visible = visible.value,
            title = "Veltero",
            onPreviewKeyEvent = EscapeKeyHandler,
        ) {
            LaunchedEffect(Unit) { setupWindow(this@Window, platform, awtWindow) }
            VelteroApp(model)
        }
    }
}
