package ru.veltero.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import ru.veltero.app.core.ChatMessage
import ru.veltero.app.core.CoreApi
import ru.veltero.app.core.CoreState
import ru.veltero.app.core.MainInfo
import ru.veltero.app.core.UpdateState

/**
 * Holds the Compose state read by the UI; most setters are private so changes go through this
 * model.
 */
class AppModel(
    private val core: CoreApi,
    val platform: Platform,
    private val scope: CoroutineScope,
) {
    var link by mutableStateOf<CoreLink>(CoreLink.Connecting); private set
    var state by mutableStateOf(CoreState()); private set
    var main by mutableStateOf<MainInfo?>(null); private set
    var mainLoading by mutableStateOf(false); private set
    var texts by mutableStateOf(Texts()); private set

    var tab by mutableStateOf(Tab.Home)
    val stack: SnapshotStateList<Screen> = mutableStateListOf()
    var faq by mutableStateOf<FaqItem?>(null)
    var dialog by mutableStateOf<Dialog?>(null)
    var paywall by mutableStateOf<PaywallState?>(null); private set
    var toast by mutableStateOf<Toast?>(null); private set
    var theme by mutableStateOf(ThemePref.Auto); private set

    var changingServer by mutableStateOf(false); private set
    var powerBusy by mutableStateOf(false); private set
    var connectedFlashAt by mutableStateOf(0L); private set

    val chat: SnapshotStateList<ChatMessage> = mutableStateListOf()
    var chatLoaded by mutableStateOf(false); private set
    var chatSending by mutableStateOf(false); private set
    var logsSending by mutableStateOf(false); private set

    var transfer by mutableStateOf(TransferState())
    var logs by mutableStateOf<List<String>?>(null); private set

    val update: UpdateState
        get() = state.update

    var updateRequested by mutableStateOf(false); private set
    var updateQuitting by mutableStateOf(false); private set

    private var chatPoll: Job? = null
    private var payPoll: Job? = null
    private var payView: Job? = null

    // Будильник с одним слотом: повторные сигналы до чтения сливаются в один
    private val wake = Channel<Unit>(Channel.CONFLATED)

    private var mainAt = 0L
    private var updateCheckedAt = 0L
    private var installAfterPermission = false
    private var installing = false
    private var lastChangeAt = 0L

    var connectPending by mutableStateOf(false); private set
    var connectCancelled by mutableStateOf(false); private set
    var siteError by mutableStateOf(""); private set

    private var sendingPaymentFailure = false
    private var payBase = 0L
    private var chatOpeningIndex = 0
    private var toastSeq = 0L

    val sub: SubKind
        get() {
            val m = main ?: return SubKind.None
            val s = m.subscription
            // Lowercased with Locale.ROOT so "Trial" or "TRIAL" still match the "trial" prefix; a
            // null status becomes "" and matches nothing.
            val status = s?.status?.lowercase(Locale.ROOT) ?: ""
            // Активна и не истекла; expiresAt <= 0 — без срока
            val live = s != null && s.active &&
                (s.expiresAt <= 0L || s.expiresAt > nowMillis() / 1000)
            // Order matters: a live trial is checked before Active, and trialAvailable before
            // TrialEnded, so an ended trial with trialAvailable set reports TrialAvailable.
            return when {
                live && status.startsWith("trial") -> SubKind.Trial
                live -> SubKind.Active
                m.trialAvailable -> SubKind.TrialAvailable
                status.startsWith("trial") -> SubKind.TrialEnded
                else -> SubKind.None
            }
        }

    val hasAccess: Boolean
        get() = sub == SubKind.Active || sub == SubKind.Trial

    /**
     * sub is None while main is null, so this separates "not loaded yet" from "no subscription".
     */
    val subKnown: Boolean
        get() = main != null

    /**
     * Falls back to 3 days when the value is missing.
     */
    val trialText: String
        get() = fmtDays(main?.trialDays ?: 3)

    val daysLeft: Int
        get() {
            val exp = main?.subscription?.expiresAt ?: 0L
            if (exp <= 0L) return 0
            // expiresAt is in seconds, hence millis / 1000; e.g. 90000 s left gives (90000 +
            // 86399) / 86400 = 2 days.
            val left = exp - nowMillis() / 1000
            // неполные сутки считаем за целые
            return if (left <= 0L) 0 else ((left + 86399) / 86400).toInt()
        }

    // Секунды до конца подписки, если она скоро кончается, иначе null
    val endingSoon: Long?
        get() {
            if (!hasAccess) return null
            val exp = main?.subscription?.expiresAt ?: 0L
            if (exp <= 0L) return null
            // Null if already expired (under 1 s left) or further off than the threshold, which
            // differs for trial and paid.
            return (exp - nowMillis() / 1000).takeIf {
                it >= 1L && it <= endingSoonSec(sub == SubKind.Trial)
            }
        }
}
