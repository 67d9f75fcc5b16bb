package ru.veltero.app

import androidx.compose.runtime.Immutable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import ru.veltero.app.core.CoreApi
import ru.veltero.app.core.Tunnel
import ru.veltero.app.ui.Ic

class AppModel(
    private val core: CoreApi,
    private val platform: Platform,
    private val scope: CoroutineScope,
) {

    val stack = SnapshotStateList<Screen>()
    private var chatPoll: Job? = null

    /** If the tunnel dropped: restart it. */
    fun paySuccessDone() {
        paywall = null
        showToast(texts.get("toasts.subPaid"), Ic.check)
        // Only Off or Error triggers a connect; a tunnel that is starting or up is left alone.
        if (state.tunnel == Tunnel.Off || state.tunnel == Tunnel.Error) coreCall { core.connect() }
    }

    // ---- ACCOUNT TRANSFER ----
    fun openTransfer() {
        transfer = TransferState()
        stack.add(Screen.Transfer)
    }
    fun transferNext(input: String) {
        // Input is trimmed and uppercased, and the own short id is uppercased too, so " ab12 "
        // still counts as the user's own id "AB12".
        val v = input.trim().uppercase()
        val err = when {
            v.isEmpty() -> texts.get("transfer.errEmpty")
            // With no own short id yet, the self check is skipped.
            state.shortId.isNotEmpty() && v == state.shortId.uppercase() -> texts.get("transfer.errSelf")
            else -> ""
        }
        transfer = transfer.copy(from = v, error = err)
        if (err.isNotEmpty()) return
        // Busy is set only after local validation passes, so an input error never locks the form.
        transfer = transfer.copy(busy = true)
        scope.launch {
            val r = api("transfer_request", buildJsonObject { put("from", v) })
            if (r.ok) transfer = transfer.copy(step = 2, code = "", error = "", busy = false)
            else transfer = transfer.copy(error = r.message.ifEmpty { texts.get("transfer.errGeneric") }, busy = false)
        }
    }
    fun transferResend() {
        scope.launch {
            // Resends to the id that passed validation in transferNext, not to fresh input.
            val r = api("transfer_request", buildJsonObject { put("from", transfer.from) })
            if (r.ok) showToast(texts.get("transfer.resent"), Ic.send)
            else showToast(r.message.ifEmpty { texts.get("toasts.failed") }, Ic.info)
        }
    }
    fun transferSubmit(code: String) {
        // Non-digits are dropped, so "12-34" becomes "1234"; fewer than 4 digits fails without a
        // request.
        val c = code.filter { it.isDigit() }
        if (c.length < 4) { transfer = transfer.copy(code = c, error = texts.get("transfer.errCodeEmpty")); return }
        transfer = transfer.copy(code = c, error = "", busy = true)
        scope.launch {
            val r = api("transfer_confirm", buildJsonObject {
                put("from", transfer.from)
                put("code", c)
            })
            if (!r.ok) {
                transfer = transfer.copy(error = r.message.ifEmpty { texts.get("transfer.errGeneric") }, busy = false)
                return@launch
            }
            // Transfer state is reset before the stack is cleared, so a later openTransfer starts
            // at step 1.
            transfer = TransferState()
            // back to the settings tab on a clean stack
            stack.clear()
            tab = Tab.Settings
            refreshMain()
            showToast(texts.get("transfer.done"), Ic.check)
        }
    }

    // ---- SUPPORT CHAT ----
    fun openChat() {
        faq = null
        // Opening again while the chat is already on top pushes no second copy and leaves the
        // running poll alone.
        if (stack.lastOrNull() == Screen.Chat) return
        chatLoaded = false
        stack.add(Screen.Chat)
        // poll while the screen is open; the coroutine ends when left.
        // A previous poll is stopped first so only one loop runs.
        chatPoll?.cancel()
        chatPoll = scope.launch {
            // The top of the stack is checked on every pass, so the loop ends within one 5 s delay
            // after another screen is pushed or the chat is popped.
            while (isActive && stack.lastOrNull() == Screen.Chat) {
                loadMessages()
                delay(5_000)
            }
        }
    }

    // Per-user key (account switching does not mix users' read positions).
    // Stored via the platform prefs, NOT the Compose state (does not re-render).
    private val chatReadKey get() = "support.lastRead.${state.shortId}"

    var chatOpeningIndex = 0
        private set

    /**
     * Saves the highest message id the user has seen in the chat.
     * It never moves backwards.
     */
    fun markChatVisible(id: Long) {
        // A missing or non-numeric stored value counts as 0, so the first positive id is always
        // saved.
        val last = platform.loadPref(chatReadKey)?.toLongOrNull() ?: 0L
        // Only a strictly larger id is written, so seeing an older message after scrolling back
        // keeps the saved position.
        if (id > last) platform.savePref(chatReadKey, id.toString())
    }

}

// ===== POWER =====
@Immutable
data class PowerUi(
    val main: String,       // big button text: Turn on / Connecting… / Verifying… / Turn off / Failed to connect / No device subscription
    val sub: String,        // subtitle under the button
    val lit: Boolean,       // button on: green, tinted panel
    val busy: Boolean,      // pulsing dots instead of icons
    val mainEnabled: Boolean, // true when pressing the button does something: connect / disconnect / retry. False during service work and on an empty/expired subscription.
    val chip: String,       // connect speed "<ms> ms" when the tunnel is up, "Not protected" when off
    val chipDim: Boolean,   // dimmed chip (no protection)
    val chipGood: Boolean,  // green chip (connected)
    val warnIconBg: Color,
    val warnIconTint: Color,
)

enum class StartBanner { NeedTrusted, NeedPermission, PermissionDenied }

@Immutable
data class DayZone(
    val start: Long,        // ms, 0:00
    val years: IntArray,
    val months: IntArray,   // 1..12
    val days: IntArray,     // 1..31 (valid for the year/month)
)

/**
 * Every screen other than week or month maps to QUARTER.
 */
fun Screen.analyticsPeriod(): AnalyticsPeriod = when (this) {
    Screen.AnalyticsWeek -> AnalyticsPeriod.WEEK
    Screen.AnalyticsMonth -> AnalyticsPeriod.MONTH
    else -> AnalyticsPeriod.QUARTER
}

@Immutable
data class TransferState(
    val step: Int = 1,   // 1: enter short id, 2: enter code from the new phone
    val from: String = "",
    val code: String = "",
    val error: String = "",
    val busy: Boolean = false,
)

/** One bubble in the support chat. */
@Immutable
data class ChatBubble(
    val id: Long,           // message id from the core (for keys and ordering)
    val from: String,       // message sender id from the core (user/support/ai), identifier
    val text: String,
    val time: String,
    val statusLabel: String, // "" | "Sent" | "Delivered" | "Read" | "Sending…" | "Not sent…" | "New"
    val isMine: Boolean = false, // false: support / AI / server splash-reply
    val pending: Boolean = false, // not yet sent; Retry may follow a send error
)

@Immutable
data class FaqItem(val q: String, val a: String)

fun infoScreenIcon(screen: Screen): ImageVector = when (screen) {
    Screen.WhyNeeded    -> Ic.shield
    Screen.ServerNotes  -> Ic.alert
    Screen.SpeedZoneDetail -> Ic.bolt
    Screen.TunnelOnOff  -> Ic.power
    Screen.FreeVsPaid   -> Ic.stats
    else -> Ic.info
}
