package ru.veltero.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import ru.veltero.app.core.CoreApi
import ru.veltero.app.core.str
import ru.veltero.app.core.Tunnel
import ru.veltero.app.core.UpdateState
import ru.veltero.app.ui.Ic

class AppModel(
    private val core: CoreApi,
    private val platform: Platform,
    private val scope: CoroutineScope,
) {
    private var installing = false

    /** Выставляется, когда пользователь открыл настройки разрешения установки приложений. */
    private var installAfterPermission = false

    private suspend fun installUpdate() {
        if (installing) return
        // Blocks concurrent installs; the finally block always clears it.
        installing = true
        try {
            setUpdateRequested(false)
            val data = corePost("/v1/update/install")
            val okRaw = data?.get("ok") as? JsonPrimitive
            // A null response or an explicit "false" counts as failure; a missing "ok" is treated
            // as success.
            if (data == null || okRaw?.content == "false") {
                val msg = data?.str("message")?.takeIf { it.isNotEmpty() } ?: texts["update.errGeneric"]
                showToast(msg, Ic.info)
                return
            }
            // If the response has no "update" object, the already known update is installed.
            val pkg = (data["update"] as? JsonObject)?.let { UpdateState.parse(it) } ?: update

            // Ядро само ставит обновление — приложению остаётся только закрыться.
            if (platform.coreInstallsUpdates) {
                // Set before the pause so the quitting state is visible for the 1.5 s.
                setUpdateQuitting(true)
                // Короткая пауза перед закрытием приложения.
                delay(1500)
                platform.quit()
                return
            }

            when (platform.installPackage(pkg.file)) {
                "ok" -> Unit
                "permission" -> setDialog(Dialog.InstallPermission)
                else -> showToast(texts["update.errInstall"], Ic.info)
            }
        } finally {
            // Сбрасываем при любом исходе.
            installing = false
        }
    }

    /** Открыть системные настройки разрешения установки приложений. */
    fun openInstallPermission() {
        setDialog(null)
        installAfterPermission = true
        if (!platform.openInstallPermission()) {
            showToast(texts["update.errInstall"], Ic.info)
        }
    }

    // Идёт запрос на подключение.
    var connectPending by mutableStateOf(false)
        private set

    // Пользователь отменил подключение, пока оно шло.
    private var connectCancelled by mutableStateOf(false)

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
            setState(state.copy(tunnel = Tunnel.Off))
            scope.launch {
                try {
                    applyState(core.disconnect())
                } catch (e: Throwable) {
                    // On failure only a toast appears, and the local Off state is kept.
                    showToast(texts["toasts.failed"], Ic.info)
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
                setDialog(Dialog.Trial)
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
                sub == SubKind.TrialAvailable -> setDialog(Dialog.Trial)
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
}
