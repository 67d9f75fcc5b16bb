/*
 * Holds one shared lazy-list item that ChatScreen puts first, so chat messages start at list index
 * 2, after the greeting.
 */
package ru.veltero.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import ru.veltero.app.ui.VSpace

internal object ChatTopSpacer {

    val item: @Composable LazyItemScope.() -> Unit = @Composable {
        // Zero-height spacer: a lazy-list item that adds no visible space.
        VSpace(0.dp)
    }
}
