package ru.veltero.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import ru.veltero.app.AppModel
import ru.veltero.app.core.AndroidAppItem
import ru.veltero.app.core.ServiceItem
import ru.veltero.app.ui.Ic
import ru.veltero.app.ui.Icon
import ru.veltero.app.ui.VelteroSwitch
import ru.veltero.app.ui.ListRow
import ru.veltero.app.ui.ServiceLogo
import ru.veltero.app.ui.hasServiceLogo
import ru.veltero.app.ui.theme.VelteroColors

/**
 * Renders one row per entry of m.state.androidApps, so an empty list shows nothing. The switch and
 * a tap on the row both call m.toggleAndroidApp with the package name, and the switch's own new
 * value is ignored.
 */
@Composable
private fun AndroidAppRows(m: AppModel, c: VelteroColors) {
    // The first flag is false only for the row at index 0 and true for every later row.
    m.state.androidApps.forEachIndexed { i, a ->
        ListRow(
            title = a.name,
            subtitle = a.packageName,
            first = i > 0,
            leading = {
                Box(Modifier.size(36.dp).clip(RoundedCornerShape(10.dp)).background(c.surface2), Alignment.Center) {
                    // Every app gets the same shield glyph.
                    Icon(Ic.shield, c.accent, 19.dp)
                }
            },
            trailing = { VelteroSwitch(on = a.on, onChange = { m.toggleAndroidApp(a.packageName) }) },
            onClick = { m.toggleAndroidApp(a.packageName) },
        )
    }
}

/**
 * m.toggleService receives only the id and discards the switch value.
 */
@Composable
private fun ServiceToggle(s: ServiceItem, sites: Boolean, m: AppModel) {
    // Переключать можно только при sites; иначе тумблер лишь показывает состояние.
    VelteroSwitch(on = s.on, onChange = if (sites) ({ _: Boolean -> m.toggleService(s.id) }) else null)
}


/** Логотип сервиса по id, а если его нет — аватар с цветом и глифом. */
@Composable
private fun ServiceIcon(s: ServiceItem) {
    if (hasServiceLogo(s.id)) ServiceLogo(s.id) else ServiceAvatar(s.color, s.glyph)
}
