package ru.veltero.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ru.veltero.app.core.CoreApi
import ru.veltero.app.core.CoreRefused
import ru.veltero.app.core.CoreState
import ru.veltero.app.core.Tunnel
import ru.veltero.app.ui.Ic

class AppModel {

    /**
     * SupervisorJob keeps one failed launch from cancelling the others; Main keeps state writes on
     * the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    internal val core = CoreApi()

    var siteError by mutableStateOf("")
        private set

    private var lastChangeAt = 0L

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
                showToast(msg.ifEmpty { texts["toasts.failed"] }, Ic.info)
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
            if (!r.ok) { showToast(r.message.ifEmpty { texts["toasts.failed"] }, Ic.info); return@launch }
            refreshMain()
            showToast(texts["toasts.trialStarted"], Ic.gift)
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
            if (!ok) showToast(refusal.ifEmpty { texts["toasts.failed"] }, Ic.info)
            else if (state.tunnel == Tunnel.On) showToast(texts["toasts.serverChanged"], Ic.refresh)
        }
    }

    fun setMode(m: Int) {
        if (m == state.mode) return
        state = state.copy(mode = m) // Toggled instantly, then sent to the core
        scope.launch {
            try { applyState(core.settings(mode = m)) }
            catch (_: Throwable) { showToast(texts["toasts.failed"], Ic.info) }
        }
    }

    private companion object {
        const val COOLDOWN_MS = 30_000L
        const val CHANGING_MIN_MS = 900L
    }
}
