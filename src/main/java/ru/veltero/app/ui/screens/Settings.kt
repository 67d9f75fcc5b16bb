package ru.veltero.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ru.veltero.app.AppModel
import ru.veltero.app.Screen
import ru.veltero.app.ThemePref
import ru.veltero.app.ui.Footnote
import ru.veltero.app.ui.Group
import ru.veltero.app.ui.Icon
import ru.veltero.app.ui.IconName
import ru.veltero.app.ui.ScreenTitle
import ru.veltero.app.ui.SectionLabel
import ru.veltero.app.ui.Segmented
import ru.veltero.app.ui.Tertiary
import ru.veltero.app.ui.VSpace
import ru.veltero.app.ui.shadow1
import ru.veltero.app.ui.theme.Veltero

@Composable
fun SettingsScreen(m: AppModel) {
    val c = Veltero.colors
    val t = m.texts
    val s = m.state
    // Padding comes after verticalScroll, so the 16 dp side inset belongs to the scrolled content.
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)) {
        ScreenTitle(t.get("settings.title"))

        // Appearance
        SectionLabel(t.get("settings.appearance"), top = 8.dp)
        Box(Modifier.fillMaxWidth().shadow1(RoundedCornerShape(24.dp)).clip(RoundedCornerShape(24.dp)).background(c.surface).padding(8.dp)) {
            // Segment index maps through this list, so it must stay in the same order as the
            // labels below; if m.theme is not in it, indexOf gives -1.
            val order = listOf(ThemePref.Auto, ThemePref.Dark, ThemePref.Light)
            Segmented(
                labels = listOf(t.get("settings.themeAuto"), t.get("settings.themeDark"), t.get("settings.themeLight")),
                selected = order.indexOf(m.theme),
                onSelect = { m.theme = order[it] },
            )
        }

        SectionLabel(t.get("settings.account"))
        Group {
            // Shadows the outer c with the same theme colors.
            val c = Veltero.colors
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                    Text(t.get("settings.id"), color = c.contentSecondary, style = Veltero.type.caption1)
                    // Short handle: the first six characters of the key, or "…" while there is no
                    // key yet.
                    Text("@${s.signedIdKey?.take(6) ?: "…"}", color = c.content, style = Veltero.type.body.copy(fontWeight = FontWeight.SemiBold))
                    Text(t.get("settings.displayName"), color = c.contentSecondary, style = Veltero.type.caption1)
                }
                // The full key, or nothing while it is null; both weighted halves split the row's
                // spare width equally.
                Text(
                    s.signedIdKey ?: "",
                    color = c.contentSecondary,
                    style = Veltero.type.mono.copy(fontSize = Veltero.type.callout.fontSize),
                    modifier = Modifier.weight(1f),
                )
                // Kept across recompositions so the "copied" label survives redraws until the
                // delayed reset clears it.
                val copied = remember { mutableStateOf(false) }
                val scope = rememberCoroutineScope()
                Tertiary(
                    if (copied.value) t.get("qr.copied") else t.get("qr.copy"),
                    {
                        // With no signed key this copies an empty string, yet the label still
                        // switches to "copied".
                        m.copyText(s.signedIdKey ?: "")
                        copied.value = true
                        // Each tap starts its own 1400 ms reset, so after repeated taps the first
                        // reset to finish clears the label early. The scope belongs to this
                        // composition, so leaving the screen cancels pending resets.
                        scope.launch { delay(1400); copied.value = false }
                    },
                    icon = IconName.Copy,
                    small = true,
                )
            }
        }

        Footnote(t.get("settings.idNote"))

        SectionLabel(t.get("settings.more"))
        Group {
            val c = Veltero.colors
            val borderShape = RoundedCornerShape(10.dp)
            Row(
                Modifier
                    .fillMaxWidth()
                    .clickable { m.navigate(Screen.Diagnostics) }
                    .padding(horizontal = 14.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Bordered square holding the accent-colored antenna, followed by a chevron.
                Box(
                    modifier = Modifier
                        .size(30.dp)
                        .border(0.5.dp, c.border, borderShape),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(IconName.Broadcast, tint = c.accent, modifier = Modifier.size(16.dp))
                }
                Text(t.get("settings.viewRelays"), color = c.content, style = Veltero.type.subhead,
                    modifier = Modifier.weight(1f).padding(horizontal = 10.dp))
                Icon(IconName.Chevron, tint = c.contentTertiary, modifier = Modifier.size(14.dp))
            }
        }

        SectionLabel(t.get("settings.debug"))
        Group {
            val c = Veltero.colors
            Row(
                Modifier.fillMaxWidth().border(0.5.dp, c.border, RoundedCornerShape(10.dp))
                    .clickable { m.loadDemoHistory() }.padding(horizontal = 14.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("Load demo history", color = c.accent, style = Veltero.type.callout.copy(fontFamily = FontFamily.Monospace))
            }
            VSpace(10.dp)
            Row(
                Modifier.fillMaxWidth().border(0.5.dp, c.border, RoundedCornerShape(10.dp))
                    .clickable(enabled = (m.state.u.isReady ?: false)) { m.makeDemoBuddy() }.padding(horizontal = 14.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("Demo mode: third signed identity", color = c.accent, style = Veltero.type.callout.copy(fontFamily = FontFamily.Monospace))
            }
            VSpace(8.dp)
            Footnote("Share your profile from Diagnostics, then scan that QR from the second device's Contacts screen to connect both identities locally.")
        }

        VSpace(tabBarClearance)
    }
}
