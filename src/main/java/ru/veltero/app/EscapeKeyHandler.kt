/*
 * Key handler that turns an Escape press into a back step on the shared model.
 */
package ru.veltero.app

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

object EscapeKeyHandler : (KeyEvent) -> Boolean {
    override fun invoke(e: KeyEvent): Boolean {
        if (e.type == KeyEventType.KeyDown && e.key == Key.Escape) {
            modelRef?.back()
            // Returning true consumes the event even when modelRef is null; key-up events and
            // other keys pass on.
            return true
        }
        return false
    }
}
