package ru.veltero.app

import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import ru.veltero.app.core.Plan
import ru.veltero.app.core.Subscription
import ru.veltero.app.core.str
import ru.veltero.app.ui.Ic

class AppModel(
  private val platform: Platform,
  private val scope: CoroutineScope,
) {
  private var payPoll: Job? = null
  private var payView: Job? = null

  fun clearSiteError() = setSiteError("")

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
    (main?.plans ?: emptyList()).sortedBy { it.days }

  fun openPaywall() {
    val ps = plans()
    // По умолчанию — тариф примерно на три месяца (85–95 дней), иначе первый.
    val default = ps.firstOrNull { it.days in 85..95 } ?: ps.firstOrNull()
    // With no plans the code is "", which pay rejects.
    setPaywall(PaywallState(plan = default?.code ?: ""))
    if (ps.isEmpty()) {
      // Тарифов нет в кэше — подгружаем и подставляем тариф по умолчанию.
      scope.launch {
        refreshMain()
        val reloaded = plans()
        // The plan is filled only if none was picked meanwhile; a closed paywall stays null.
        if (paywall?.plan.isNullOrEmpty()) {
          setPaywall(
            paywall?.copy(
              plan = (reloaded.firstOrNull { it.days in 85..95 } ?: reloaded.firstOrNull())?.code ?: ""
            )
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
      setPaywall(
        paywall?.copy(
          plan = (ps.firstOrNull { it.days in 85..95 } ?: ps.firstOrNull())?.code ?: "",
          message = ""
        )
      )
    }
  }

  fun pickPlan(code: String) {
    setPaywall(paywall?.copy(plan = code, message = ""))
  }

  fun closePaywall() {
    payView?.cancel()
    payPoll?.cancel()
    setPaywall(null)
  }

  fun pay(method: String) {
    val pw = paywall ?: return
    // Loading is set before the request, so a second tap while it runs returns here.
    if (pw.step != PaywallState.Step.Choose || pw.plan.isEmpty()) return
    setPaywall(pw.copy(step = PaywallState.Step.Loading, message = ""))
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
        // Шаг ожидания со ссылкой и базой продления; булевы поля 6, 8 и 9 сбрасываются в false.
        setPaywall(
          paywall?.let {
            // Arguments are positional and must follow PaywallState's constructor order, so adding
            // or reordering a field there breaks this call; the seventh field is kept as is.
            it.copy(it.plan, PaywallState.Step.Waiting, url, it.message, base, false, it.component7(), false, false)
          }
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
        setPaywall(paywall?.copy(step = PaywallState.Step.Choose, message = msg))
      }
    }
  }

  private fun payUrls(link: String, def: String): List<String> =
    listOfNotNull(texts.link(link), def).distinct()
}
