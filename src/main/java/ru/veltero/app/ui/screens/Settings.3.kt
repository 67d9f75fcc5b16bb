package ru.veltero.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.veltero.app.AppModel
import ru.veltero.app.ui.AppBar
import ru.veltero.app.ui.NestedScroll
import ru.veltero.app.ui.theme.Veltero

// Runs the action when Enter or numpad Enter is pressed down.
private fun Modifier.enterKey(action: () -> Unit): Modifier = onPreviewKeyEvent {
    // Only KeyDown runs the action, so a single press doesn't also fire on release; returning true
    // consumes the event so nothing else handles that Enter.
    if (it.type == KeyEventType.KeyDown && (it.key == Key.Enter || it.key == Key.NumPadEnter)) { action(); true } else false
}

/**
 * Shows app name, version, legal text and link buttons; every action goes through m.
 */
@Composable
fun AboutScreen(m: AppModel) {
    val c = Veltero.colors; val t = m.texts
    Column(Modifier.fillMaxSize()) {
        // remember(m) keeps the same lambda across recompositions while m is unchanged, so AppBar
        // isn't handed a new callback each time.
        AppBar(t["about.title"], onBack = remember(m) { {
            m.back() } })
        NestedScroll {
            Column(Modifier.padding(horizontal = 24.dp), horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Spacer(Modifier.height(16.dp))
                Text("Example App", color = c.text, fontSize = 17.sp)
                // The {path} placeholder is replaced with version and build joined by a hyphen,
                // e.g. version "1.2" and build 34 give "1.2-34".
                Text(t["update.save"].replace("{path}", "${m.version}-${m.build}"), color = c.textVariant, fontSize = 13.sp)
                Spacer(Modifier.height(16.dp))
                Text(t["app.copyright"], color = c.textMuted, fontSize = 12.sp)
                Text(t["app.rights"], color = c.textMuted, fontSize = 12.sp)
                Spacer(Modifier.height(12.dp))
                Button(onClick = remember(m) {
                    {
                        m.openAbout(
                            "https://app.example/downloads",
                            "Описание",
                        )
                    }
                }, colors = SettingsButtonColors()) { Text(t["update.detail"]) }
                Text(t["app.desc"], color = c.textVariant, fontSize = 13.sp)
                Spacer(Modifier.height(8.dp))
                Button(onClick = remember(m) {
                    {
                        m.openAbout(
                            "https://repo.example/project",
                            "ExampleApp",
                        )
                    }
                }, colors = SettingsButtonColors()) { Text(t["about.github"]) }
                OutlinedButton(onClick = remember(m) {
                    {
                        m.openChangelog()
                    }
                }, colors = SettingsButtonColors(alt = true)) { Text(t["about.changelog"]) }
                OutlinedButton(onClick = remember(m) {
                    {
                        // The licenses screen is requested through m.send with an empty JSON
                        // object as payload, not by a direct call like the other buttons.
                        m.send("openLicenses", "{}")
                    }
                }, colors = SettingsButtonColors(alt = true)) { Text(t["about.licenses"]) }
            }
        }
    }
}
/**
 * Back returns via m.back(), like AboutScreen.
 */
@Composable
fun LicensesScreen(m: AppModel) {
    val c = Veltero.colors
    Column(Modifier.fillMaxSize()) {
        AppBar(m.texts["about.licenses"], onBack = remember(m) { {
            m.back() } })
        NestedScroll {
            Text("Коды и func в настройках",
                Modifier.padding(horizontal = 24.dp, vertical = 12.dp),
                color = Veltero.colors.text, fontSize = 13.sp)
        }
    }
}
