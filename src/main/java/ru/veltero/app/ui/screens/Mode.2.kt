package ru.veltero.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import ru.veltero.app.AppModel
import ru.veltero.app.ui.Footnote
import ru.veltero.app.ui.Group
import ru.veltero.app.ui.Ic
import ru.veltero.app.ui.Icon
import ru.veltero.app.ui.SectionLabel
import ru.veltero.app.ui.Txt
import ru.veltero.app.ui.VSpace
import ru.veltero.app.ui.press
import ru.veltero.app.ui.theme.Veltero
import ru.veltero.app.ui.theme.T

/**
 * The custom-sites section: an input field with an add button, a hint or the current site error,
 * and the list of added sites.
 */
@Composable
private fun CustomSites(m: AppModel, enabled: Boolean) {
    val c = Veltero.colors
    val t = m.texts
    var input by remember { mutableStateOf("") }

    // The one place that commits the current text as a site: Enter on the field and a tap on "+" both
    // call it. The field is cleared only when the model accepts the site; while disabled it does nothing.
    val add = remember(enabled, m) { {
        if (enabled && m.addSite(input)) input = ""
        // The trailing Unit makes the lambda return Unit, the type shared by the press action and
        // onDone.
        Unit
    } }

    SectionLabel(t["mode.customLabel"])
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
        // Read once so the placeholder check and the field see the same text in this composition.
        val value = input
        // A fixed-height tile that vertically centers the placeholder and the text; the input itself is a
        // plain BasicTextField.
        Box(
            Modifier.weight(1f).height(52.dp).clip(RoundedCornerShape(16.dp)).background(c.surface).padding(horizontal = 16.dp),
            contentAlignment = Alignment.CenterStart,
        ) {
            // The placeholder sits under the field in the same Box and is dropped as soon as any
            // text exists.
            if (value.isEmpty()) Txt(t["mode.customPlaceholder"], T.body, color = c.muted)
            // Every edit clears the pending site error, so the hint returns as soon as the user
            // starts correcting.
            BasicTextField(
                value = value,
                onValueChange = { s ->
                    input = s
                    m.clearSiteError()
                },
                // Enter (main or numpad) adds the site and is consumed, so it never reaches the field.
                modifier = Modifier.fillMaxWidth().onPreviewKeyEvent { e ->
                    if (e.type == KeyEventType.KeyDown && (e.key == Key.Enter || e.key == Key.NumPadEnter)) {
                        // Enter is consumed even when the model rejects the site; the text then
                        // stays in the field for correction.
                        add(); true
                    } else false
                },
                enabled = enabled,
                singleLine = true,
                textStyle = T.body.copy(color = c.text),
                cursorBrush = SolidColor(c.text),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri, imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = { add() }),
            )
        }
        // The tile is gated twice: press ignores taps while disabled, and add checks enabled
        // again.
        Box(
            Modifier.size(52.dp).clip(RoundedCornerShape(16.dp)).background(c.accentGradient(52f, 52f)).press(enabled = enabled, action = add),
            contentAlignment = Alignment.Center,
        ) { Icon(Ic.Plus, c.onAccent, 22.dp) }
    }

    // A pending site error is shown in place of the hint.
    if (m.siteError.isNotEmpty()) {
        Txt(
            text = m.siteError,
            style = T.onest(12),
            color = c.danger,
            modifier = Modifier.padding(start = 12.dp, top = 6.dp, end = 12.dp),
        )
    } else {
        Footnote(t["mode.customHint"])
    }

    // Added sites: an empty-state hint, or the list of added sites in a group card.
    if (m.state.sites.isEmpty()) {
        Txt(t["mode.customEmpty"], T.onest(14), color = c.muted, modifier = Modifier.fillMaxWidth().padding(vertical = 18.dp), textAlign = TextAlign.Center)
    } else {
        VSpace(10.dp)
        Group { customSitesList(m, c, enabled) }
    }
}
