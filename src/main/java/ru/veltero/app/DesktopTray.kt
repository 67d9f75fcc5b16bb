package ru.veltero.app

import java.awt.AlphaComposite
import java.awt.Graphics2D
import java.awt.Image
import java.awt.MenuItem
import java.awt.PopupMenu
import java.awt.SystemTray
import java.awt.TrayIcon
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.awt.image.BufferedImage

import javax.imageio.ImageIO
import javax.swing.SwingUtilities

/**
 * System-tray icon for the desktop app. The icon mirrors the live state set via [update]
 * (bright = connected, dimmed = idle). A left click opens the window; the popup menu gives
 * Open / Connect-Disconnect / Quit.
 */
class DesktopTray(
    private val isMac: Boolean,
    private val onOpen: () -> Unit,
    private val onPower: () -> Unit,
    private val onQuit: () -> Unit,
) {
    private val onImage: Image? = loadIcon()
    private val offImage: Image? = onImage?.let(::dimmed)

    // Listeners are bound once here, so a repeated install does not add them again.
    private val openItem = MenuItem().apply { addActionListener { onOpen() } }
    private val powerItem = MenuItem().apply { addActionListener { onPower() } }
    private val quitItem = MenuItem().apply { addActionListener { onQuit() } }

    private var icon: TrayIcon? = null
    private var lastLive: Boolean = false
    private var lastTip: String = "Veltero"

    val supported: Boolean get() = runCatching { SystemTray.isSupported() }.getOrDefault(false)

    val shown: Boolean get() = icon != null

    /** Adds the icon to the system tray. Returns false if it couldn't (unsupported OS, no image, or tray add failed). */
    fun install(): Boolean {
        if (icon != null) return true
        if (!supported || onImage == null) return false

        val menu = PopupMenu().apply {
            add(openItem)
            add(powerItem)
            addSeparator()
            add(quitItem)
        }

        // lastLive and lastTip let state passed to update before install show up on the first
        // install.
        val ti = TrayIcon(if (lastLive) onImage else offImage, lastTip, menu).apply {
            isImageAutoSize = true
            // Off macOS a single left click should open the window, so bind the primary click explicitly.
            if (!isMac) {
                addMouseListener(object : MouseAdapter() {
                    override fun mouseClicked(e: MouseEvent) {
                        if (SwingUtilities.isLeftMouseButton(e) && e.clickCount == 1) onOpen()
                    }
                })
            }
            addActionListener { onOpen() } // double-click
        }
        // On failure icon stays null and install reports false.
        runCatching { SystemTray.getSystemTray().add(ti) }
            .onSuccess { icon = ti }
        return icon != null
    }

    /** Removes the icon from the system tray. */
    fun remove() {
        val ti = icon ?: return
        // Cleared first so shown turns false even if the tray removal throws.
        icon = null
        runCatching { SystemTray.getSystemTray().remove(ti) }
    }

    fun update(live: Boolean, tooltip: String, texts: Texts) {
        openItem.label = texts.get("tray.open")
        powerItem.label = texts.get(if (live) "tray.disconnect" else "tray.connect")
        quitItem.label = texts.get("tray.quit")
        lastLive = live
        lastTip = tooltip
        val ti = icon ?: return
        val img = if (live) onImage else offImage
        // Both images are fixed instances, so an identity check is enough to skip redundant
        // repaints.
        if (ti.image !== img) ti.image = img
        if (ti.toolTip != tooltip) ti.toolTip = tooltip
    }

    /** Surfaces a short native balloon/notification. */
    fun notify(title: String, text: String) {
        icon?.displayMessage(title, text, TrayIcon.MessageType.INFO)
    }

    private fun loadIcon(): Image? = runCatching {
        // A missing resource makes !! throw inside runCatching, giving null, so install returns
        // false.
        Thread.currentThread().contextClassLoader
            .getResourceAsStream("veltero-window.png")!!
            .use { ImageIO.read(it) }
    }.getOrNull()

    /** A desaturated + translucent copy for the "idle / disconnected" state. */
    private fun dimmed(src: Image): Image {
        // getWidth/getHeight return -1 while the size is unknown, and BufferedImage rejects sizes
        // below 1.
        val w = src.getWidth(null).coerceAtLeast(1)
        val h = src.getHeight(null).coerceAtLeast(1)
        val gray = BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB)
        gray.createGraphics().apply { drawImage(src, 0, 0, null); dispose() }
        for (y in 0 until h) for (x in 0 until w) {
            val px = gray.getRGB(x, y)
            val a = (px ushr 24) and 0xFF
            val r = (px shr 16) and 0xFF; val g = (px shr 8) and 0xFF; val b = px and 0xFF
            // Integer luma with weights summing to 1000, so l stays within 0..255; pure red
            // (255,0,0) gives 255*299/1000 = 76.
            val l = (r * 299 + g * 587 + b * 114) / 1000
            gray.setRGB(x, y, (a shl 24) or (l shl 16) or (l shl 8) or l)
        }
        val out = BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB)
        out.createGraphics().apply {
            // The 0.55 factor multiplies each pixel's own alpha, so an opaque pixel (255) ends up
            // about 140 and transparent areas stay transparent.
            composite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.55f)
            drawImage(gray, 0, 0, null); dispose()
        }
        return out
    }
}
