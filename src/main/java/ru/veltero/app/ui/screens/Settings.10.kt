package ru.veltero.app.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import ru.veltero.app.AppModel
import ru.veltero.app.Screen
import ru.veltero.app.ui.Group
import ru.veltero.app.ui.Ic
import ru.veltero.app.ui.ListRow
import ru.veltero.app.ui.Logo
import ru.veltero.app.ui.NestedScroll
import ru.veltero.app.ui.OneLine
import ru.veltero.app.ui.Txt
import ru.veltero.app.ui.VSpace
import ru.veltero.app.ui.theme.T

@Composable
fun AboutScreen(m: AppModel) {
    val t = m.texts
    // Back pops the top screen off m.stack; removeLastOrNull leaves an empty stack unchanged
    // instead of throwing.
    ScreenScaffold(title = t.get("settings.about"), onBack = { m.stack.removeLastOrNull() }) { c ->
        NestedScroll {
            // Only the logo, brand title and version are centred by this column; later items sit
            // outside it and set their own width and alignment.
            Column(
                Modifier.fillMaxWidth().padding(top = 24.dp, bottom = 8.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Logo(size = 96.dp, radius = 24.dp)
                VSpace(14.dp)
                OneLine(t["brand"], T.heroTitle, c.text)
                VSpace(4.dp)
                Txt("Версия 1.1.29", T.onest(14), c.muted)
            }
            VSpace(16.dp)
            // Fills the width with 12dp side padding and centred text, because it is outside the
            // centred header column.
            Txt(
                t["about.text"], T.onest(14, lineHeight = 1.55f), c.muted,
                Modifier.fillMaxWidth().padding(horizontal = 12.dp), TextAlign.Center,
            )
            VSpace(16.dp)
            Group {
                // openLink receives a key rather than a URL.
                ListRow(t["about.privacy"], Ic.shield, onClick = { m.openLink("privacy") })
                ListRow(t["about.terms"], Ic.doc, onClick = { m.openLink("terms") }, last = true)
                // Pushing Licenses onto m.stack means its back action returns here.
                ListRow(t["about.licenses"], Ic.info, onClick = { m.stack.add(Screen.Licenses) }, last = true)
            }
            VSpace(24.dp)
            Txt(t["about.copyright"], T.onest(12), c.muted, Modifier.fillMaxWidth(), TextAlign.Center)
        }
    }
}

@Composable
fun LicensesScreen(m: AppModel) {
    val t = m.texts
    ScreenScaffold(title = t.get("settings.licenses"), onBack = { m.stack.removeLastOrNull() }) { c ->
        Group {
            LicRow(t["licenses.nt"], "alexkorin", c)
            LicRow(t["licenses.mh"], "alexkorin", c)
            LicRow("GitHub Student Developer Pack", "alexkorin", c)
            LicRow("Unified Font", "Alex Korin", c, last = true)
        }
    }
}
