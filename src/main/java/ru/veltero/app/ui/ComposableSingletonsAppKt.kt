/*
 * Holds one shared composable lambda whose body emits nothing.
 */
package ru.veltero.app.ui

import androidx.compose.runtime.Composable

internal object ComposableSingletonsAppKt {

    /**
     * Created once with the object, so every reader gets the same instance.
     */
    val lambda: @Composable () -> Unit = @Composable {
    }
}
