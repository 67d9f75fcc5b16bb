/*
 * Implements the platform hooks for the desktop JVM. Links and the clipboard go through AWT, and
 * preferences go to a per-user java.util.prefs node. The dark-theme and reduced-motion flags come
 * from running the system's own settings commands through cmd. The OS is read once from os.name:
 * macOS and Windows get their own queries, and every other system is asked through gsettings.
 * Clipboard, browser and flush failures are caught rather than thrown. quit runs whatever main has
 * assigned to onQuit before the process exits.
 */
package ru.veltero.app

import java.awt.Desktop
import java.awt.Toolkit
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.StringSelection
import java.net.URI
import java.util.prefs.Preferences
import kotlin.system.exitProcess

/** [Platform] for the desktop JVM: AWT for links and the clipboard, java.util.prefs for preferences. */
class DesktopPlatform : Platform {
    /**
     * orEmpty keeps detection working when os.name is absent; then neither isMac nor isWindows
     * holds and the gsettings branches are used.
     */
    private val os = System.getProperty("os.name").orEmpty()
    val isMac = os.lowercase().contains("mac")
    private val isWindows = os.startsWith("Windows")
    private val prefs = Preferences.userRoot().node("ru/veltero/app")

    /** Runs before the process ends (the tray icon's removal). */
    var onQuit: () -> Unit = {}

    /**
     * browse throws when the desktop has no browse action, and URI throws on a malformed string;
     * runCatching turns both into false.
     */
    override fun openUrl(url: String): Boolean = runCatching { Desktop.getDesktop().browse(URI(url)) }.isSuccess

    override fun copy(text: String) {
        runCatching { Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(text), null) }
    }

    /**
     * Null when the clipboard has no string flavor or cannot be opened at the moment; every
     * failure is caught here.
     */
    override fun paste(): String? =
        runCatching { Toolkit.getDefaultToolkit().systemClipboard.getData(DataFlavor.stringFlavor) as String }.getOrNull()

    override fun loadPref(key: String): String? = prefs.get(key, null)

    override fun savePref(key: String, value: String) {
        // flush writes the node to the backing store at once; if it fails, the value set by put is
        // still in the in-memory node for this run.
        prefs.put(key, value); runCatching { prefs.flush() }
    }

    // The output of a system command, "" when it fails.
    private fun cmd(vararg args: String): String = runCatching {
        // Error output goes into the same stream, so a command that runs but fails still returns
        // its message. "" comes only when the process cannot start or be read. Trimming drops the
        // trailing newline, so exact checks like == "Dark" work.
        ProcessBuilder(*args).redirectErrorStream(true).start().inputStream.bufferedReader().use { it.readText() }
    }.getOrDefault("").trim()

    override fun systemDark(): Boolean = when {
        isMac -> cmd("defaults", "read", "-g", "AppleInterfaceStyle") == "Dark"
        // reg prints the DWORD in hex, so a line ending in 0x0 means AppsUseLightTheme is 0, which
        // is read as dark.
        isWindows -> cmd("reg", "query", "HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Themes\\Personalize",
            "/v", "AppsUseLightTheme").endsWith("0x0")
        else -> cmd("gsettings", "get", "org.gnome.desktop.interface", "color-scheme").contains("dark")
    }

    // Read once: screens ask for it while they draw.
    private val reduce by lazy {
        // Windows always gets false here; on other non-mac systems only an exact gsettings answer
        // of false counts.
        if (isMac) cmd("defaults", "read", "com.apple.universalaccess", "reduceMotion") == "1"
        else !isWindows && cmd("gsettings", "get", "org.gnome.desktop.interface", "enable-animations") == "false"
    }

    override fun reduceMotion(): Boolean = reduce

    /**
     * With os.arch aarch64 on a Mac the label is "macOS · aarch64"; elsewhere the raw os.name is
     * used, for example "Linux · amd64".
     */
    override val osLabel: String = "${if (isMac) "macOS" else os} · ${System.getProperty("os.arch")}"

    // The core service downloads and installs new versions; the app only closes.
    override val coreInstallsUpdates = true

    override fun quit() {
        onQuit()
        exitProcess(0)
    }

    override suspend fun notify(title: String, text: String) = DesktopNotify.show(title, text)

    override suspend fun payInApp(url: String, title: String, okUrls: List<String>, failUrls: List<String>): PayResult =
        PayWindow.show(url, title, okUrls, failUrls)
}
