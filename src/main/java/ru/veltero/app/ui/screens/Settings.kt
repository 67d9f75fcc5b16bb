/*
 * Builds the settings tab and the screens reached from it: subscription status with payment
 * history, the two-step account transfer, about, licenses and logs. Each screen reads AppModel
 * state during composition, including texts, subscription kind, the main profile, transfer state
 * and logs. User actions go back as AppModel calls or as a Screen pushed onto m.stack. The
 * transfer flow is split in two: the public TransferScreen remembers the ID and code inputs and
 * owns the back behaviour, and the private ColumnScope overload draws the step chosen by tr.step.
 * Input limits (a 64-character ID, six digits) are applied by the small change handlers near the
 * end.
 */
package ru.veltero.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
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
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.veltero.app.AppModel
import ru.veltero.app.BuildInfo
import ru.veltero.app.Dialog
import ru.veltero.app.Screen
import ru.veltero.app.SubKind
import ru.veltero.app.Texts
import ru.veltero.app.ThemePref
import ru.veltero.app.TransferState
import ru.veltero.app.core.Payment
import ru.veltero.app.fmtDate
import ru.veltero.app.fmtDateYear
import ru.veltero.app.fmtDays
import ru.veltero.app.fmtRub
import ru.veltero.app.ui.AppBar
import ru.veltero.app.ui.Btn
import ru.veltero.app.ui.BtnKind
import ru.veltero.app.ui.Footnote
import ru.veltero.app.ui.Group
import ru.veltero.app.ui.Ic
import ru.veltero.app.ui.Icon
import ru.veltero.app.ui.IconBtn
import ru.veltero.app.ui.ListRow
import ru.veltero.app.ui.Logo
import ru.veltero.app.ui.NestedScroll
import ru.veltero.app.ui.OneLine
import ru.veltero.app.ui.ScreenTitle
import ru.veltero.app.ui.SectionLabel
import ru.veltero.app.ui.Segmented
import ru.veltero.app.ui.Spinner
import ru.veltero.app.ui.Txt
import ru.veltero.app.ui.VSpace
import ru.veltero.app.ui.shadow1
import ru.veltero.app.ui.theme.T
import ru.veltero.app.ui.theme.Veltero
import ru.veltero.app.ui.theme.VelteroColors

/**
 * Settings tab with appearance, account, more and debug sections in one scrolling column. Every
 * label is looked up in m.texts by key, and each row's click either calls an AppModel method or
 * pushes a Screen onto m.stack.
 */
@Composable
fun SettingsScreen(m: AppModel) {
    val c = Veltero.colors
    val t = m.texts
    // s is read here only for shortId in the copy-ID row.
    val s = m.state
    // Keyed on Unit, so the main profile and the update check are refreshed (when stale) once each
    // time this screen enters composition, not on every recomposition.
    LaunchedEffect(Unit) { m.onForeground() }
    // The horizontal padding comes after verticalScroll, so it insets the scrolled content itself.
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)) {
        ScreenTitle(t.get("settings.title"))

        // Appearance
        SectionLabel(t.get("settings.appearance"), gapAbove = 8.dp)
        // The same 24 dp shape is used for shadow1 and clip, and the clip comes before background,
        // so the surface fill gets the rounded corners.
        Box(Modifier.fillMaxWidth().shadow1(RoundedCornerShape(24.dp)).clip(RoundedCornerShape(24.dp)).background(c.surface).padding(8.dp)) {
            // order maps segment indexes to theme preferences in both directions: indexOf turns
            // the current preference into the selected segment (Dark gives 1), and order[it] turns
            // a tapped index back into a preference. The label list below must keep the same
            // order.
            val order = listOf(ThemePref.Auto, ThemePref.Dark, ThemePref.Light)
            Segmented(
                labels = listOf(t.get("settings.themeAuto"), t.get("settings.themeDark"), t.get("settings.themeLight")),
                selected = order.indexOf(m.theme),
                onSelect = { m.setThemePref(order[it]) },
            )
        }

        SectionLabel(t.get("settings.account"))
        Group {
            ListRow(t.get("settings.transfer"), Ic.swap, t.get("settings.transferDesc"), onClick = { m.openTransfer() })
            // sub is read once, so the description and the row below use the same value during
            // this composition.
            val sub = m.sub
            // Expiry date is shown only when the subscription carries a positive timestamp.
            val date = m.main?.subscription?.expiresAt?.takeIf { it > 0L }?.let { fmtDate(it) } ?: ""
            // This when is used as an expression without else, so the compiler requires every
            // SubKind case. Active and Trial insert the expiry date, which is empty when there is
            // none. TrialAvailable inserts m.trialText instead.
            val subDesc = when (sub) {
                SubKind.Active -> t.fmt("settings.sub.active", "date" to date)
                SubKind.Trial -> t.fmt("settings.sub.trial", "date" to date)
                SubKind.TrialAvailable -> t.fmt("settings.sub.trialAvailable", "trial" to m.trialText)
                SubKind.TrialEnded -> t.get("settings.sub.trialEnded")
                SubKind.None -> t.get("settings.sub.none")
            }
            // While m.main is null the description is an ellipsis. The unread mark needs main to
            // be loaded and hasAccess to be false, so it cannot appear before the profile arrives.
            ListRow(
                title = t.get("settings.subscription"), icon = Ic.card,
                desc = if (m.main == null) "…" else subDesc,
                unread = m.main != null && !m.hasAccess,
                border = true,
                onClick = { m.stack.add(Screen.Subscription) },
            )
            // With an empty shortId the row shows a dash and value2 is false. The click still
            // calls copyId either way.
            ListRow(t.get("settings.copyId"), Ic.copy, value = s.shortId.ifEmpty { "—" }, chevron = false,
                value2 = s.shortId.isNotEmpty(), border = true, onClick = { m.copyId() })
        }

        Footnote(t.get("settings.idNote"))

        SectionLabel(t.get("settings.more"))
        Group {
            // run gives the first flag its own scope inside the Group content.
            run {
                // Every row after the first visible one gets a top border.
                var first = true
                // The update row is only ever the first row, so it never passes a border.
                if (m.update.available) {
                    ListRow(t.fmt("update.settingsRow", "v" to m.update.latest), Ic.refresh,
                        t.get("update.settingsRowDesc"), unread = true,
                        onClick = { m.openUpdate() }); first = false
                }
                // The Telegram row appears only when the texts define a "telegram" link. It is
                // bordered only when the update row is shown above it.
                if (t.link("telegram") != null) {
                    ListRow(t.get("settings.telegram"), Ic.telegram, t.get("settings.telegramDesc"),
                        border = !first, onClick = { m.openTelegram() }); first = false
                }
                // About gets a border only if one of the optional rows came before it. With no
                // update and no link, first is still true and About draws no top border.
                ListRow(t.get("settings.about"), Ic.info, border = !first, onClick = { m.stack.add(Screen.About) })
                // The version row always follows About, so it is always bordered. It has no click
                // handler and hides its chevron.
                ListRow(t.get("settings.version"), Ic.doc, value = BuildInfo.VERSION, chevron = false, border = true)
            }
        }

        SectionLabel(t.get("settings.debug"))
        // A single-row debug group that opens the logs screen.
        Group { ListRow(t.get("settings.logs"), Ic.logs, t.get("settings.logsDesc"), onClick = { m.openLogs() }) }
        Spacer(Modifier.height(16.dp))
        // The version is repeated as centered muted text below the last group.
        Text(t.get("settings.version") + " " + BuildInfo.VERSION, color = c.muted, fontSize = 12.sp,
            modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Center)

        // The column ends with TabBarClearance of empty space inside the scroll.
        VSpace(TabBarClearance)
    }
}

/**
 * Full-page subscription view. k is the text-key suffix for the current kind, and
 * SubscriptionFullPage appends it to the head, status, desc and btn keys; for example, Trial
 * yields "subscr.status.trial".
 */
@Composable
fun SubscriptionScreen(m: AppModel) {
    val c = Veltero.colors
    val t = m.texts
    // Like the when in SettingsScreen, this has no else branch, so a new SubKind must be added
    // here too.
    val k = when (m.sub) {
        SubKind.Active -> "active"; SubKind.Trial -> "trial"; SubKind.TrialAvailable -> "trialAvailable"
        SubKind.TrialEnded -> "trialEnded"; SubKind.None -> "none"
    }
    // Expiry date is shown only when the subscription has a positive expiry timestamp
    val date = m.main?.subscription?.takeIf { it.expiresAt > 0L }?.let { fmtDate(it.expiresAt) } ?: ""
    Column(Modifier.fillMaxSize()) {
        // The bar title is empty because the page body draws its own title.
        AppBar("", onBack = { m.back() })
        NestedScroll {
            // SubscriptionFullPage is a ColumnScope extension, so it can only be called from
            // column-scoped content such as this lambda.
            SubscriptionFullPage(t, c, k, m, date)
        }
    }
}

@Composable
fun TransferScreen(m: AppModel) {
    val c = Veltero.colors
    val t = m.texts
    val tr = m.transfer
    // remember has no key here, so the ID is seeded from tr.from only on first composition. Later
    // changes to tr.from do not overwrite what the user has typed.
    val idInput = remember { mutableStateOf(tr.from) }
    // The entered code is reset whenever the transfer step changes
    val codeInput = remember(tr.step) { mutableStateOf("") }
    Column(Modifier.fillMaxSize()) {
        // On step 2, back returns to step 1 and clears tr.code instead of leaving the screen. The
        // step change also resets codeInput through its remember key. From step 1, back leaves the
        // screen through m.back().
        AppBar(t.get("transfer.title"), onBack = {
            if (tr.step == 2) m.transfer = tr.copy(step = 1, code = "") else m.back()
        })
        // This resolves to the private ColumnScope overload by its longer argument list. The two
        // states are passed in, so the caller keeps ownership of them.
        TransferScreen(m, t, c, tr, idInput, codeInput)
    }
}

// Scrollable body of the subscription screen: the header with the plan title, the status
// card with the description, the action button and the payment history.
@Composable
fun ColumnScope.SubscriptionFullPage(t: Texts, c: VelteroColors, k: String, m: AppModel, date: String) {
    // Page title, with its own padding because the app bar above is left untitled.
    OneLine(t.get("subscr.title"), T.title, c.text, Modifier.padding(start = 4.dp, top = 4.dp, bottom = 16.dp))

    // status card
    val shape = RoundedCornerShape(24.dp)
    Column(Modifier.fillMaxWidth().shadow1(shape).clip(shape).background(c.surface).padding(18.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Logo(48.dp, 14.dp)
            Column(Modifier.weight(1f)) {
                // Both date and trial are passed for every kind, so each head template can use
                // whichever placeholder it needs.
                OneLine(t.fmt("subscr.head.$k", "date" to date, "trial" to m.trialText), T.sheetTitle, c.text)
                VSpace(4.dp)
                // Active and Trial get the success color, TrialEnded gets the warning color, and
                // TrialAvailable and None fall to accentInk. The dot and the status text share
                // this color.
                val statusColor = when (m.sub) { SubKind.Active, SubKind.Trial -> c.success; SubKind.TrialEnded -> c.warning; else -> c.accentInk }
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.size(8.dp).clip(CircleShape).background(statusColor))
                    OneLine(t.get("subscr.status.$k"), T.onest(weight = FontWeight.Medium, size = 14), statusColor)
                }
            }
        }
        VSpace(12.dp)
        // The description receives the remaining days, formatted by fmtDays, as its days
        // parameter.
        Txt(t.fmt("subscr.desc.$k", "days" to fmtDays(m.daysLeft)), T.onest(size = 14, lh = 1.45f), c.muted)
    }
    VSpace(14.dp)
    // Only TrialAvailable opens the Trial dialog. Every other kind, including Active, goes to the
    // paywall, and the label comes from subscr.btn.$k.
    Btn(t.get("subscr.btn.$k"), BtnKind.Primary,
        onClick = { if (m.sub == SubKind.TrialAvailable) { m.dialog = Dialog.Trial } else { m.openPaywall() } },
        modifier = Modifier.fillMaxWidth())
    VSpace(12.dp)
    Footnote(t.get("subscr.oneTime"))

    // payment history
    val payments = m.main?.payments
    if (payments != null) {
        SectionLabel(t.get("subscr.history"), gapAbove = 28.dp)
        if (payments.isEmpty()) {
            Txt(t.get("subscr.empty"), T.onest(size = 14), c.muted, Modifier.fillMaxWidth().padding(vertical = 24.dp),
                align = TextAlign.Center)
        } else {
            // The rows are drawn inside one Group card.
            Group { subscriptionPaymentRows(payments, c) }
        }
    }
}

@Composable
private fun subscriptionPaymentRows(payments: List<Payment>, c: VelteroColors) {
    payments.forEachIndexed { i, p ->
        ListRow(
            title = if (p.at > 0) fmtDateYear(p.at) else "—",
            desc = p.title.takeIf { it.isNotEmpty() }?.let { "Оплата за $it" },
            chevron = false,
            border = i > 0,
            leading = {
                Box(
                    Modifier.size(40.dp).clip(CircleShape).background(c.accentSoft),
                    contentAlignment = Alignment.Center,
                ) { Icon(Ic.card, c.accentInk, 20.dp) }
            },
            trailing = {
                OneLine(
                    fmtRub(p.amountRub) + " ₽",
                    T.onest(16, FontWeight.Bold),
                    c.text,
                )
            },
        )
    }
}

// ── Экран перехода ──────────────────────────────────────────────────────

@Composable
private fun ColumnScope.TransferScreen(
    m: AppModel,
    t: Texts,
    c: VelteroColors,
    tr: TransferState,
    idState: MutableState<String>,
    codeState: MutableState<String>,
) {
    // Held by the caller: the ID is seeded from tr.from, the code is reset when tr.step changes.
    var codeInput by codeState
    // These delegated properties read and write the caller's MutableState objects. An assignment
    // here, such as the paste handler's, therefore updates the state the outer TransferScreen
    // remembered.
    var idInput by idState

    NestedScroll {
        Column(
            Modifier
                .fillMaxWidth()
                .padding(top = 4.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Сегменты шагов: пройденные и текущий — акцент, остальные — surface2.
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // With tr.step = 1 only the first bar uses the accent color, and at 2 both do.
                // Each check on tr.step == 1 in this function treats any other step value as step
                // 2.
                for (i in 1..2) {
                    Box(
                        Modifier
                            .size(32.dp, 4.dp)
                            .clip(RoundedCornerShape(2.dp))
                            .background(if (i <= tr.step) c.accent else c.surface2),
                    )
                }
            }
            VSpace(8.dp)
            // The step number is inserted as text into the "transfer.step" template.
            Txt(t.fmt("transfer.step", "n" to tr.step.toString()), T.onest(13), c.muted)
            VSpace(18.dp)

            // Бейдж-иконка.
            Box(Modifier.size(80.dp), contentAlignment = Alignment.TopStart) {
                Logo(80.dp, 24.dp)
                // The 6 dp offset pushes the badge past the logo's corner. The bg-colored 3 dp
                // padding leaves a ring around the accent circle, separating it from the logo.
                Box(
                    Modifier
                        .align(Alignment.BottomEnd)
                        .offset(6.dp, 6.dp)
                        .size(30.dp)
                        .clip(CircleShape)
                        .background(c.bg)
                        .padding(3.dp),
                ) {
                    Box(
                        Modifier
                            .fillMaxSize()
                            .clip(CircleShape)
                            .background(c.accent),
                        contentAlignment = Alignment.Center,
                    ) { Icon(Ic.swap, c.onAccent, 14.dp) }
                }
            }
            VSpace(18.dp)
            // The title and description keys switch between the s1 and s2 variants on tr.step.
            OneLine(
                t.get(if (tr.step == 1) "transfer.s1Title" else "transfer.s2Title"),
                T.heroTitle,
                c.text,
                align = TextAlign.Center,
            )
            VSpace(6.dp)
            Txt(
                t.get(if (tr.step == 1) "transfer.s1Desc" else "transfer.s2Desc"),
                T.onest(14, lh = 1.45f),
                c.muted,
                Modifier.padding(horizontal = 12.dp),
                align = TextAlign.Center,
            )
            VSpace(20.dp)

            // Карточка ввода: лейбл, поле и подсказка.
            Column(
                Modifier
                    .fillMaxWidth()
                    .shadow1(RoundedCornerShape(24.dp))
                    .clip(RoundedCornerShape(24.dp))
                    .background(c.surface)
                    .padding(20.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // The field label is uppercased at display time, so the text entry itself is not
                // uppercase.
                Txt(
                    t.get(if (tr.step == 1) "transfer.label" else "transfer.codeLabel").uppercase(),
                    T.label,
                    c.muted,
                )
                VSpace(10.dp)

                // Only one field exists at a time, so the code field is composed only on step 2
                // and the ID field only on step 1.
                if (tr.step == 1) {
                    // Поле transferId + «Вставить из буфера».
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .height(52.dp)
                            .clip(RoundedCornerShape(16.dp))
                            .background(c.surface2)
                            .padding(end = 2.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start,
                    ) {
                        // weight(1f) gives the field all the width left over by the 48 dp paste
                        // button. The placeholder and the field are stacked in the same Box, and
                        // the placeholder is shown only while the input is empty.
                        Box(Modifier.weight(1f).padding(horizontal = 16.dp), contentAlignment = Alignment.CenterStart) {
                            if (idInput.isEmpty()) {
                                Txt(t.get("transfer.s1Placeholder"), T.mono(13), c.muted)
                            }
                            // A hardware Enter is caught and consumed by enterKey before the field
                            // sees it, and calls transferNext with idInput. The soft keyboard's
                            // Next action goes through onTransferIdAction, which reads the same
                            // state.
                            BasicTextField(
                                value = idInput,
                                onValueChange = { onTransferIdChange(idState, it) },
                                modifier = Modifier.fillMaxWidth().enterKey { m.transferNext(idInput) },
                                textStyle = T.mono(14).copy(color = c.text),
                                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
                                keyboardActions = KeyboardActions(onNext = { onTransferIdAction(m, idState) }),
                                singleLine = true,
                                cursorBrush = SolidColor(c.text),
                            )
                        }
                        // A null paste result leaves the field unchanged. Pasted text is trimmed
                        // and cut to 64 characters, so "  ab12 \n" becomes "ab12".
                        IconBtn(Ic.copy, c.text, size = 48.dp, label = "Вставить", onClick = {
                            m.platform.paste()?.let { idInput = it.trim().take(64) }
                        })
                    }
                } else {
                    // Поле кода.
                    Box(
                        Modifier
                            .fillMaxWidth()
                            .height(60.dp)
                            .clip(RoundedCornerShape(16.dp))
                            .background(c.surface2),
                        contentAlignment = Alignment.Center,
                    ) {
                        // The six placeholder dots use the same font and letter spacing as the
                        // entered code, so the empty field lines up with a filled one.
                        if (codeInput.isEmpty()) {
                            Txt("••••••", T.mono(26).copy(letterSpacing = 10.sp), c.muted)
                        }
                        // Enter, IME Done and the step-2 button all submit the same codeInput. The
                        // number keyboard only suggests digits; onTransferCodeChange keeps only digits.
                        BasicTextField(
                            value = codeInput,
                            onValueChange = { onTransferCodeChange(codeState, it) },
                            modifier = Modifier.fillMaxWidth().enterKey { m.transferSubmit(codeInput) },
                            textStyle = T.mono(26).copy(color = c.text, letterSpacing = 10.sp, textAlign = TextAlign.Center),
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Done),
                            keyboardActions = KeyboardActions(onDone = { onTransferCodeAction(m, codeState) }),
                            singleLine = true,
                            cursorBrush = SolidColor(c.text),
                        )
                    }
                }

                // The model's error text appears under the active field only when it is non-empty.
                if (tr.error.isNotEmpty()) {
                    Txt(tr.error, T.onest(12), c.danger, Modifier.padding(start = 12.dp, end = 12.dp, top = 6.dp))
                }
                VSpace(12.dp)
                // A hint row with an info icon, keyed by step.
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Icon(Ic.info, c.muted, 18.dp)
                    Txt(
                        t.get(if (tr.step == 1) "transfer.hint" else "transfer.codeHint"),
                        T.onest(13, lh = 1.3f),
                        c.muted,
                    )
                }
            }

            VSpace(16.dp)

            // CTA-кнопки.
            if (tr.step == 1) {
                // The step-1 button sends the same idInput that Enter and Next send. Its busy
                // state comes from tr.busy.
                Btn(
                    t.get("transfer.s1Btn"),
                    BtnKind.Primary,
                    Modifier.fillMaxWidth(),
                    busy = tr.busy,
                    onClick = { m.transferNext(idInput) },
                )
            } else {
                // The step-2 button submits codeInput, the same value as Enter and Done, and shows
                // tr.busy.
                Btn(
                    t.get("transfer.s2Btn"),
                    BtnKind.Primary,
                    Modifier.fillMaxWidth(),
                    busy = tr.busy,
                    onClick = { m.transferSubmit(codeInput) },
                )
                VSpace(6.dp)
                // The resend button appears only on step 2 and gets no busy state.
                Btn(
                    t.get("transfer.resend"),
                    BtnKind.Text,
                    Modifier.fillMaxWidth(),
                    onClick = { m.transferResend() },
                )
            }
        }
    }
}

/** Keyboard action on the transfer ID field: moves the transfer on with the typed ID. */
private fun KeyboardActionScope.onTransferIdAction(m: AppModel, idInput: MutableState<String>) {
    // It reads the state's value at the moment of the action, so it sends the latest typed ID.
    m.transferNext(idInput.value)
}

/** Keeps the typed transfer ID to at most 64 characters. */
private fun onTransferIdChange(idInput: MutableState<String>, it: String) {
    // Only the length is limited; the text is not trimmed, unlike the paste button. A 70-character
    // input keeps its first 64 characters.
    idInput.value = it.take(64)
}

/** Keyboard action on the code field: submits the typed transfer code. */
private fun KeyboardActionScope.onTransferCodeAction(m: AppModel, codeInput: MutableState<String>) {
    // It reads the current value, so the code sent is the same one the step-2 button would send.
    m.transferSubmit(codeInput.value)
}

/** Keeps only the digits of the typed code, at most 6 of them. */
private fun onTransferCodeChange(codeInput: MutableState<String>, v: String) {
    // Non-digits are dropped before the cut, so "a1-2 3456789" becomes "123456".
    codeInput.value = v.filter { it.isDigit() }.take(6)
}

// Runs the action when Enter or numpad Enter is pressed down.
private fun Modifier.enterKey(action: () -> Unit): Modifier = onPreviewKeyEvent {
    // onPreviewKeyEvent sees the key before the text field does. A matching KeyDown returns true,
    // which consumes it so the single-line field does not handle it. The matching key-up and all
    // other keys return false and pass through.
    if (it.type == KeyEventType.KeyDown && (it.key == Key.Enter || it.key == Key.NumPadEnter)) { action(); true } else false
}

/**
 * Uses ScreenScaffold, which hands the color set to its content as c. Back removes the top of
 * m.stack directly instead of calling m.back(), and removeLastOrNull does nothing on an empty
 * stack.
 */
@Composable
fun AboutScreen(m: AppModel) {
    val t = m.texts
    ScreenScaffold(title = t.get("settings.about"), onBack = { m.stack.removeLastOrNull() }) { c ->
        NestedScroll {
            Column(
                Modifier.fillMaxWidth().padding(top = 24.dp, bottom = 8.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // A centered header with the logo, the brand name and the build version.
                Logo(size = 96.dp, radius = 24.dp)
                VSpace(14.dp)
                OneLine(t.get("brand"), T.heroTitle, c.text)
                VSpace(4.dp)
                // The "Версия" prefix is a literal here, not a text key, unlike the other labels.
                Txt("Версия ${BuildInfo.VERSION}", T.onest(14), c.muted)
            }
            VSpace(16.dp)
            Txt(
                t.get("about.text"), T.onest(14, lh = 1.55f), c.muted,
                Modifier.fillMaxWidth().padding(horizontal = 12.dp), TextAlign.Center,
            )
            VSpace(16.dp)
            Group {
                // Privacy and terms open links by key through m.openLink. Licenses pushes another
                // screen onto the stack.
                ListRow(t.get("about.privacy"), Ic.shield, onClick = { m.openLink("privacy") })
                ListRow(t.get("about.terms"), Ic.doc, border = true, onClick = { m.openLink("terms") })
                ListRow(t.get("about.licenses"), Ic.info, border = true, onClick = { m.stack.add(Screen.Licenses) })
            }
            VSpace(24.dp)
            Txt(t.get("about.copyright"), T.onest(12), c.muted, Modifier.fillMaxWidth(), TextAlign.Center)
        }
    }
}

/**
 * License content comes ready-made from LicenseList.group, passed straight as the NestedScroll
 * content. Back pops m.stack the same way as AboutScreen.
 */
@Composable
fun LicensesScreen(m: AppModel) {
    val t = m.texts
    ScreenScaffold(title = t.get("about.licenses"), onBack = { m.stack.removeLastOrNull() }) {
        NestedScroll(content = LicenseList.group)
    }
}

@Composable
fun LogsScreen(m: AppModel) {
    val c = Veltero.colors
    val t = m.texts
    // Read once and passed to both the app bar actions and the body, so both use the same list.
    // null means the logs are still loading.
    val lines = m.logs

    Column(
        Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // While lines is null the actions get an empty list, so both action buttons stay disabled
        // until the logs are loaded.
        AppBar(
            title = t.get("logs.title"),
            onBack = { m.back() },
            actions = { LogsActionButton(c, lines ?: emptyList(), m) }
        )
        // The body has three states: a spinner while loading, an icon with the empty-state text
        // for an empty list, and otherwise the lines card.
        NestedScroll {
            // null while the log is still being read
            if (lines == null) {
                Box(
                    Modifier.fillMaxWidth().padding(top = 80.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Spinner(c.muted)
                }
            } else if (lines.isEmpty()) {
                Column(
                    Modifier.fillMaxWidth().padding(top = 80.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Icon(Ic.logs, c.muted, 24.dp)
                    VSpace(16.dp)
                    Txt(t.get("logs.empty"), T.onest(14), c.muted)
                }
            } else {
                LogsLinesCard(RoundedCornerShape(16.dp), c, lines)
            }
        }
    }
}

// Log actions on the logs screen: a copy button, then either a spinner
// while logs are being sent or a send button. Both buttons are disabled
// when there are no log lines.

@Composable
private fun LogsActionButton(c: VelteroColors, lines: List<String>, m: AppModel) {
    // hasLines enables or disables the copy and send buttons together.
    val hasLines = lines.isNotEmpty()
    IconBtn(Ic.copy, c.text, size = 48.dp, enabled = hasLines) { m.copyLogs() }
    // While logs are being sent, a spinner in a 48 dp box takes the send button's place, so the
    // app bar layout does not shift.
    if (m.logsSending) {
        Box(Modifier.size(48.dp), contentAlignment = Alignment.Center) {
            Spinner(c.muted, 18.dp)
        }
    } else {
        IconBtn(Ic.send, c.text, size = 48.dp, enabled = hasLines) { m.sendLogs() }
    }
}

// Card that lists the log lines in a monospace font.
@Composable
private fun LogsLinesCard(shape: RoundedCornerShape, c: VelteroColors, lines: List<String>) {
    // Every line is composed at once in a plain Column inside the scroll, so a long log builds one
    // text element per line.
    Column(
        Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(c.surface)
            .padding(14.dp),
    ) {
        lines.forEach {
            // Each log line is its own monospace text with a fixed 20 sp line height, so wrapped
            // and separate lines keep even spacing.
            Txt(it, T.mono(12).copy(lineHeight = 20.sp), c.muted)
        }
    }
}
