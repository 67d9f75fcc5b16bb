/*
 * Holds the app version string as a compile-time constant.
 */
package ru.veltero.app

object BuildInfo {
    const val VERSION = "1.1.29"
}
