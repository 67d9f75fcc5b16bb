/*
 * Builds the support tab, the FAQ answer sheet and the support chat from AppModel. Every string
 * comes through m.texts keys, and taps call model methods such as openChat, sendMessage and back.
 * The chat list puts two fixed items before the messages, so list index = chat index + 2
 * throughout; the read-marking flow, the unread line and the end-scroll all rely on this.
 * Timestamps are epoch seconds, which chatTime turns into local clock text and Bubble draws.
 */
package ru.veltero.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import ru.veltero.app.AppModel
import ru.veltero.app.FaqItem
import ru.veltero.app.fmtDate
import ru.veltero.app.ui.AppBar
import ru.veltero.app.ui.Btn
import ru.veltero.app.ui.BtnKind
import ru.veltero.app.ui.Group
import ru.veltero.app.ui.Ic
import ru.veltero.app.ui.IconBtn
import ru.veltero.app.ui.ListRow
import ru.veltero.app.ui.OneLine
import ru.veltero.app.ui.SectionLabel
import ru.veltero.app.ui.SmallBtn
import ru.veltero.app.ui.Spinner
import ru.veltero.app.ui.Txt
import ru.veltero.app.ui.VSpace
import ru.veltero.app.ui.theme.T
import ru.veltero.app.ui.theme.Veltero

// Support tab: the hero with the chat button, the FAQ list and the Telegram link.
@Composable
fun SupportScreen(m: AppModel) {
    val c = Veltero.colors
    val t = m.texts
    // The whole tab scrolls as one column, so a long FAQ list makes the page longer rather than
    // scrolling by itself.
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)) {
        OneLine(t.get("support.title"), style = T.title, color = c.text, modifier = Modifier.padding(start = 4.dp, top = 20.dp))
        VSpace(16.dp)
        Group {
            Column(Modifier.padding(20.dp)) {
                Txt(t.get("support.heroTitle"), T.heroTitle, c.text)
                VSpace(8.dp)
                Txt(t.get("support.heroDesc"), T.small, c.muted)
                VSpace(6.dp)
                Txt(t.get("support.online"), T.caption, c.success)
                VSpace(16.dp)
                Btn(t.get("support.cta"), modifier = Modifier.fillMaxWidth(), icon = Ic.send, onClick = { m.openChat() })
            }
        }
        SectionLabel(t.get("support.faqLabel"))
        Group {
            // Rows follow the order of t.faq, and tapping one stores that item in m.faq. Only rows
            // after the first get a border.
            t.faq.forEachIndexed { i, f -> ListRow(f.q, Ic.info, border = i > 0, onClick = { m.faq = f }) }
        }
        // The Telegram row shows only when the texts give its link.
        if (t.link("telegram") != null) {
            VSpace(12.dp)
            Group { ListRow(t.get("settings.telegram"), Ic.telegram, onClick = { m.openTelegram() }) }
        }
        VSpace(TabBarClearance)
    }
}

// One FAQ item in the sheet: the question, its steps and the way on to the chat.
@Composable
fun ColumnScope.FaqSheetContent(m: AppModel, f: FaqItem) {
    val c = Veltero.colors
    Txt(f.q, T.sheetTitle, c.text)
    VSpace(12.dp)
    // A long answer scrolls inside the sheet; a short one keeps the sheet low.
    Column(Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState())) {
        f.steps.forEachIndexed { i, s ->
            Txt(if (f.steps.size > 1) "${i + 1}. $s" else s, T.onest(14, lh = 1.45f), c.text)
            VSpace(8.dp)
        }
    }
    VSpace(12.dp)
    // This button is always offered under the answer, so an unhelpful answer leads straight to the
    // chat.
    Btn(m.texts.get("support.faqNotHelped"), BtnKind.Tonal, Modifier.fillMaxWidth(), onClick = { m.openChat() })
}

// Support chat: the greeting, the messages with the unread line, quick replies and the input.
@Composable
fun ChatScreen(m: AppModel) {
    val c = Veltero.colors
    val t = m.texts
    // The draft text lives only in this composition and is lost when the screen leaves it.
    val input = remember { mutableStateOf("") }
    // Clears the field only when sendMessage accepts the text. A blank text, or one sent while
    // another is in flight, stays in the field. An accepted send that later fails is still
    // cleared, and the model reports the failure by toast.
    val send = { if (m.sendMessage(input.value)) input.value = "" }
    Column(Modifier.fillMaxSize()) {
        AppBar(t.get("support.chatTitle"), onBack = { m.back() })
        // Until the model has loaded the chat, a centred spinner takes the list's place and
        // weight.
        if (!m.chatLoaded) {
            Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) { Spinner(c.muted) }
        } else {
            // Items: a top spacer, the greeting, the messages from index 2, an end spacer; the list
            // opens at chatOpeningIndex (the unread line, else the end).
            val list = rememberLazyListState(initialFirstVisibleItemIndex = m.chatOpeningIndex)
            // Maps each visible item back to a message by subtracting the two leading items.
            // Spacers fall outside m.chat and give null, ids that are not numbers are dropped, and
            // the largest id is reported. For example, visible items 3 to 5 holding ids 2, 3 and 4
            // report 4. snapshotFlow emits again only when that maximum changes.
            LaunchedEffect(list) {
                snapshotFlow { list.layoutInfo.visibleItemsInfo.mapNotNull { m.chat.getOrNull(it.index - 2)?.id?.toLongOrNull() }.maxOrNull() }
                    .collect { id -> if (id != null) m.markChatVisible(id) }
            }
            // A message added after opening (sent or answered) scrolls the list to the end.
            val count = m.chat.size
            // shown starts at the size seen on first load, so the list keeps its opening position
            // and only later growth makes it scroll.
            val shown = remember { mutableIntStateOf(count) }
            LaunchedEffect(count) {
                // The list holds count + 3 items (top spacer, greeting, messages, end spacer), so
                // count + 2 is the last one. With 5 messages it scrolls to item 7.
                if (count > shown.intValue) list.animateScrollToItem(count + 2)
                shown.intValue = count
            }
            LazyColumn(Modifier.weight(1f).fillMaxWidth(), list, PaddingValues(horizontal = 16.dp)) {
                // This is index 0; the greeting is index 1.
                item(content = ChatTopSpacer.item)
                // The greeting passes an empty time, so Bubble draws no time line under it.
                item { Bubble(t.get("support.chatHello"), false, "") }
                itemsIndexed(m.chat) { i, msg ->
                    if (i + 2 == m.chatOpeningIndex) {
                        Box(Modifier.fillMaxWidth().padding(vertical = 8.dp).height(1.dp).background(c.accent))
                    }
                    Bubble(msg.text, msg.mine, chatTime(msg.at))
                }
                item { VSpace(8.dp) }
            }
        }
        // Quick replies until the user has written anything.
        if (m.chatLoaded && m.chat.none { it.mine }) {
            Row(Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                t.quickReplies.forEach { q -> SmallBtn(q) { m.sendMessage(q) } }
            }
        }
        Row(Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.weight(1f).clip(RoundedCornerShape(20.dp)).background(c.surface).padding(horizontal = 16.dp, vertical = 12.dp)) {
                // The placeholder and the field share one box, so the hint is drawn beneath the
                // empty field and vanishes with the first character.
                if (input.value.isEmpty()) Txt(t.get("support.chatPlaceholder"), T.onest(15), c.muted)
                // Read-only while a message is being sent.
                BasicTextField(input.value, { input.value = it }, Modifier.fillMaxWidth(), readOnly = m.chatSending,
                    textStyle = T.onest(15).copy(color = c.text), cursorBrush = SolidColor(c.accent),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send), keyboardActions = KeyboardActions(onSend = { send() }),
                    singleLine = true)
            }
            // The keyboard's Send action and this button both go through send. The button is
            // disabled while a message is in flight.
            IconBtn(Ic.send, c.accent, enabled = !m.chatSending) { send() }
        }
    }
}

/**
 * Draws one chat bubble. The user's own messages sit at the end in the accent colour, others at
 * the start on the surface colour, each at most 300 dp wide. The time line appears only for a
 * non-empty time, in a dimmer tint.
 */
@Composable
private fun Bubble(text: String, mine: Boolean, time: String) {
    val c = Veltero.colors
    Box(Modifier.fillMaxWidth().padding(vertical = 4.dp), contentAlignment = if (mine) Alignment.CenterEnd else Alignment.CenterStart) {
        Column(Modifier.widthIn(max = 300.dp).clip(RoundedCornerShape(16.dp)).background(if (mine) c.accent else c.surface)
            .padding(horizontal = 14.dp, vertical = 10.dp)) {
            Txt(text, T.onest(14, lh = 1.4f), if (mine) c.onAccent else c.text)
            if (time.isNotEmpty()) Txt(time, T.onest(11), if (mine) c.onAccent.copy(alpha = 0.7f) else c.muted)
        }
    }
}

// "14:05" today, "8 апреля, 14:05" on other days.
private fun chatTime(at: Long): String {
    // A non-positive timestamp gives an empty string, which Bubble takes as no time line.
    if (at <= 0) return ""
    // at is in epoch seconds and is read in the device's default zone, the same zone
    // LocalDate.now() uses for the today check.
    val z = Instant.ofEpochSecond(at).atZone(ZoneId.systemDefault())
    // Both parts are zero-padded, so five past nine in the morning reads 09:05.
    val hm = "%02d:%02d".format(z.hour, z.minute)
    return if (z.toLocalDate() == LocalDate.now()) hm else "${fmtDate(at)}, $hm"
}
