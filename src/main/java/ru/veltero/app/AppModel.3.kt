package ru.veltero.app

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import ru.veltero.app.core.ApiResult
import ru.veltero.app.core.CoreApi
import ru.veltero.app.core.CoreState
import ru.veltero.app.core.MainInfo
import ru.veltero.app.core.Tunnel

class AppModel(
    private val core: CoreApi,
) {
    /**
     * With SupervisorJob, one failing launched job does not cancel the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * A conflated channel folds repeated retryCore calls into one pending wake-up, and trySend
     * never suspends.
     */
    private val wake = Channel<Unit>(Channel.CONFLATED)
    private var mainAt = 0L
    private var updateCheckedAt = 0L
    private var installAfterPermission = false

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
    private suspend fun api(cmd: String, args: JsonObject = JsonObject(emptyMap())): ApiResult =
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
        if (nowMillis() - updateCheckedAt >= 6 * 3600_000L) scope.launch { checkUpdate() }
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

}
