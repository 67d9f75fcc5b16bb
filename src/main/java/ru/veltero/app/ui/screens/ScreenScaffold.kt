/*
 * Lays out a full-size column with the app bar first, then passes the theme colours to the
 * caller's content.
 */
package ru.veltero.app.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import ru.veltero.app.ui.AppBar
import ru.veltero.app.ui.theme.Veltero
import ru.veltero.app.ui.theme.VelteroColors

/** A pushed screen: the app bar with its title and back action, then the content below it. */
@Composable
fun ScreenScaffold(title: String, onBack: () -> Unit, content: @Composable ColumnScope.(VelteroColors) -> Unit) {
    Column(Modifier.fillMaxSize()) {
        AppBar(title, onBack = onBack)
        // Content runs in the column's scope, so it can use weights below the bar.
        content(Veltero.colors)
    }
}
