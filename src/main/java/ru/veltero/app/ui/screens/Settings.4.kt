package ru.veltero.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import ru.veltero.app.AppModel
import ru.veltero.app.ui.AppBar
import ru.veltero.app.ui.NestedScroll
import ru.veltero.app.ui.theme.Veltero

@Composable
fun LogsScreen(m: AppModel) {
    val c = Veltero.colors
    val t = m.texts
    // Read once and passed to both the app bar actions and the body, so both use the same list.
    val lines = m.logs

    Column(
        Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        AppBar(
            title = t.get("logs.title"),
            onBack = { m.back() },
            actions = { logsAppBar(c, lines, m) }
        )
        // The body receives the scroll scope that NestedScroll provides.
        NestedScroll { scope -> logsBody(lines, c, t, scope) }
    }
}
