package ru.veltero.app

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import ru.veltero.app.ui.Ic

class AppModel(val platform: Platform, private val scope: CoroutineScope) {
    private var payPoll: Job? = null

    private var payView: Job? = null

    private var payBase: Long = 0L

    private fun openPayView(url: String) {
        // Only one viewer runs at a time, so a repeat call while it is open does nothing.
        if (payView?.isActive == true) return
        paywall = paywall?.copy(msg = "", viewFailed = false, viewOpen = true)
        payView = scope.launch {
            val r = try {
                platform.payInApp(
                    url,
                    texts["pay.title"],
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
                    paywall = paywall?.copy(paymentOk = true)
                    checkPaid()
                }

                PayResult.Fail -> {
                    // Polling stops because the user is sent back to choosing.
                    payPoll?.cancel()
                    paywall = paywall?.copy(step = PaywallState.Step.Choose, msg = texts["pay.failed"])
                }

                PayResult.Closed -> checkPaid()

                PayResult.Unavailable -> {
                    val opened = platform.openUrl(url)
                    // Встроенный просмотр недоступен — открываем страницу во внешнем
                    // браузере; если и это не вышло, сообщаем о сбое.
                    if (!opened) reportPaymentFailure("viewer")
                    paywall = paywall?.copy(viewFailed = !opened, showPayOpen = true)
                }

                // Страница оплаты не загрузилась — отправляем причину сбоя.
                PayResult.LoadTimeout, PayResult.HttpError, PayResult.LoadFailed -> {
                    val reason = when (r) {
                        PayResult.LoadTimeout -> "timeout"
                        PayResult.HttpError -> "http"
                        else -> "network"
                    }
                    reportPaymentFailure(reason)
                    paywall = paywall?.copy(msg = texts["pay.loadFailed"])
                }
            }
        }
    }

    // Не даёт запустить повторную отправку отчёта, пока идёт текущая.
    private var sendingPaymentFailure = false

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
        else if (!platform.openUrl(pw.url)) paywall = paywall?.copy(viewFailed = true)
    }

    fun openPaymentInBrowser() {
        val url = paywall?.url ?: return
        if (!platform.openUrl(url)) paywall = paywall?.copy(viewFailed = true)
    }

    fun copyPaymentLink() {
        val url = paywall?.url ?: return
        platform.copy(url)
        showToast(texts["toasts.linkCopied"], Ic.copy)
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

}
