package ru.veltero.app

import androidx.compose.runtime.Immutable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import ru.veltero.app.core.ApiResult
import ru.veltero.app.core.ChatMessage
import ru.veltero.app.core.CoreApi
import ru.veltero.app.core.CoreRefused
import ru.veltero.app.core.CoreState
import ru.veltero.app.core.CoreUnavailable
import ru.veltero.app.core.MainInfo
import ru.veltero.app.core.Plan
import ru.veltero.app.core.Subscription
import ru.veltero.app.core.Tunnel
import ru.veltero.app.core.UpdateState
import ru.veltero.app.core.parseMessages
import ru.veltero.app.core.str
import ru.veltero.app.ui.Ic

/**
 * 6 × 60 × 60,000 = 21,600,000 ms.
 */
private const val UPDATE_CHECK_INTERVAL = 6 * 60 * 60_000L  // не чаще раз в 6 ч

/**
 * Holds the Compose state read by the UI; most setters are private so changes go through this
 * model.
 */
class AppModel(
    internal val core: CoreApi,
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

    // Идёт запрос на подключение.
    var connectPending by mutableStateOf(false); private set
    // Пользователь отменил подключение, пока оно шло.
    var connectCancelled by mutableStateOf(false); private set
    var siteError by mutableStateOf(""); private set

    // Не даёт запустить повторную отправку отчёта, пока идёт текущая.
    private var sendingPaymentFailure = false
    private var payBase = 0L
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

    fun start() {
        // стартовая тема из настроек
        theme =
            when (platform.loadPref("theme")) {
                "dark" -> ThemePref.Dark
                "light" -> ThemePref.Light
                else -> ThemePref.Auto
            }

        // цикл состояния ядра
        scope.launch { stateLoop() }
        // подтягивание main: каждые 5 с пока пусто, потом раз в минуту
        scope.launch {
            while (isActive) {
                if (link == CoreLink.Ok) refreshMain()
                delay(if (main == null) 5_000 else 60_000)
            }
        }
        // фоновая проверка обновления — раз в ~6 ч, без дёрганья чаще
        scope.launch {
            while (isActive) {
                delay(60_000)
                if (link == CoreLink.Ok &&
                    nowMillis() - updateCheckedAt >= UPDATE_CHECK_INTERVAL
                ) checkUpdate()
            }
        }
    }

    private suspend fun stateLoop() {
        var after: Long? = null
        var firstOk = true
        var failures = 0
        while (scope.isActive) {
            try {
                val s = core.state(after)
                applyState(s)
                after = s.seq
                failures = 0
                if (link != CoreLink.Ok) {
                    link = CoreLink.Ok
                    // Only the first switch to Ok triggers the immediate refresh and update check;
                    // later reconnects rely on the timer loops.
                    if (firstOk) {
                        firstOk = false
                        scope.launch {
                            refreshMain()
                            checkUpdate()    // обновления проверяем в фоне
                        }
                    }
                }
            } catch (e: CancellationException) {
                // Rethrow cancellation, or the generic Exception branch below would swallow it and
                // keep the loop running after the scope is cancelled.
                throw e
            } catch (e: CoreUnavailable) {
                link = CoreLink.Down(e.reason)
                after = null
                // Retry after 2 s, or sooner if a signal arrives on wake.
                withTimeoutOrNull(2_000) { wake.receive() }
            } catch (_: Exception) {
                after = null
                failures++
                if (failures >= 3) link = CoreLink.Down(CoreUnavailable.Reason.NotRunning)
                withTimeoutOrNull(2_000) { wake.receive() }
            }
        }
    }

    /** Принимает новое состояние ядра и запускает то, что нужно при его смене */
    private fun applyState(s: CoreState) {
        // The old state is kept so each check below compares the previous value with the new one.
        val prev = state
        // Переход Connecting → On — запоминаем момент для экрана быстрого успеха
        if (prev.tunnel == Tunnel.Connecting && s.tunnel == Tunnel.On) connectedFlashAt = nowMillis()
        // API ядра снова доступно или нет подписки — освежаем «главное»
        if ((s.apiOk && !prev.apiOk) || s.errorCode == "no_subscription") scope.launch { refreshMain() }
        state = s
        // Обновление запрошено и только что стало готово — ставим
        if (updateRequested && s.update.state == "ready" && prev.update.state != "ready") scope.launch { installUpdate() }
        // Ошибка обновления снимает запрос на установку
        if (s.update.state == "error" && prev.update.state != "error") updateRequested = false
    }

    fun retryCore() { wake.trySend(Unit) }

    /**
     * Вызов ядра: при любом сбое, кроме отмены, отдаёт !ok вместо исключения.
     */
    internal suspend fun api(cmd: String, args: JsonObject = JsonObject(emptyMap())): ApiResult =
        try { core.api(cmd, args) } catch (e: CancellationException) { throw e } catch (e: Exception) {
            ApiResult(false, null, "core", "")
        }

    /** Возврат на экран: освежаем главное и проверяем обновление, если давно этого не делали */
    fun onForeground() {
        if (link != CoreLink.Ok) return // нет связи с ядром — делать нечего
        // Ждём оплату — сразу проверяем её, минуя паузу ниже
        if (paywall?.step == PaywallState.Step.Waiting) { scope.launch { checkPaid() }; return }
        // Главное освежаем, если с прошлого раза прошло больше 5 секунд
        if (nowMillis() - mainAt > 5_000) scope.launch { refreshMain() }
        // Проверка обновления — раз в 6 часов; после выдачи разрешения ставим готовое обновление
        if (nowMillis() - updateCheckedAt >= UPDATE_CHECK_INTERVAL) scope.launch { checkUpdate() }
        if (installAfterPermission && update.state == "ready") {
            // The flag is cleared first, so the update is installed only once.
            installAfterPermission = false
            scope.launch { installUpdate() }
        }
    }

    suspend fun refreshMain() {
        // The time is taken before the call, so the 5-second pause in onForeground also follows
        // failed attempts.
        mainAt = nowMillis()
        mainLoading = true
        val r = api("main")
        mainLoading = false
        val o = r.data as? JsonObject
        // A failed or non-object reply keeps the previous main and texts.
        if (!r.ok || o == null) return
        val parsed = MainInfo.parse(o)
        main = parsed
        texts = Texts(parsed.content)
        remindIfEnding()
        // Отчёт о сбое оплаты — отдельной сопрограммой, не дожидаясь его
        scope.launch { sendPaymentFailure() }
    }

    // Запоминаем конец подписи и напоминаем о нём не чаще раза в день.
    private suspend fun remindIfEnding() {
        val trial = sub == SubKind.Trial
        platform.rememberSubscriptionEnd(
            if (hasAccess) main?.subscription?.expiresAt ?: 0L else 0L,
            trial,
        )
        val left = endingSoon ?: return
        val (y, mo, d) = localDate(nowMillis() / 1000)
        val day = "$y-$mo-$d"
        // The day is saved before notifying, so a failed notification is not retried that day.
        if (platform.loadPref(REMIND_DAY_PREF) == day) return
        platform.savePref(REMIND_DAY_PREF, day)
        val (title, text) = reminderTexts(texts, left, trial)
        runCatching { platform.notify(title, text) }
    }

    // ===== Обновление клиента =====

    private suspend fun checkUpdate() {
        // The time is recorded before the request, so a failed check also counts as a check.
        updateCheckedAt = nowMillis()
        val r = corePost(
            "/v1/update/check",
            buildJsonObject { put("version", BuildInfo.VERSION) },
        ) ?: return
        (r["update"] as? JsonObject)?.let { state = state.copy(update = UpdateState.parse(it)) }
    }

    // null — запрос к ядру не удался; отмена корутины пробрасывается дальше.
    private suspend fun corePost(path: String, body: JsonObject = JsonObject(emptyMap())): JsonObject? =
        try { core.post(path, body) } catch (e: CancellationException) { throw e }
        catch (e: Exception) { null }

    fun openUpdate() {
        if (update.available) {
            dialog = Dialog.Update
        }
    }

    // ===== Выход =====

    // Туннель ещё идёт или вот-вот начнётся.
    val tunnelLive get() = connectPending
        || state.tunnel == Tunnel.On || state.tunnel == Tunnel.Connecting

    // Спрашиваем перед выходом, если туннель жив или должен быть включён.
    val quitAsks get() = tunnelLive || (state.wantOn ?: (state.tunnel != Tunnel.Off))

    fun requestQuit() {
        if (quitAsks) dialog = Dialog.Quit
        else platform.quit()
    }

    // Ждём ядро не дольше 8 с и выходим в любом случае.
    fun confirmQuit() {
        dialog = null
        connectCancelled = true
        scope.launch {
            runCatching {
                // Errors and the 8-second timeout from the quit step are both absorbed, so
                // platform.quit always runs afterwards.
                withTimeoutOrNull(8_000) {
                    ConfirmQuitStep(this@AppModel).run()
                }
            }
            platform.quit()
        }
    }

    // Кнопка обновления. Не-auto — только открываем ссылку на загрузку.
    fun startUpdate() {
        dialog = null
        val u = update
        if (!u.available) return

        if (!u.auto) {
            if (!platform.openUrl(u.url)) showToast(texts.get("update.noLink"), Ic.info)
            return
        }
        // Уже идёт загрузка или установка, или выход уже начат — второй раз не запускаем.
        if (u.state == "downloading" || u.state == "installing" || updateQuitting) return
        // Set before launching so applyUpdate, called from here or elsewhere, installs once the
        // file is ready.
        updateRequested = true
        scope.launch {
            // Файл уже скачан — сразу к установке.
            if (update.state == "ready") { installUpdate(); return@launch }
            // `null` — ядро не ответило.
            val r = corePost("/v1/update/download")
            // Clearing the flag stops a later "ready" state from installing without a new request.
            if (r == null) {
                updateRequested = false
                showToast(texts.get("update.errNetwork"), Ic.info)
                return@launch
            }
            // No return here: an "update" object in the same answer is still applied below.
            if ((r["ok"] as? JsonPrimitive)?.content == "false") {
                updateRequested = false
                showToast(str(r, "message").ifEmpty { texts.get("update.errGeneric") }, Ic.info)
            }
            // Сразу отсюда — не ждём тик.
            (r["update"] as? JsonObject)?.let { applyUpdate(UpdateState.parse(it)) }
        }
    }

    // Запрошенное пользователем обновление ставим, как только файл стал готов.
    private fun applyUpdate(u: UpdateState) {
        val prev = state.update.state
        state = state.copy(update = u)
        // Install only on the change into "ready", so repeated updates that are already "ready" do
        // not launch a second install.
        if (updateRequested && u.state == "ready" && prev != "ready") {
            scope.launch { installUpdate() }
        }
    }

    private suspend fun installUpdate() {
        if (installing) return
        // Blocks concurrent installs; the finally block always clears it.
        installing = true
        try {
            updateRequested = false
            val data = corePost("/v1/update/install")
            val okRaw = data?.get("ok") as? JsonPrimitive
            // A null response or an explicit "false" counts as failure; a missing "ok" is treated
            // as success.
            if (data == null || okRaw?.content == "false") {
                val msg = data?.str("message")?.takeIf { it.isNotEmpty() } ?: texts.get("update.errGeneric")
                showToast(msg, Ic.info)
                return
            }
            // If the response has no "update" object, the already known update is installed.
            val pkg = (data["update"] as? JsonObject)?.let { UpdateState.parse(it) } ?: update

            // Ядро само ставит обновление — приложению остаётся только закрыться.
            if (platform.coreInstallsUpdates) {
                // Set before the pause so the quitting state is visible for the 1.5 s.
                updateQuitting = true
                // Короткая пауза перед закрытием приложения.
                delay(1500)
                platform.quit()
                return
            }

            when (platform.installPackage(pkg.file)) {
                "ok" -> Unit
                "permission" -> dialog = Dialog.InstallPermission
                else -> showToast(texts.get("update.errInstall"), Ic.info)
            }
        } finally {
            // Сбрасываем при любом исходе.
            installing = false
        }
    }

    /** Открыть системные настройки разрешения установки приложений. */
    fun openInstallPermission() {
        dialog = null
        installAfterPermission = true
        if (!platform.openInstallPermission()) {
            showToast(texts.get("update.errInstall"), Ic.info)
        }
    }

    /** Показывать pending-заглушку: подключение идёт и не отменено. */
    val startingVpn: Boolean get() = connectPending && !connectCancelled

    /**
     * Единая кнопка питания: если подключение идёт, тап отменяет его; если VPN
     * включён — выключает; иначе включает или ведёт в trial/paywall.
     */
    fun power() {
        if (connectPending || state.tunnel == Tunnel.Connecting) {
            // A second tap while the cancel is still pending is ignored, so only one disconnect is
            // sent.
            if (connectCancelled && connectPending) return // disconnect уже ушёл — повторный тап ничего не делает
            connectCancelled = true
            // The tunnel shows Off right away; the disconnect result replaces this state later.
            state = state.copy(tunnel = Tunnel.Off)
            scope.launch {
                try {
                    applyState(core.disconnect())
                } catch (e: Throwable) {
                    // On failure only a toast appears, and the local Off state is kept.
                    showToast(texts.get("toasts.failed"), Ic.info)
                }
            }
            return
        }
        // This check comes after the cancel branch, so a pending connect can still be cancelled
        // while busy.
        if (powerBusy) return
        // Ошибка no_subscription при уже известной подписке без доступа — ведём в trial/paywall.
        if (state.tunnel == Tunnel.Error && state.errorCode == "no_subscription" && subKnown && !hasAccess) {
            if (sub == SubKind.TrialAvailable) {
                dialog = Dialog.Trial
                return
            }
            openPaywall()
            return
        }
        when (state.tunnel) {
            Tunnel.On, Tunnel.Connecting -> coreCall { core.disconnect() }

            else -> when {
                hasAccess -> connectCall()
                // Подписка ещё не известна — всё равно пробуем подключиться.
                !subKnown -> connectCall()
                sub == SubKind.TrialAvailable -> dialog = Dialog.Trial
                else -> openPaywall()
            }
        }
    }

    /**
     * Поднять туннель с pending-заглушкой; если пользователь успел отменить,
     * оставляем текущее состояние.
     */
    private fun connectCall() {
        connectPending = true
        // Clear any earlier cancel, or this attempt's result would be dropped too.
        connectCancelled = false
        coreCall {
            try {
                val s = core.connect()
                // Пользователь успел отменить — ответ connect не применяем.
                if (connectCancelled) state else s
            } finally {
                // Cleared even if connect throws, so the pending placeholder never sticks.
                connectPending = false
            }
        }
    }

    /** Runs a core call in the background and applies the state it returns.
     *  Cancellation passes through; any other failure is shown as a toast, with the
     *  core's refusal message when there is one, otherwise the generic failure text. */
    private fun coreCall(block: suspend () -> CoreState) {
        // The button is locked before the call starts and released when it ends
        powerBusy = true
        scope.launch {
            try { applyState(block()) }
            catch (e: CancellationException) { throw e }
            catch (e: Exception) {
                // Failures other than CoreRefused give an empty message and fall back to the
                // generic text.
                val msg = (e as? CoreRefused)?.message.orEmpty()
                showToast(msg.ifEmpty { texts.get("toasts.failed") }, Ic.info)
            } finally {
                powerBusy = false
            }
        }
    }

    fun confirmTrial() {
        dialog = null
        scope.launch {
            val r = api("start_trial")
            // On refusal the trial flow stops here, with no refresh or connect.
            if (!r.ok) { showToast(r.message.ifEmpty { texts.get("toasts.failed") }, Ic.info); return@launch }
            refreshMain()
            showToast(texts.get("toasts.trialStarted"), Ic.gift)
            stack.clear(); tab = Tab.Home
            connectCall()
        }
    }

    /** Server changes are throttled to one per 30 s */
    fun changeServer() {
        // Taps are ignored while a change is in flight.
        if (changingServer) return
        val wait = COOLDOWN_MS - (nowMillis() - lastChangeAt)
        if (wait > 0L) {
            // Rounds the remaining wait up to whole seconds, so 1 ms shows 1 s and 29,001 ms shows
            // 30 s.
            val sec = (wait + 999) / 1000
            showToast(texts.fmt("toasts.changeWait", "s" to sec.toString()), Ic.info)
            return
        }
        changingServer = true
        scope.launch {
            val start = nowMillis()
            var refusal = ""
            var ok = false
            try {
                applyState(core.changeServer())
                ok = true
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (e is CoreRefused) refusal = e.message.orEmpty()
            }
            // Keep the changing state on screen for at least CHANGING_MIN_MS
            val shown = nowMillis() - start
            // If the core answered in 300 ms, this waits the remaining 600 ms.
            if (shown < CHANGING_MIN_MS) delay(CHANGING_MIN_MS - shown)
            changingServer = false
            // Only a successful change starts the cooldown, and it is timed from after the minimum
            // display delay, so a failed attempt can be retried at once.
            if (ok) lastChangeAt = nowMillis()
            if (!ok) showToast(refusal.ifEmpty { texts.get("toasts.failed") }, Ic.info)
            else if (state.tunnel == Tunnel.On) showToast(texts.get("toasts.serverChanged"), Ic.refresh)
        }
    }

    fun setMode(m: Int) {
        if (m == state.mode) return
        state = state.copy(mode = m) // Toggled instantly, then sent to the core
        scope.launch {
            try { applyState(core.settings(mode = m)) }
            catch (_: Throwable) { showToast(texts.get("toasts.failed"), Ic.info) }
        }
    }

    private companion object {
        const val COOLDOWN_MS = 30_000L
        const val CHANGING_MIN_MS = 900L
    }

/* ── actions ─────────────────────────── */

    /** Instant toggle + apply; toasts on error. */
    fun toggleService(id: String) {
        // An id that is missing or off gives true, so the toggle switches it on.
        val on = state.services.find { it.id == id }?.on != true
        state = state.copy(services = state.services.map {
            if (it.id == id) it.copy(on = on) else it
        })
        scope.launch {
            // Only the changed id is sent.
            runCatching { applyState(core.settings(services = mapOf(id to on))) }
                .onFailure { showToast(texts.get("toasts.failed"), Ic.info) }
        }
    }

    /** Instant toggle + apply; toasts on error. */
    fun toggleAndroidApp(packageName: String) {
        val on = state.androidApps.find { it.packageName == packageName }?.on != true
        state = state.copy(androidApps = state.androidApps.map {
            if (it.packageName == packageName) it.copy(on = on) else it
        })
        scope.launch {
            runCatching { applyState(core.settings(apps = mapOf(packageName to on))) }
                .onFailure { showToast(texts.get("toasts.failed"), Ic.info) }
        }
    }

    /** Validate + add a site; returns true on success (caller closes its sheet). */
    fun addSite(input: String): Boolean {
        val d = normDomain(input)
        // An empty string means the input passed both checks.
        siteError = when {
            !isDomain(d) -> texts.get("mode.errInvalid")
            d in state.sites -> texts.get("mode.errDup")
            else -> ""
        }
        if (siteError.isNotEmpty()) return false
        // Kept so a failed save can put the earlier list back.
        val before = state.sites
        // The new domain goes first; the full list is sent, not just the addition.
        val list = listOf(d) + before
        state = state.copy(sites = list)
        scope.launch {
            runCatching { applyState(core.settings(sites = list)) }
                .onSuccess {
                    showToast(texts.get("toasts.siteAdded"))
                }
                .onFailure { e ->
                    state = state.copy(sites = before)
                    val refused = e as? CoreRefused
                    // Only a core refusal with code "bad_site" becomes a site error under the
                    // input; any other failure shows a toast instead.
                    if (refused?.code == "bad_site") {
                        siteError = refused.message ?: texts.get("mode.errInvalid")
                    } else {
                        showToast(texts.get("toasts.failed"), Ic.info)
                    }
                }
        }
        // Returns true before the core answers, so a later refusal appears through siteError and
        // the restored list.
        return true
    }

    fun removeSite(d: String) {
        // Sending a domain not in the list still sends the unchanged full list.
        val list = state.sites - d
        state = state.copy(sites = list)
        scope.launch {
            runCatching { applyState(core.settings(sites = list)) }
                .onFailure { showToast(texts.get("toasts.failed"), Ic.info) }
        }
    }

    fun clearSiteError() { siteError = "" }

    fun openTelegram() {
        val url = texts.link("telegram")
        if (url == null || !platform.openUrl(url)) showToast(texts.get("toasts.noLink"), Ic.info)
    }

    fun openLink(name: String) {
        val url = texts.link(name)
        if (url == null || !platform.openUrl(url)) showToast(texts.get("toasts.noLink"), Ic.info)
    }

    fun copyId() {
        if (state.shortId.isEmpty()) return
        platform.copy(state.shortId)
        showToast(texts.get("toasts.idCopied"), Ic.copy)
    }

    fun copyTransferCode() {
        val code = main?.transferCode ?: return
        platform.copy(code)
        showToast(texts.get("toasts.codeCopied"), Ic.copy)
    }

    fun plans(): List<Plan> =
        (main?.plans ?: emptyList()).sortedWith(PlanDaysComparator())

    fun openPaywall() {
        val ps = plans()
        // По умолчанию — тариф примерно на три месяца (85–95 дней), иначе первый.
        val default = ps.firstOrNull { it.days in 85..95 } ?: ps.firstOrNull()
        // With no plans the code is "", which pay rejects.
        paywall = PaywallState(plan = default?.code ?: "")
        if (ps.isEmpty()) {
            // Тарифов нет в кэше — подгружаем и подставляем тариф по умолчанию.
            scope.launch {
                refreshMain()
                val reloaded = plans()
                // The plan is filled only if none was picked meanwhile; a closed paywall stays null.
                if (paywall?.plan.isNullOrEmpty()) {
                    paywall =
                        paywall?.copy(
                            plan = (reloaded.firstOrNull { it.days in 85..95 } ?: reloaded.firstOrNull())?.code ?: ""
                        )
                }
            }
        }
    }

    // Открыть paywall, как только придут тарифы (ждём не дольше 20 с); если он уже открыт —
    // не трогаем.
    fun openPaywallWhenReady() {
        scope.launch {
            // On timeout the code still goes on and opens the paywall, possibly with no plans.
            withTimeoutOrNull(20_000) { snapshotFlow { plans() }.first { it.isNotEmpty() } }
            if (paywall == null) {
                stack.clear()
                tab = Tab.Home
                openPaywall()
            }
        }
    }

    // Перезагрузить тарифы и подставить тариф по умолчанию.
    fun reloadPlans() {
        scope.launch {
            refreshMain()
            val ps = plans()
            paywall =
                paywall?.copy(
                    plan = (ps.firstOrNull { it.days in 85..95 } ?: ps.firstOrNull())?.code ?: "",
                    error = ""
                )
        }
    }

    fun pickPlan(code: String) {
        paywall = paywall?.copy(plan = code, error = "")
    }

    fun closePaywall() {
        payView?.cancel()
        payPoll?.cancel()
        paywall = null
    }

    fun pay(method: String) {
        val pw = paywall ?: return
        // Loading is set before the request, so a second tap while it runs returns here.
        if (pw.step != PaywallState.Step.Choose || pw.plan.isEmpty()) return
        paywall = pw.copy(step = PaywallState.Step.Loading, error = "")
        scope.launch {
            val r =
                api("create_payment", buildJsonObject { put("plan", pw.plan); put("method", method) })
            // The link may come as a bare string or in "url", then "payment_url"; anything else gives
            // "", which fails the http check.
            val url = when (val d = r.data) {
                is JsonPrimitive -> d.content
                is JsonObject -> str(d, "url").ifEmpty { str(d, "payment_url") }
                else -> ""
            }
            if (r.ok && url.startsWith("http")) {
                // Base is 0 when there is no active subscription.
                val base = main?.subscription?.takeIf(Subscription::active)?.expiresAt ?: 0L
                // Шаг ожидания со ссылкой и базой продления; browserFailed, viewFailed и returnedOk
                // сбрасываются в false, viewOpen остаётся как есть.
                paywall = paywall?.copy(
                    step = PaywallState.Step.Waiting, url = url, baseExpiry = base,
                    browserFailed = false, viewFailed = false, returnedOk = false,
                )
                watchPayment(base)
                openPayView(url)
            } else {
                // Отчёт о сбое создания платежа: при сбоях сети/ядра или если ссылка не пришла.
                if (!r.ok) {
                    // A failed response is reported only for these errors; a successful response without an
                    // http link is always reported.
                    if (r.error in setOf("payments_unavailable", "core", "server_unreachable", "internal"))
                        reportPaymentFailure("checkout_request")
                } else reportPaymentFailure("checkout_request")
                val msg =
                    when (r.error) {
                        "payments_unavailable" -> r.message.ifEmpty { texts.get("pay.unavailable") }
                        else -> r.message.ifEmpty { texts.get("toasts.failed") }
                    }
                paywall = paywall?.copy(step = PaywallState.Step.Choose, error = msg)
            }
        }
    }

    private fun payUrls(link: String, def: String): List<String> =
        listOfNotNull(texts.link(link), def).distinct()

    private fun openPayView(url: String) {
        // Only one viewer runs at a time, so a repeat call while it is open does nothing.
        if (payView?.isActive == true) return
        paywall = paywall?.copy(error = "", viewFailed = false, viewOpen = true)
        payView = scope.launch {
            val r = try {
                platform.payInApp(
                    url,
                    texts.get("pay.title"),
                    payUrls("pay_ok", "https://pay.service.example/ok"),
                    payUrls("pay_fail", "https://pay.service.example/fail"),
                )
            } catch (e: CancellationException) {
                // Rethrowing matters: when checkPaid cancels payView after a successful payment,
                // the coroutine must stop here and not be treated as Unavailable.
                throw e
            } catch (e: Exception) {
                PayResult.Unavailable
            }
            paywall = paywall?.copy(viewOpen = false)
            // If polling already reached Success, or the step left Waiting while the viewer was
            // open, the viewer's result is ignored.
            if (paywall?.step != PaywallState.Step.Waiting) return@launch
            when (r) {
                PayResult.Ok -> {
                    paywall = paywall?.copy(returnedOk = true)
                    checkPaid()
                }

                PayResult.Fail -> {
                    // Polling stops because the user is sent back to choosing.
                    payPoll?.cancel()
                    paywall = paywall?.copy(step = PaywallState.Step.Choose, error = texts.get("pay.failed"))
                }

                PayResult.Closed -> checkPaid()

                PayResult.Unavailable -> {
                    val opened = platform.openUrl(url)
                    // Встроенный просмотр недоступен — открываем страницу во внешнем
                    // браузере; если и это не вышло, сообщаем о сбое.
                    if (!opened) reportPaymentFailure("viewer")
                    paywall = paywall?.copy(browserFailed = !opened, viewFailed = true)
                }

                // Страница оплаты не загрузилась — отправляем причину сбоя.
                PayResult.LoadTimeout, PayResult.HttpError, PayResult.LoadFailed -> {
                    val reason = when (r) {
                        PayResult.LoadTimeout -> "timeout"
                        PayResult.HttpError -> "http"
                        else -> "network"
                    }
                    reportPaymentFailure(reason)
                    paywall = paywall?.copy(error = texts.get("pay.loadFailed"))
                }
            }
        }
    }

    /**
     * Запоминает причину сбоя оплаты и отправляет отчёт в фоне.
     */
    private fun reportPaymentFailure(reason: String) {
        // The reason is saved before sending, so if the request fails it stays pending for the
        // next send.
        platform.savePref("pendingPaymentFailure", reason)
        scope.launch { sendPaymentFailure() }
    }

    private suspend fun sendPaymentFailure() {
        if (sendingPaymentFailure) return
        // An empty value means nothing is pending, because a successful send stores "".
        val reason = platform.loadPref("pendingPaymentFailure")?.takeIf { it.isNotEmpty() } ?: return
        sendingPaymentFailure = true
        try {
            val r = api("payment_page_failure", buildJsonObject { put("reason", reason) })
            // Стираем, только если причину не перезаписало новое событие —
            // иначе потеряли бы его.
            if (r.ok && platform.loadPref("pendingPaymentFailure") == reason)
                platform.savePref("pendingPaymentFailure", "")
        } finally {
            sendingPaymentFailure = false
        }
    }

    fun reopenPayment() {
        val pw = paywall ?: return
        // Reopening while the viewer is closed is itself reported as a failure.
        if (!pw.viewOpen) reportPaymentFailure("reopen")
        if (!pw.viewFailed) openPayView(pw.url)
        else if (!platform.openUrl(pw.url)) paywall = paywall?.copy(browserFailed = true)
    }

    fun openPaymentInBrowser() {
        val url = paywall?.url ?: return
        if (!platform.openUrl(url)) paywall = paywall?.copy(browserFailed = true)
    }

    fun copyPaymentLink() {
        val url = paywall?.url ?: return
        platform.copy(url)
        showToast(texts.get("toasts.linkCopied"), Ic.copy)
    }

    private fun watchPayment(base: Long) {
        // Only one polling loop runs, and payBase is overwritten for it.
        payPoll?.cancel()
        payBase = base
        // Опрашиваем статус оплаты: чем дольше ждём, тем реже; не дольше 30 минут.
        payPoll = scope.launch {
            val t0 = nowMillis()
            while (isActive && paywall?.step == PaywallState.Step.Waiting) {
                val elapsed = nowMillis() - t0
                if (elapsed > 1_800_000) break
                // Checks run every 4 s for the first 3 minutes, then every 15 s until 10 minutes,
                // then every 60 s.
                delay(
                    if (elapsed < 180_000) 4_000L else if (elapsed < 600_000) 15_000L else 60_000L
                )
                checkPaid()
            }
        }
    }

    private suspend fun checkPaid() {
        if (paywall?.step != PaywallState.Step.Waiting) return
        refreshMain()
        val s = main?.subscription ?: return
        // A payment counts only if the subscription is active, not a trial, and expires later than
        // payBase, the value passed to watchPayment.
        val freshBought = s.active && !s.status.lowercase().startsWith("trial") && s.expiresAt > payBase
        if (freshBought) {
            payView?.cancel()
            paywall = paywall?.copy(step = PaywallState.Step.Success, viewOpen = false)
        }
    }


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

    /** Загружает сообщения поддержки; при таймауте или ошибке состояние чата не меняется. */
    private suspend fun loadMessages() {
        val r = withTimeoutOrNull(32000L) { api("messages") } ?: return
        if (r.ok) applyMessages(r)
    }

    /**
     * Применяет ответ `messages` к состоянию чата: заливает список [chat], а при первой загрузке
     * ([chatLoaded] == false) определяет позицию линии непрочитанного ([chatOpeningIndex]).
     * Если сохранённой отметки прочитанного ещё нет, сохраняет id сообщения перед этой линией.
     */
    private fun applyMessages(result: ApiResult) {
        val messages = parseMessages(result.data)
        // Only the first load places the unread line. Later reloads and sends keep the same
        // opening index.
        if (!chatLoaded) {
            val readAtStored = platform.loadPref(chatReadKey)?.toLongOrNull()
            // Первое чужое сообщение, помеченное сервером как непрочитанное или новее сохранённой отметки.
            val unreadIdx = messages.indexOfFirst {
                // An id that does not parse as a number counts as 0, so it is never newer than a
                // stored mark of 0 or more.
                !it.mine && (it.unread || (readAtStored != null && (it.id.toLongOrNull() ?: 0L) > readAtStored))
            }
            val supportUnread = main?.supportUnread ?: 0
            val chosenCutoff: Int? = when {
                unreadIdx >= 0 -> unreadIdx
                // Отметки ещё нет — линия перед последними supportUnread сообщениями поддержки.
                readAtStored == null && supportUnread > 0 ->
                    messages.indices.filter { !messages[it].mine }.takeLast(supportUnread).firstOrNull()
                else -> null
            }
            if (readAtStored == null && chosenCutoff != null) {
                // This saves the id of the message just before the line. A cutoff of 0 has no
                // earlier message, so 0 is saved.
                val markerId = messages.getOrNull(chosenCutoff - 1)?.id?.toLongOrNull() ?: 0L
                platform.savePref(chatReadKey, markerId.toString())
            }
            // Worked example: 5 messages with the cutoff at index 3 give 2 + 3 = 5. With no cutoff
            // it is 2 + 5 = 7. An empty list gives 0.
            chatOpeningIndex = if (messages.isEmpty()) 0 else 2 + (chosenCutoff ?: messages.size)
        }
        chat.clear()
        chat.addAll(messages)
        chatLoaded = true
        // Сообщения загружены — значок непрочитанного на вкладке убрать.
        if ((main?.supportUnread ?: 0) > 0) main = main?.copy(supportUnread = 0)
    }

    /** Отправляет в поддержку текстовое сообщение ([text]). Возвращает false, если текст пустой
     *  или уже идёт отправка. Пока идёт запрос, выставлен [chatSending]. */
    fun sendMessage(text: String): Boolean {
        val t = text.trim()
        // Blocks a second send while one is in flight. The finally block clears the flag even on
        // timeout, error or cancellation.
        if (t.isEmpty() || chatSending) return false
        chatSending = true
        scope.launch {
            try {
                val r = withTimeoutOrNull(32000L) {
                    SendMessageStep(this@AppModel, t).run()
                }
                if (r != null && r.ok) applyMessages(r)
                else showToast((r?.message ?: "").ifEmpty { texts.get("support.sendError") }, Ic.info)
            } finally {
                chatSending = false
            }
        }
        return true
    }

    /** Открыть экран логов и загрузить логи. */
    fun openLogs() {
        stack.add(Screen.Logs)
        logs = null
        // A timeout becomes an empty list, so logs is never null once loading ends.
        scope.launch { logs = withTimeoutOrNull(5000L) { OpenLogsStep(this@AppModel).run() } ?: emptyList() }
    }
    fun copyLogs() {
        platform.copy((logs ?: emptyList()).joinToString("\n"))
        showToast(texts.get("logs.copied"), Ic.copy)
    }
    /** Отправляет последние строки логов в поддержку. */
    fun sendLogs() {
        val l = logs ?: emptyList()
        if (l.isNotEmpty() && !logsSending) {
            logsSending = true
            scope.launch {
                try {
                    val header = "Логи (${platform.osLabel}, Veltero ${BuildInfo.VERSION}):\n"
                    val body = l.takeLast(300).joinToString("\n")
                        .let { it.takeLast((32000 - 100 - header.length).coerceAtLeast(0)).dropWhile(Char::isLowSurrogate) }
                    val r = withTimeoutOrNull(32000L) {
                        SendLogsStep(this@AppModel, header, body).run()
                    }
                    val ok = r?.ok == true
                    val msg = if (ok) texts.get("logs.sent") else (r?.message ?: "").ifEmpty { texts.get("logs.sendError") }
                    showToast(msg, if (ok) Ic.send else Ic.info)
                } finally {
                    logsSending = false
                }
            }
        }
    }
    fun setThemePref(t: ThemePref) { theme = t; platform.savePref("theme", t.name.lowercase()) }

    /** Переключить вкладку: сбрасывает открытый раздел. */
    fun selectTab(t: Tab) { stack.clear(); faq = null; tab = t }

    /** Кнопка «назад»: закрывает верхний открытый слой. */
    fun back() {
        // Layers close in a fixed order: dialog, then FAQ, then paywall, then the screen stack.
        when {
            dialog != null -> dialog = null
            faq != null -> faq = null
            paywall != null -> closePaywall()
            stack.isNotEmpty() -> stack.removeAt(stack.lastIndex)
        }
    }

    fun showToast(text: String, icon: ImageVector = Ic.check) {
        // A growing id means hiding an older toast cannot clear a newer toast that has the same
        // text.
        toast = Toast(text, icon, ++toastSeq)
    }

    fun hideToast(id: Long) {
        if (toast?.id == id) toast = null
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
