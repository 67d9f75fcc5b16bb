package ru.veltero.app

import java.awt.SystemTray
import java.awt.TrayIcon
import java.awt.image.BufferedImage
import javax.imageio.ImageIO
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Native desktop notifications.
 *
 * On macOS the banner is posted through osascript `display notification`;
 * elsewhere a temporary AWT tray icon shows the message.
 */
object DesktopNotify {

    private val isMac = System.getProperty("os.name").lowercase().contains("mac")

    /** Show a native notification. Best-effort; a failure never throws to the caller. */
    suspend fun show(title: String, text: String) {
        if (isMac) {
            withContext(Dispatchers.IO) {
                try {
                    // Both strings are quoted so user text cannot end the AppleScript literal;
                    // a"b\c becomes "a\"b\\c". Backslashes are escaped first so the added ones are
                    // not doubled.
                    val script = "display notification ${quote(text)} with title ${quote(title)}"
                    ProcessBuilder("osascript", "-e", script)
                        .redirectErrorStream(true)
                        .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                        .start().waitFor()
                } catch (_: Throwable) {
                    // osascript failed → silently no banner
                }
            }
            return
        }

        // Other systems: show the message through a temporary AWT tray icon.
        if (!SystemTray.isSupported()) return
        val tray = SystemTray.getSystemTray()
        val img = try {
            Thread.currentThread().contextClassLoader
                ?.getResourceAsStream("veltero-window.png")
                ?.use { ImageIO.read(it) }
        } catch (_: Throwable) { null } ?: BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB)
        val icon = TrayIcon(img, "Veltero").apply { isImageAutoSize = true }
        val added = try { tray.add(icon); true } catch (_: Throwable) { false }
        // If the tray refuses the icon, no message is shown.
        if (!added) return
        icon.displayMessage(title, text, TrayIcon.MessageType.INFO)
        // The caller stays suspended 20 seconds; the icon stays in the tray until this ends, then
        // it is removed, also when the caller is cancelled meanwhile.
        try { delay(20_000) } finally { try { tray.remove(icon) } catch (_: Throwable) {} }
    }

    /** AppleScript string literal (escape backslash + double-quote). */
    private fun quote(s: String): String = "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\""
}
