/*
 * Gives composable code the active VelteroColors from the LocalColors composition local.
 */
package ru.veltero.app.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable

/** Доступ к цветам текущей темы. */
object Veltero {
    val colors: VelteroColors
        /**
         * Must be read during composition; it only reads the nearest provided value.
         */
        @Composable
        @ReadOnlyComposable
        get() = LocalColors.current
}
