/*
 * Stores the AWT window in shared state, which setupPlatformEvents passes on to showWindow and
 * quitApp. Every focus gain calls the model's onForeground.
 */
package ru.veltero.app

import androidx.compose.runtime.MutableState
import androidx.compose.ui.window.FrameWindowScope
import java.awt.Dimension
import java.awt.Window
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent

/** Window reference, focus listener, minimum size and platform chrome after the window opens. */
fun setupWindow(thisWindow: FrameWindowScope, platform: DesktopPlatform, awtWindow: MutableState<Window?>) {
    awtWindow.value = thisWindow.window
    thisWindow.window.addWindowFocusListener(object : WindowAdapter() {
        override fun windowGainedFocus(e: WindowEvent) { modelRef?.onForeground() }
    })

    // The width and height values are truncated to whole pixels, so 360.7 becomes 360.
    thisWindow.window.minimumSize = Dimension(MinSize.width.value.toInt(), MinSize.height.value.toInt())
    if (platform.isMac) {
        // These root-pane client properties make content fill the title-bar area behind a
        // transparent, untitled bar.
        thisWindow.window.rootPane.putClientProperty("apple.awt.fullWindowContent", true)
        thisWindow.window.rootPane.putClientProperty("apple.awt.transparentTitleBar", true)
        thisWindow.window.rootPane.putClientProperty("apple.awt.windowTitleVisible", false)
    }
}
