/*
 * Holds AppBar's default, empty action slot as one shared lambda instance.
 */
package ru.veltero.app.ui

import androidx.compose.runtime.Composable

internal object AppBarDefaults {

    /**
     * Emits no UI; a single shared lambda instance held by the object.
     */
    val actions: @Composable () -> Unit = @Composable {
    }
}
