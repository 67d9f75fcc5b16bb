package ru.veltero.app.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.veltero.app.AppModel
import ru.veltero.app.Tab
import ru.veltero.app.core.Tunnel
import ru.veltero.app.ui.Footnote
import ru.veltero.app.ui.Group
import ru.veltero.app.ui.VelteroDivider
import ru.veltero.app.ui.VelteroSwitch
import ru.veltero.app.ui.OneLine
import ru.veltero.app.ui.SectionLabel
import ru.veltero.app.ui.Txt
import ru.veltero.app.ui.VSpace
import ru.veltero.app.ui.theme.Veltero
import ru.veltero.app.ui.theme.T

// Mode screen: the mode cards, the notice when the tunnel is off, and the app and service lists.
@Composable
fun ModeScreen(m: AppModel) {
    val c = Veltero.colors
    val t = m.texts
    // Only mode 2 counts as the sites mode, so any other value marks the smart card as active.
    val sites = m.state.mode == 2
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        OneLine(
            t.get("mode.title"),
            style = T.title,
            color = c.text,
            modifier = Modifier.padding(start = 4.dp, top = 20.dp),
        )
        VSpace(8.dp)
        Txt(
            t.get("mode.subtitle"),
            style = T.onest(14),
            color = c.muted,
            modifier = Modifier.padding(start = 4.dp),
        )
        VSpace(12.dp)

        // Mode selection.
        ModeCard(
            title = t.get("mode.smartTitle"),
            desc = t.get("mode.smartDesc"),
            active = !sites,
            badge = t.get("mode.smartBadge"),
            onClick = { m.setMode(0) },
        )
        VSpace(10.dp)
        ModeCard(
            title = t.get("mode.sitesTitle"),
            desc = t.get("mode.sitesDesc"),
            active = sites,
            badge = null,
            onClick = { m.setMode(2) },
        )

        // Tunnel-off notice.
        if (m.state.tunnel != Tunnel.On) {
            VSpace(10.dp)
            // Any tunnel state other than On shows the notice, and tapping it opens the Home tab.
            ModeNotice(
                t.get("mode.offTitle"),
                t.get("mode.offDesc"),
            ) { m.selectTab(Tab.Home) }
        }

        // [Android] Apps.
        if (m.platform.isAndroid && !sites && m.state.androidApps.isNotEmpty()) {
            VSpace(14.dp)
            SectionLabel(t.get("mode.appsLabel"))
            Footnote(t.get("mode.appsHint"), Modifier.padding(bottom = 10.dp))
            Group {
                m.state.androidApps.forEachIndexed { i, app ->
                    Row(
                        Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Txt(app.label, style = T.onest(15), color = c.text, modifier = Modifier.weight(1f))
                        VelteroSwitch(app.included, onCheckedChange = { app.included = it })
                    }
                    // Dividers go only between rows. With one app there is none.
                    if (i < m.state.androidApps.size - 1) VelteroDivider()
                }
            }
        }

        // Service list.
        Column(
            if (sites) Modifier else Modifier.inactive(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // In smart mode the service section is still shown, marked with inactive() and an
            // extra footnote, and it is not hidden.
            SectionLabel(t.get("mode.servicesLabel"))
            if (!sites) Footnote(t.get("mode.listInactive"), Modifier.padding(bottom = 10.dp))
            Group {
                val isPro = m.platform.isProduct
                services.forEachIndexed { i, svc ->
                    val pro = svc.pro
                    // Pro services are locked unless the product flag is set, and their switch is
                    // then drawn disabled.
                    val locked = pro && !isPro
                    // A service with no entry in the map is shown as off, because the check
                    // compares with true.
                    val on = m.state.services[svc.key] == true
                    Row(
                        if (sites) Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 12.dp)
                        else Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 12.dp).inactive(),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column(Modifier.weight(1f)) {
                            Txt(svc.name, style = T.onest(15), color = Veltero.colors.text)
                            // A description appears only when the service has one and is switched
                            // on, and it animates in and out as the switch changes.
                            AnimatedVisibility(
                                visible = svc.desc != null && on,
                                enter = fadeIn() + expandVertically(),
                                exit = fadeOut() + shrinkVertically(),
                            ) {
                                Txt(
                                    svc.desc.orEmpty(),
                                    style = T.onest(12),
                                    color = Veltero.colors.muted,
                                    modifier = Modifier.padding(top = 2.dp),
                                )
                            }
                        }
                        if (pro) ProBadge()
                        VelteroSwitch(on, enabled = !locked) {
                            if (locked) m.selectTab(Tab.Pro)
                            else m.toggle { st -> st.services[svc.key] = it }
                        }
                    }
                    // As with apps, there is no divider after the last service.
                    if (i < services.size - 1) VelteroDivider()
                }
            }

            // The custom sites block gets the same mode flag as the list above it.
            CustomSites(m, sites)
        }
        // Space for the tab bar at the end of the scrolling content.
        VSpace(tabBarClearance)
    }
}
