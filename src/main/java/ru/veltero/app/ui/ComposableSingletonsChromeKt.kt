package ru.veltero.app.ui

import androidx.compose.runtime.Composable

internal object ComposableSingletonsChromeKt {

    /**
     * Emits no UI; a single shared lambda instance held by the object.
     */
    val lambda: @Composable () -> Unit = @Composable {
    }
}
