package ru.veltero.app

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.withTimeoutOrNull
import ru.veltero.app.core.CoreApi
import ru.veltero.app.core.CoreUnavailable

/**
 * 6 × 60 × 60,000 = 21,600,000 ms.
 */
private const val UPDATE_CHECK_INTERVAL = 6 * 60 * 60_000L  // не чаще раз в 6 ч

class AppModel(
    private val core: CoreApi,
    private val platform: Platform,
    private val scope: CoroutineScope,
    private val wake: Channel<Unit>,
) {
    private var updateCheckedAt: Long = 0

    fun start() {
        // стартовая тема из настроек
        setTheme(
            when (platform.loadPref("theme")) {
                "dark" -> ThemePref.Dark
                "light" -> ThemePref.Light
                else -> ThemePref.Auto
            }
        )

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

}
