/*
 * Wraps tray removal as a function object for callers expecting one.
 */
package ru.veltero.app

class TrayRemoveAction(private val tray: DesktopTray) : () -> Unit {
    override fun invoke() { tray.remove() }
}
