/*
 * Shared animation durations, as compile-time constants inlined wherever they are used.
 */
package ru.veltero.app.ui.theme

/** Длительности анимаций, мс. */
object Motion {
    const val base = 350
    const val slow = 700
    const val stormSweep = 2600
}
