/*
 * Shared building blocks for every screen: text and icon wrappers, a press modifier with two
 * shadow levels, buttons, grouped list rows, app bars, the tab bar and the overlays (scrim, bottom
 * sheet, dialog, toast). Colors are read from Veltero.colors and type from T at composition, so
 * every piece follows the current theme. press is the common tap behavior: it adds scale, an ink
 * overlay and the hand cursor, and callers turn parts of it off with scale = 1f or tint = null.
 * Overlays draw a Scrim under their content and make that content a hit target, so taps on it
 * never reach the scrim.
 */
package ru.veltero.app.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.draw.dropShadow
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.shadow.Shadow
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import ru.veltero.app.AppModel
import ru.veltero.app.Tab
import ru.veltero.app.Toast
import ru.veltero.app.ui.theme.Motion
import ru.veltero.app.ui.theme.T
import ru.veltero.app.ui.theme.Veltero

// ── Текст, значки, отступы ──────────────────────────────────────────────

/** Значок из [Ic], окрашенный в [tint]; его имя — описание для чтения с экрана. */
@Composable
fun Icon(icon: ImageVector, tint: Color, size: Dp, modifier: Modifier = Modifier) =
    Image(rememberVectorPainter(icon), icon.name, modifier.size(size), colorFilter = ColorFilter.tint(tint))

/** Текст в стиле темы; лишние строки сверх [maxLines] обрезаются многоточием. */
@Composable
fun Txt(text: String, style: TextStyle, color: Color, modifier: Modifier = Modifier, align: TextAlign? = null, maxLines: Int = Int.MAX_VALUE) =
    BasicText(text, modifier, style.copy(color = color, textAlign = align ?: style.textAlign), overflow = TextOverflow.Ellipsis, maxLines = maxLines)

/** Текст в одну строку. */
@Composable
fun OneLine(text: String, style: TextStyle, color: Color, modifier: Modifier = Modifier, align: TextAlign? = null) =
    Txt(text, style, color, modifier, align, maxLines = 1)

@Composable
fun VSpace(h: Dp) = Spacer(Modifier.height(h))

// ── Нажатие и тени ──────────────────────────────────────────────────────

/**
 * Нажимаемость: при нажатии содержимое сжимается до [scale] и накрывается [tint]
 * (Unspecified — цвет темы, null — без подсветки).
 */
fun Modifier.press(enabled: Boolean = true, scale: Float = 0.97f, tint: Color? = Color.Unspecified, onClick: () -> Unit): Modifier = composed {
    // The modifier owns its interaction source, so one pressed state drives both the scale
    // animation and the ink overlay.
    val src = remember { MutableInteractionSource() }
    val down by src.collectIsPressedAsState()
    val s by animateFloatAsState(if (down) scale else 1f, tween(120), label = "press")
    // Unspecified maps to the theme text color at 6% alpha; null stays null, so no overlay is
    // drawn.
    val ink = if (tint == Color.Unspecified) Veltero.colors.text.copy(alpha = 0.06f) else tint
    // Scaling happens in the graphics layer, so layout size does not change and neighbours do not
    // move while pressed. indication is null, so the ink drawn after the content replaces the
    // default ripple. drawRect fills the whole bounds; callers clip before press so the ink takes
    // their rounded shape.
    graphicsLayer { scaleX = s; scaleY = s }
        .clickable(src, null, enabled, role = Role.Button, onClick = onClick)
        .let { if (enabled) it.pointerHoverIcon(PointerIcon.Hand) else it }
        .drawWithContent { drawContent(); if (down && ink != null) drawRect(ink) }
}

/** Тень как в CSS: `box-shadow: 0 y blur spread color`. */
fun Modifier.cssShadow(shape: Shape, color: Color, blur: Dp, y: Dp, spread: Dp = 0.dp) =
    dropShadow(shape, Shadow(blur, color, spread, DpOffset(0.dp, y)))

/** Мягкая тень карточки. */
fun Modifier.shadow1(shape: Shape) = composed {
    // composed is needed because the theme colors are read at composition, and a plain Modifier
    // extension cannot read them.
    val c = Veltero.colors
    // The alpha depends on the theme: 0.35 when dark and 0.06 when light, with a 16 dp blur
    // dropped 4 dp.
    cssShadow(shape, c.shadowInk.copy(alpha = if (c.isDark) 0.35f else 0.06f), 16.dp, 4.dp)
}

/** Тень поднятого слоя (шторка, панель вкладок, диалог). */
fun Modifier.shadow2(shape: Shape) = composed {
    val c = Veltero.colors
    // The same scheme one level up: 0.5 or 0.14 alpha, a 32 dp blur and an 8 dp drop.
    cssShadow(shape, c.shadowInk.copy(alpha = if (c.isDark) 0.5f else 0.14f), 32.dp, 8.dp)
}

// ── Кнопки ──────────────────────────────────────────────────────────────

/** Кнопка во всю высоту 52 dp; при [busy] вместо значка крутится спиннер и нажатие не действует. */
@Composable
fun Btn(
    text: String,
    kind: BtnKind = BtnKind.Primary,
    modifier: Modifier = Modifier,
    icon: ImageVector? = null,
    enabled: Boolean = true,
    busy: Boolean = false,
    onClick: () -> Unit,
) {
    val c = Veltero.colors
    // Each kind maps to a background and an ink; the ink is shared by the spinner, the icon and
    // the label.
    val (bg, ink) = when (kind) {
        BtnKind.Primary -> c.accent to c.onAccent
        BtnKind.Tonal -> c.accentSoft to c.accentInk
        BtnKind.Neutral -> c.surface2 to c.text
        BtnKind.Text -> Color.Transparent to c.accentInk
        BtnKind.DangerSoft -> c.danger.copy(alpha = 0.12f) to c.danger
    }
    // A busy button keeps full opacity but ignores taps; only a plain disabled button fades to
    // 45%. clip comes before background and press, so both fill only the rounded shape. padding
    // comes after press, so the tap area includes the 20 dp sides.
    Row(
        modifier.alpha(if (enabled || busy) 1f else 0.45f).heightIn(min = 52.dp).clip(RoundedCornerShape(16.dp))
            .background(bg).press(enabled && !busy, onClick = onClick).padding(horizontal = 20.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The spinner takes the icon's place, so a busy button without an icon still shows one.
        if (busy) Spinner(ink, 18.dp) else if (icon != null) Icon(icon, ink, 20.dp)
        OneLine(text, T.onest(16, FontWeight.SemiBold), ink)
    }
}

/** Малая кнопка-«пилюля». */
@Composable
fun SmallBtn(text: String, icon: ImageVector? = null, busy: Boolean = false, onClick: () -> Unit) {
    val c = Veltero.colors
    // A CircleShape clip on a row fixed at 36 dp gives fully round ends at any width. The pill has
    // no disabled state other than busy.
    Row(
        Modifier.height(36.dp).clip(CircleShape).background(c.surface2).press(!busy, onClick = onClick).padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (busy) Spinner(c.text, 14.dp) else if (icon != null) Icon(icon, c.text, 16.dp)
        OneLine(text, T.onest(14, FontWeight.SemiBold), c.text)
    }
}

/** Кнопка-значок; под значком — слово [label], чтобы назначение было видно. */
@Composable
fun IconBtn(
    icon: ImageVector,
    tint: Color,
    size: Dp = 40.dp,
    iconSize: Dp = size * 0.45f,
    enabled: Boolean = true,
    label: String = icon.name,
    onClick: () -> Unit,
) {
    // defaultMinSize keeps the tap target at least size × size even when the label is short.
    // iconSize defaults to 45% of size, so 18 dp for the default 40 dp. A disabled button fades to
    // 40% and ignores taps.
    Column(
        Modifier.defaultMinSize(size, size).alpha(if (enabled) 1f else 0.4f).clip(RoundedCornerShape(12.dp))
            .press(enabled, onClick = onClick).padding(horizontal = 4.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(icon, tint, iconSize)
        // The 9 sp label uses the same tint as the icon, so both fade together when disabled.
        OneLine(label, T.onest(9, FontWeight.Medium), tint)
    }
}

/** Круглая кнопка закрытия со словом «Закрыть» под ней. */
@Composable
fun CloseRound(size: Dp, onClose: () -> Unit) {
    val c = Veltero.colors
    // The whole column, circle and word together, is a single tap target with the default press
    // scale and ink.
    Column(
        Modifier.clip(RoundedCornerShape(12.dp)).press(onClick = onClose).padding(horizontal = 4.dp, vertical = 2.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(Modifier.size(size).clip(CircleShape).background(c.surface2), contentAlignment = Alignment.Center) {
            // The cross is 40% of the circle: 16 dp inside a 40 dp button.
            Icon(Ic.x, c.text, size * 0.4f)
        }
        OneLine("Закрыть", T.onest(10, FontWeight.Medium), c.muted)
    }
}

/** Крутящаяся дуга загрузки. */
@Composable
fun Spinner(tint: Color, size: Dp = 24.dp, stroke: Dp = 2.dp) {
    // One full turn every 900 ms; linear easing keeps the speed constant across the restart at
    // 360°.
    val a by rememberInfiniteTransition(label = "spin")
        .animateFloat(0f, 360f, infiniteRepeatable(tween(900, easing = LinearEasing)), label = "a")
    Canvas(Modifier.size(size)) {
        // this.size is the canvas size in pixels, not the size parameter. The arc is inset by half
        // the stroke on each side, so the stroke stays inside the canvas: at 24 dp with a 2 dp
        // stroke the arc starts 1 dp in and spans 22 dp. It sweeps 270°, leaving a quarter gap,
        // and its start angle is the rotating value a.
        val w = stroke.toPx()
        drawArc(
            tint, a, 270f, false, Offset(w / 2, w / 2), this.size.copy(this.size.width - w, this.size.height - w),
            style = Stroke(w, cap = StrokeCap.Round),
        )
    }
}

// ── Группы и строки ─────────────────────────────────────────────────────

/** Карточка-группа строк. */
@Composable
fun Group(content: @Composable () -> Unit) {
    val shape = RoundedCornerShape(24.dp)
    // The shadow comes before clip; the other way round, the clip would cut the shadow off.
    Column(Modifier.fillMaxWidth().shadow1(shape).clip(shape).background(Veltero.colors.surface)) { content() }
}

/**
 * Строка группы: слева [leading] или плитка со значком [icon], заголовок и [desc], справа [value],
 * точка [unread], [trailing] и шеврон (только у нажимаемой). [border] — линия над строкой.
 */
@Composable
fun ListRow(
    title: String,
    icon: ImageVector? = null,
    desc: String? = null,
    value: String? = null,
    value2: Boolean = false,
    border: Boolean = false,
    chevron: Boolean = true,
    unread: Boolean = false,
    leading: (@Composable () -> Unit)? = null,
    trailing: (@Composable () -> Unit)? = null,
    onClick: (() -> Unit)? = null,
) {
    val c = Veltero.colors
    // The divider is drawn above the row, so border = true belongs on every row of a group except
    // the first.
    if (border) VelteroDivider()
    Row(
        Modifier.fillMaxWidth().heightIn(min = 56.dp).let { if (onClick != null) it.press(scale = 1f, onClick = onClick) else it }
            .padding(horizontal = 16.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // leading wins over icon; with neither, the title starts right at the 16 dp padding.
        if (leading != null) leading()
        else if (icon != null) Box(Modifier.size(36.dp).clip(RoundedCornerShape(10.dp)).background(c.surface2), Alignment.Center) {
            Icon(icon, c.text, 20.dp)
        }
        Column(Modifier.weight(1f)) {
            OneLine(title, T.onest(15, FontWeight.Medium), c.text)
            // An empty desc counts as absent, so no blank line is added under the title.
            if (!desc.isNullOrEmpty()) Txt(desc, T.onest(13, lh = 1.35f), c.muted)
        }
        // value2 switches the value from muted to the stronger text color.
        if (value != null) OneLine(value, T.onest(14), if (value2) c.text else c.muted)
        if (unread) Box(Modifier.size(8.dp).clip(CircleShape).background(c.danger))
        trailing?.invoke()
        if (chevron && onClick != null) Icon(Ic.chev, c.muted, 16.dp)
    }
}

/** Подпись раздела заглавными буквами; [gapAbove] — отступ сверху. */
@Composable
fun SectionLabel(text: String, gapAbove: Dp = 24.dp) =
    OneLine(text.uppercase(), T.label, Veltero.colors.muted, Modifier.padding(start = 8.dp, top = gapAbove, bottom = 10.dp))

/** Мелкая поясняющая строка. */
@Composable
fun Footnote(text: String, modifier: Modifier = Modifier) =
    Txt(text, T.caption, Veltero.colors.muted, modifier.padding(horizontal = 8.dp, vertical = 6.dp))

/** Переключатель; без [onChange] только показывает состояние. */
@Composable
fun VelteroSwitch(on: Boolean, onChange: ((Boolean) -> Unit)?) {
    val c = Veltero.colors
    // The thumb slides 20 dp. The track is 48 dp wide; 3 dp of padding on each side leaves 42 dp,
    // and a 22 dp thumb can travel 42 − 22 = 20.
    val x by animateDpAsState(if (on) 20.dp else 0.dp, tween(200), label = "switch")
    // Without onChange no toggleable is added, so the switch takes no input and has no switch
    // role.
    Box(
        Modifier.size(48.dp, 28.dp).clip(CircleShape).background(if (on) c.switchOn else c.border)
            .let { if (onChange != null) it.toggleable(on, role = Role.Switch, onValueChange = onChange) else it }
            .padding(3.dp),
    ) { Box(Modifier.offset(x = x).size(22.dp).clip(CircleShape).background(if (on) c.switchThumbOn else c.surface)) }
}

/** Тонкая линия между строками группы. */
@Composable
fun VelteroDivider() =
    Spacer(Modifier.fillMaxWidth().padding(horizontal = 16.dp).height(0.5.dp).background(Veltero.colors.border))

// ── Экраны ──────────────────────────────────────────────────────────────

/** Верхняя панель вложенного экрана: «Назад», заголовок, действия справа. */
@Composable
fun AppBar(title: String, onBack: () -> Unit, actions: @Composable () -> Unit = AppBarDefaults.actions) {
    val c = Veltero.colors
    // The height is fixed at 64 dp. The title takes the width left after Назад and the actions,
    // and is cut with an ellipsis when longer.
    Row(
        Modifier.fillMaxWidth().height(64.dp).padding(horizontal = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Row(
            Modifier.clip(CircleShape).press(onClick = onBack).padding(horizontal = 10.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The chev shape points right; turned 180° it becomes the back arrow.
            Icon(Ic.chev, c.text, 16.dp, Modifier.rotate(180f))
            OneLine("Назад", T.onest(15, FontWeight.Medium), c.text)
        }
        OneLine(title, T.onest(17, FontWeight.SemiBold), c.text, Modifier.weight(1f))
        actions()
    }
}

/** Прокручиваемое тело экрана под [AppBar]. */
@Composable
fun NestedScroll(content: @Composable ColumnScope.() -> Unit) =
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(start = 16.dp, end = 16.dp, bottom = 32.dp), content = content)

/** Крупный заголовок корневой вкладки. */
@Composable
fun ScreenTitle(text: String) =
    OneLine(text, T.title, Veltero.colors.text, Modifier.padding(start = 4.dp, top = 20.dp, bottom = 8.dp))

/** Сегментный выбор одного из [labels]. */
@Composable
fun Segmented(labels: List<String>, selected: Int, onSelect: (Int) -> Unit) {
    val c = Veltero.colors
    // Segments get equal widths through weight(1f). The selected one is drawn as a surface-colored
    // tile on the surface2 track.
    Row(Modifier.fillMaxWidth().height(44.dp).clip(RoundedCornerShape(16.dp)).background(c.surface2).padding(4.dp)) {
        // A selected value outside 0 until labels.size highlights no segment, and tapping still
        // reports the tapped index.
        labels.forEachIndexed { i, label ->
            val on = i == selected
            Box(
                Modifier.weight(1f).fillMaxHeight().clip(RoundedCornerShape(12.dp)).background(if (on) c.surface else Color.Transparent)
                    .press(scale = 1f, tint = null) { onSelect(i) },
                contentAlignment = Alignment.Center,
            ) { OneLine(label, T.onest(14, if (on) FontWeight.SemiBold else FontWeight.Medium), if (on) c.text else c.muted) }
        }
    }
}

/** Нижняя панель четырёх вкладок; высота с отступами — TabBarClearance. */
@Composable
fun TabBar(m: AppModel, modifier: Modifier = Modifier) {
    val c = Veltero.colors
    val shape = RoundedCornerShape(28.dp)
    // The 16 dp outer padding sits inside fillMaxWidth but outside the 72 dp bar, so the whole
    // footprint is 72 + 2 × 16 = 104 dp tall. The inner 6 dp padding insets the tab tiles from the
    // border.
    Row(
        modifier.fillMaxWidth().padding(16.dp).height(72.dp).shadow2(shape).clip(shape).background(c.surface)
            .border(1.dp, c.border, shape).padding(6.dp),
    ) {
        // The tab order and icons are fixed here. Labels come from texts under keys made by
        // lowercasing the enum name: Tab.Home reads tabs.home.
        for ((tab, icon) in listOf(Tab.Home to Ic.power, Tab.Mode to Ic.shield, Tab.Support to Ic.info, Tab.Settings to Ic.settings)) {
            // The highlight follows m.tab as read during composition; a tab press only calls
            // selectTab.
            val on = m.tab == tab
            val ink = if (on) c.accentInk else c.muted
            Column(
                Modifier.weight(1f).fillMaxHeight().clip(RoundedCornerShape(22.dp)).background(if (on) c.accentSoft else Color.Transparent)
                    .press(scale = 0.95f, tint = null) { m.selectTab(tab) },
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Icon(icon, ink, 22.dp)
                OneLine(m.texts.get("tabs.${tab.name.lowercase()}"), T.onest(11, FontWeight.SemiBold), ink)
            }
        }
    }
}

// ── Слои поверх ─────────────────────────────────────────────────────────

/** Затемнение; нажатие по нему — [onDismiss]. */
@Composable
fun Scrim(open: Boolean, color: Color, onDismiss: () -> Unit) =
    AnimatedVisibility(open, enter = fadeIn(tween(Motion.base)), exit = fadeOut(tween(Motion.base))) {
        // The clickable has no indication, so the scrim takes taps without visible feedback and
        // keeps them from reaching what lies beneath.
        Box(Modifier.fillMaxSize().background(color).clickable(remember { MutableInteractionSource() }, null, onClick = onDismiss))
    }

/** Шторка снизу над затемнением; выезжает при [open], закрывается нажатием вне её. */
@Composable
fun GlassSheet(open: Boolean, onDismiss: () -> Unit, maxHeight: Dp = Dp.Infinity, content: @Composable ColumnScope.() -> Unit) {
    val c = Veltero.colors
    // The scrim is emitted first, so the sheet lies above it and only taps outside the sheet reach
    // onDismiss.
    Scrim(open, c.overlay, onDismiss)
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.BottomCenter) {
        // The offset lambda returns the sheet's full height, so the sheet rises from just below
        // the bottom edge and leaves the same way.
        AnimatedVisibility(
            open,
            enter = slideInVertically(tween(Motion.base)) { it },
            exit = slideOutVertically(tween(Motion.base)) { it },
        ) {
            val shape = RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp)
            // heightIn caps the sheet at 85% of maxHeight: 800 dp allows at most 680 dp. The
            // default Dp.Infinity stays infinite, so there is no cap. The empty pointerInput makes
            // the sheet a hit target, so a tap inside it does not fall through to the scrim.
            Column(
                Modifier.widthIn(max = 560.dp).fillMaxWidth().heightIn(max = maxHeight * 0.85f).shadow2(shape).clip(shape)
                    .background(c.surface).pointerInput(Unit) {}.padding(start = 24.dp, end = 24.dp, top = 28.dp, bottom = 32.dp),
                content = content,
            )
        }
    }
}

/** Диалог подтверждения: «ок» — [onOk], отмена и нажатие вне — [onDismiss]. */
@Composable
fun VelteroDialog(
    open: Boolean,
    onDismiss: () -> Unit,
    icon: ImageVector,
    title: String,
    text: String,
    okText: String,
    cancelText: String,
    onOk: () -> Unit,
) {
    val c = Veltero.colors
    Scrim(open, c.overlay, onDismiss)
    // The card fades in while scaling from 92%, and on exit shrinks back to 92%; the scrim fades
    // on its own timing.
    AnimatedVisibility(open, enter = fadeIn(tween(Motion.base)) + scaleIn(initialScale = 0.92f), exit = fadeOut() + scaleOut(targetScale = 0.92f)) {
        Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
            val shape = RoundedCornerShape(28.dp)
            // The empty pointerInput keeps taps on the card from reaching the scrim, which would
            // otherwise dismiss the dialog.
            Column(
                Modifier.widthIn(max = 400.dp).fillMaxWidth().shadow2(shape).clip(shape).background(c.surface)
                    .pointerInput(Unit) {}.padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Box(Modifier.size(56.dp).clip(CircleShape).background(c.accentSoft), contentAlignment = Alignment.Center) {
                    Icon(icon, c.accentInk, 28.dp)
                }
                VSpace(16.dp)
                Txt(title, T.sheetTitle, c.text, align = TextAlign.Center)
                VSpace(8.dp)
                Txt(text, T.onest(14, lh = 1.45f), c.muted, align = TextAlign.Center)
                VSpace(20.dp)
                Btn(okText, BtnKind.Primary, Modifier.fillMaxWidth(), onClick = onOk)
                VSpace(6.dp)
                // Cancel calls the same onDismiss as a tap on the scrim, so both paths close the
                // dialog the same way.
                Btn(cancelText, BtnKind.Text, Modifier.fillMaxWidth(), onClick = onDismiss)
            }
        }
    }
}

/** Всплывающее уведомление над нижним краем ([offset]); само скрывается через 2,5 с или по нажатию. */
@Composable
fun ToastHost(toast: Toast?, offset: Dp, onDismiss: (Long) -> Unit) {
    val c = Veltero.colors
    // The last toast stays drawn while the exit animation runs.
    val last = remember { mutableStateOf(toast) }
    // last is updated during composition, not in an effect, so a new toast is already stored when
    // AnimatedVisibility reads it in the same pass.
    toast?.let { last.value = it }
    // The effect is keyed on the id. A new toast restarts the 2.5 s timer and cancels the old one.
    // When the toast turns null early, the pending delay is cancelled and nothing fires. The id
    // passed to onDismiss names the toast that timed out.
    LaunchedEffect(toast?.id) { if (toast != null) { delay(2500); onDismiss(toast.id) } }
    Box(Modifier.fillMaxSize().padding(start = 16.dp, end = 16.dp, bottom = offset), contentAlignment = Alignment.BottomCenter) {
        // The toast slides by half its own height: a 48 px toast enters from 24 px lower.
        AnimatedVisibility(toast != null, enter = fadeIn() + slideInVertically { it / 2 }, exit = fadeOut() + slideOutVertically { it / 2 }) {
            val t = last.value ?: return@AnimatedVisibility
            val shape = RoundedCornerShape(18.dp)
            Row(
                Modifier.widthIn(max = 440.dp).shadow2(shape).clip(shape).background(c.accent).press(scale = 1f) { onDismiss(t.id) }
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(t.icon, c.onAccent, 20.dp)
                Txt(t.text, T.onest(14, FontWeight.Medium), c.onAccent)
            }
        }
    }
}
