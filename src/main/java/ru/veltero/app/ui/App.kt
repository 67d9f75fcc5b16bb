package ru.veltero.app.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import ru.veltero.app.AppModel
import ru.veltero.app.ThemePref
import ru.veltero.app.ui.theme.VelteroTheme

val TopStrip: Dp = 36.dp

/**
 * Точка входа. [topStrip] — верхняя полоса над содержимым.
 *
 * Авто-тема отслеживается **через polling** раз в 5с (`systemDark()`).
 */
@Composable
fun VelteroApp(
    m: AppModel,
    topStrip: (@Composable () -> Unit)? = { Box(Modifier.fillMaxWidth().height(TopStrip)) },
) {
    // Read once synchronously so the first frame already uses the current system theme.
    var systemDark by remember { mutableStateOf(m.platform.systemDark()) }

    // Keyed on m.theme: leaving Auto cancels this loop, and returning to Auto restarts it with an
    // immediate read.
    LaunchedEffect(m.theme) {
        if (m.theme == ThemePref.Auto) {
            while (true) {
                // systemDark() runs off the UI thread, so a system theme change appears up to
                // about 5 seconds late.
                systemDark = withContext(Dispatchers.Default) {
                    m.platform.systemDark()
                }
                delay(5_000)
            }
        }
    }

    val dark = when (m.theme) {
        ThemePref.Auto  -> systemDark
        ThemePref.Dark  -> true
        ThemePref.Light -> false
    }

    VelteroTheme(darkTheme = dark) {
        VelteroAppContent(m, topStrip)
    }
}
