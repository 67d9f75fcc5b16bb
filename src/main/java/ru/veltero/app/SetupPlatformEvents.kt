/*
 * Routes outside requests to the window. A second launch through SingleInstance shows the window.
 * On macOS, the system quit command and dock reopen are also handled, each moved onto the Swing
 * thread.
 */
package ru.veltero.app

import androidx.compose.runtime.MutableState
import androidx.compose.ui.window.WindowState
import java.awt.Desktop
import java.awt.Window
import java.awt.desktop.AppReopenedListener
import javax.swing.SwingUtilities

fun setupPlatformEvents(
    platform: DesktopPlatform,
    state: WindowState,
    model: AppModel,
    visible: MutableState<Boolean>,
    awtWindow: MutableState<Window?>,
) {
    SingleInstance.onShow = { showWindow(state, visible, awtWindow) }
    // runCatching drops any failure from the Desktop API, leaving only the SingleInstance hook.
    if (platform.isMac) runCatching {
        val desktop = Desktop.getDesktop()
        // The system quit is cancelled so that quitApp decides how the app closes.
        desktop.setQuitHandler { _, response ->
            response.cancelQuit()
            SwingUtilities.invokeLater { quitApp(model, state, visible, awtWindow) }
        }
        desktop.addAppEventListener(AppReopenedListener {
            SwingUtilities.invokeLater { showWindow(state, visible, awtWindow) }
        })
    }
}
