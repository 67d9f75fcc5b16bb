/*
 * Polls for a tray icon. On macOS or Windows it reinstalls every two seconds for up to 180
 * seconds.
 */
package ru.veltero.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

suspend fun waitForTray(
    platform: DesktopPlatform,
    tray: DesktopTray,
    visible: MutableState<Boolean>,
) {
    val osName = System.getProperty("os.name").orEmpty()
    val expected = platform.isMac || osName.startsWith("Windows")
    var waitedSeconds = 0
    while (!tray.shown && expected && waitedSeconds < 180) {
        delay(2_000)
        waitedSeconds += 2
        tray.install()
    }
    // If no tray appeared, the window is shown so the app stays reachable.
    if (!tray.shown) visible.value = true
}
