/*
 * Lets the user pick between mode 0 and mode 2 on AppModel and shows, below the mode cards, the
 * sections that depend on that choice. Every value shown is read from m.state, m.siteError and
 * m.texts, and every change goes back through a model call such as setMode, toggleService,
 * toggleAndroidApp, addSite or removeSite. The derived sites flag (mode 2) decides which part is
 * editable. Outside it, the service rows and the custom-site block are dimmed with
 * Modifier.inactive, the service rows lose their click and toggle handlers, and the custom-site
 * field, "+" tile and remove buttons are disabled. The custom-site text lives in local remembered
 * state and is committed through one add lambda.
 */
package ru.veltero.app.ui.screens

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import ru.veltero.app.AppModel
import ru.veltero.app.Tab
import ru.veltero.app.core.ServiceItem
import ru.veltero.app.core.Tunnel
import ru.veltero.app.ui.Footnote
import ru.veltero.app.ui.Group
import ru.veltero.app.ui.Ic
import ru.veltero.app.ui.Icon
import ru.veltero.app.ui.IconBtn
import ru.veltero.app.ui.ListRow
import ru.veltero.app.ui.OneLine
import ru.veltero.app.ui.SectionLabel
import ru.veltero.app.ui.ServiceLogo
import ru.veltero.app.ui.Txt
import ru.veltero.app.ui.VSpace
import ru.veltero.app.ui.VelteroSwitch
import ru.veltero.app.ui.hasServiceLogo
import ru.veltero.app.ui.press
import ru.veltero.app.ui.shadow1
import ru.veltero.app.ui.theme.Veltero
import ru.veltero.app.ui.theme.T
import ru.veltero.app.ui.theme.VelteroColors

// Mode screen: the mode cards, the notice when the tunnel is off, and the app and service lists.
@Composable
fun ModeScreen(m: AppModel) {
    val c = Veltero.colors
    val t = m.texts
    // Only mode 2 counts as sites; any other value, 0 included, highlights the first card and is
    // treated as the smart mode below.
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
            // Tapping the notice switches to the Home tab; the tunnel itself is not changed from
            // this screen.
            ModeNotice(
                t.get("mode.offTitle"),
                t.get("mode.offDesc"),
            ) { m.selectTab(Tab.Home) }
        }

        // [Android] Apps.
        if (m.platform.isAndroid && !sites && m.state.androidApps.isNotEmpty()) {
            // All three must hold, so an empty app list also hides the label and hint, not just
            // the rows.
            VSpace(14.dp)
            SectionLabel(t.get("mode.appsLabel"))
            Footnote(t.get("mode.appsHint"), Modifier.padding(bottom = 10.dp))
            Group { AndroidAppRows(m, c) }
        }

        // Service list.
        Column(
            if (sites) Modifier else Modifier.inactive(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            SectionLabel(t.get("mode.servicesLabel"))
            if (!sites) Footnote(t.get("mode.listInactive"), Modifier.padding(bottom = 10.dp))
            // The sites flag is passed on so that, outside mode 2, the rows only display their
            // switches and cannot be tapped.
            Group { ServicesList(m, sites) }

            // Custom sites sit inside the same dimmed column, so they fade together with the
            // service list when sites is false.
            CustomSites(m, sites)
        }
        // Space for the tab bar at the end of the scrolling content.
        VSpace(TabBarClearance)
    }
}

/**
 * The custom-sites section: an input field with an add button, a hint or the current site error,
 * and the list of added sites.
 */
@Composable
private fun CustomSites(m: AppModel, enabled: Boolean) {
    val c = Veltero.colors
    val t = m.texts
    // The MutableState object itself is kept, not just its value, so onSiteInput can write the
    // text from outside this composable.
    val inputState = remember { mutableStateOf("") }
    var input by inputState

    // The one place that commits the current text as a site: Enter on the field and a tap on "+" both
    // call it. The field is cleared only when the model accepts the site; while disabled it does nothing.
    val add = remember(enabled, m) { {
        // input is read through the delegated state, so this remembered lambda sees the current
        // text even though it is only rebuilt when enabled or m change. If addSite returns false,
        // the text stays in the field for correction.
        if (enabled && m.addSite(input)) input = ""
    } }

    SectionLabel(t.get("mode.customLabel"))
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
        // The text is read once per composition so the placeholder check and the field value
        // agree.
        val value = input
        // A fixed-height tile that vertically centers the placeholder and the text; the input itself is a
        // plain BasicTextField.
        Box(
            Modifier.weight(1f).height(52.dp).clip(RoundedCornerShape(16.dp)).background(c.surface).padding(horizontal = 16.dp),
            contentAlignment = Alignment.CenterStart,
        ) {
            // The Box stacks children, so the placeholder lies under the empty field instead of
            // beside it.
            if (value.isEmpty()) Txt(t.get("mode.customPlaceholder"), T.body, color = c.muted)
            BasicTextField(
                value = value,
                onValueChange = { s -> onSiteInput(m, inputState, s) },
                // Enter (main or numpad) adds the site and is consumed, so it never reaches the field.
                modifier = Modifier.fillMaxWidth().onPreviewKeyEvent { e ->
                    if (e.type == KeyEventType.KeyDown && (e.key == Key.Enter || e.key == Key.NumPadEnter)) {
                        // Only KeyDown is matched, so the KeyUp of the same press is returned as
                        // false and passed on.
                        add(); true
                    } else false
                },
                enabled = enabled,
                singleLine = true,
                textStyle = T.body.copy(color = c.text),
                cursorBrush = SolidColor(c.text),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri, imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = { submitSite(add) }),
            )
        }
        // The tile calls the same add lambda as Enter and IME Done, and press receives enabled, so
        // it has the same disabled rule.
        Column(
            Modifier.size(52.dp).clip(RoundedCornerShape(16.dp)).background(c.accentGradient(52f, 52f)).press(enabled = enabled, onClick = add),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Icon(Ic.plus, c.onAccent, 22.dp)
            OneLine(Ic.plus.name, T.onest(9, FontWeight.Medium), c.onAccent)
        }
    }

    // A pending site error is shown in place of the hint.
    if (m.siteError.isNotEmpty()) {
        // The error stays until the next edit of the field, where onSiteInput asks the model to
        // clear it.
        Txt(
            text = m.siteError,
            style = T.onest(12),
            color = c.danger,
            modifier = Modifier.padding(start = 12.dp, top = 6.dp, end = 12.dp),
        )
    } else {
        Footnote(t.get("mode.customHint"))
    }

    // Added sites: an empty-state hint, or the list of added sites in a group card.
    if (m.state.sites.isEmpty()) {
        Txt(t.get("mode.customEmpty"), T.onest(14), color = c.muted, modifier = Modifier.fillMaxWidth().padding(vertical = 18.dp), align = TextAlign.Center)
    } else {
        VSpace(10.dp)
        // enabled reaches each row, so the remove buttons follow the same mode rule as the input
        // field.
        Group { CustomSitesRows(m, c, enabled) }
    }
}

/** Квадратик бренда сервиса с глифом. */
@Composable
private fun ServiceAvatar(color: String, glyph: String) {
    // When color is not a six-digit hex string, the tile falls back to the theme's surface2
    // colour.
    val bg = parseHex(color) ?: Veltero.colors.surface2
    Box(
        modifier = Modifier
            .size(36.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(bg),
        contentAlignment = Alignment.Center,
    ) {
        // The glyph is always white, whatever the background or theme.
        OneLine(text = glyph, style = T.onest(13, FontWeight.Bold), color = Color.White)
    }
}

/**
 * Turns "#RRGGBB" or "RRGGBB" into an opaque Color by OR-ing full alpha into the parsed value,
 * e.g. "#1E90FF" gives 0x1E90FF or 0xFF000000 = 0xFF1E90FF. Strings of any other length after the
 * prefix, such as "#FFF" or eight digits with alpha, return null, as do six characters that do not
 * parse as base 16.
 */
private fun parseHex(s: String): Color? {
    val h = s.removePrefix("#")
    if (h.length == 6) return h.toLongOrNull(16)?.let { Color(0xFF000000 or it) }
    return null
}

/** Выбираемая карточка режима. Выбранная — акцентный фон и обводка. */
@Composable
private fun ModeCard(
    title: String,
    desc: String,
    active: Boolean,
    badge: String? = null,
    onClick: () -> Unit,
) {
    val c = Veltero.colors
    val shape = RoundedCornerShape(24.dp)
    // Background and border colours both animate over 200 ms whenever active flips, so switching
    // modes cross-fades both cards at once.
    val bg by animateColorAsState(
        if (active) c.accentSoft else c.surface,
        tween(200),
        label = "bg",
    )
    // The border is always drawn and only its colour changes, so the inactive card gets a
    // transparent edge instead of a different modifier chain.
    val edge by animateColorAsState(
        if (active) c.accent else Color.Transparent,
        tween(200),
        label = "edge",
    )
    // shadow1 comes before clip so the shadow is not cut off by the rounded shape. press comes
    // before padding, so it covers the whole padded card.
    Row(
        Modifier
            .fillMaxWidth()
            .shadow1(shape)
            .clip(shape)
            .background(bg)
            .border(2.dp, edge, shape)
            .press(onClick = onClick, scale = 0.99f)
            .padding(horizontal = 16.dp, vertical = 18.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Ring-индикатор.
        Box(Modifier.padding(start = 2.dp, top = 2.dp)) {
            // Both indicator states are 24 dp, so switching between the gradient disc with a check
            // and the muted ring does not move the text.
            if (active) {
                Box(
                    Modifier
                        .size(24.dp)
                        .clip(CircleShape)
                        .background(c.accentGradient(24f, 24f)),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(Ic.check, tint = c.onAccent, size = 15.dp)
                }
            } else {
                Box(
                    Modifier
                        .size(24.dp)
                        .border(2.dp, c.muted, CircleShape)
                )
            }
        }
        Column(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OneLine(title, T.onest(16, FontWeight.SemiBold), c.text)
                // Only the smart card passes a badge; the sites card passes null and shows the
                // title alone.
                if (badge != null) {
                    Box(
                        Modifier
                            .clip(RoundedCornerShape(6.dp))
                            .background(c.accentSoft)
                            .padding(horizontal = 8.dp, vertical = 3.dp)
                    ) {
                        OneLine(badge, T.badge, c.accentInk)
                    }
                }
            }
            Txt(desc, T.onest(14, lh = 1.45f), c.muted)
        }
    }
}

/**
 * A tappable warning banner whose press scale is 1f, where ModeCard uses 0.99f.
 */
@Composable
private fun ModeNotice(title: String, desc: String, onClick: () -> Unit) {
    val c = Veltero.colors
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            // Surface tinted slightly towards the warning colour.
            .background(lerp(c.surface, c.warning, 0.12f))
            .press(scale = 1f, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(Ic.warn, c.warning, 24.dp)
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Txt(title, T.onest(14, FontWeight.SemiBold), c.text)
            Txt(desc, T.onest(13, lh = 1.3f), c.muted)
        }
        Icon(Ic.chev, c.text, 24.dp)
    }
}

/**
 * The switch and the row tap both call toggleAndroidApp with the package name and ignore the
 * switch's new value, so the shown state changes only when the model updates a.on.
 */
@Composable
private fun AndroidAppRows(m: AppModel, c: VelteroColors) {
    // The border flag is false only for the row at index 0 and true for every later row.
    m.state.androidApps.forEachIndexed { i, a ->
        ListRow(
            title = a.name,
            desc = a.packageName,
            border = i > 0,
            leading = {
                Box(Modifier.size(36.dp).clip(RoundedCornerShape(10.dp)).background(c.surface2), Alignment.Center) {
                    Icon(Ic.shield, c.accent, 19.dp)
                }
            },
            trailing = { VelteroSwitch(on = a.on, onChange = { m.toggleAndroidApp(a.packageName) }) },
            onClick = { m.toggleAndroidApp(a.packageName) },
        )
    }
}

/**
 * The switch lambda drops its Boolean argument and lets the model toggle the service by id.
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

@Composable
private fun ServicesList(m: AppModel, sites: Boolean) {
    // Each row's onClick is remembered per model and item while sites is true, and null otherwise,
    // so the rows are not tappable outside mode 2.
    m.state.services.forEachIndexed { i, s ->
        ListRow(
            title = s.name,
            desc = s.desc,
            chevron = false,
            leading = { ServiceIcon(s) },
            border = i > 0,
            trailing = { ServiceToggle(s, sites, m) },
            onClick = if (sites) remember(m, s) { { m.toggleService(s.id) } } else null,
        )
    }
}

// Keyboard action of the custom-site field: submits the current input.
private fun KeyboardActionScope.submitSite(add: () -> Unit) {
    // Routing IME Done through add keeps the enabled check and the clear-on-success rule in one
    // place.
    add()
}

// Caps the custom-site input at 253 characters and clears any shown site error.
private fun onSiteInput(m: AppModel, input: MutableState<String>, value: String) {
    // Longer text is cut rather than rejected, e.g. a 300-character paste keeps its first 253
    // characters.
    input.value = value.take(253)
    // clearSiteError is called only while an error is shown, not on every keystroke.
    if (m.siteError.isNotEmpty()) m.clearSiteError()
}

@Composable
private fun CustomSitesRows(m: AppModel, c: VelteroColors, enabled: Boolean) {
    // Each site string is both the row title and the key of its remove lambda. Rows have no
    // onClick, so removal happens only through the trailing button.
    m.state.sites.forEachIndexed { i, d ->
        ListRow(
            title = d,
            chevron = false,
            leading = {
                Box(
                    Modifier.size(36.dp).clip(RoundedCornerShape(10.dp)).background(c.surface2),
                    contentAlignment = Alignment.Center,
                ) { Icon(Ic.globe, c.accent, 20.dp) }
            },
            border = i > 0,
            trailing = {
                val onRemove = remember(m, d) { { m.removeSite(d) } }
                IconBtn(Ic.x, c.danger, 40.dp, 20.dp, enabled = enabled, onClick = onRemove)
            },
        )
    }
}

/** Неактивная строка — приглушённая (альфа, без хардкода цвета). */
// Draws the content into an offscreen layer at reduced alpha and with partial desaturation.
internal fun Modifier.inactive(): Modifier = this.drawWithContent {
    // A new Paint is built on each draw: alpha 0.42 fades the layer, and setToSaturation(0.6f)
    // keeps 60% of the colour saturation.
    val paint = Paint().apply {
        alpha = .42f
        colorFilter = ColorFilter.colorMatrix(ColorMatrix().apply { setToSaturation(.6f) })
    }
    drawIntoCanvas { c ->
        c.saveLayer(Rect(Offset.Zero, size), paint)
        drawContent()
        // restore composites the layer back onto the canvas with the paint's alpha and colour
        // filter.
        c.restore()
    }
}
