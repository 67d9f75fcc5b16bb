/*
 * Tests the paywall flow: choosing a plan, creating a payment through the core, the in-app payment
 * view's outcomes, polling and foreground checks for a paid term, and reports of payment failures.
 * Payment answers are scripted in core.api and the view's result in pf.pay. Progress is read from
 * the step, error and view flags of m.paywall.
 */
package ru.veltero.app

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CompletableDeferred
import ru.veltero.app.PaywallState.Step
import ru.veltero.app.core.Tunnel

class PaywallTest {
    /**
     * The tests answer create_payment in three shapes: this object with url, a bare JSON string,
     * and an object with payment_url.
     */
    private val link = """{"url":"https://pay.example/1"}"""

    @Test
    fun `the paywall opens on the three-month plan, else on the shortest, loading plans it lacks`() = modelTest {
        core.main = "{$PLANS}"
        started()
        m.openPaywall()
        // m3 is chosen when offered, even though y1 comes first in the list.
        assertEquals("m3", m.paywall?.plan)
        core.main = """{"plans":[{"code":"y1","days":365},{"code":"m1","days":30}]}"""
        m.pickPlan("y1")
        assertEquals("y1", m.paywall?.plan)
        // The reloaded plans lack m3, so the shortest plan, m1 at 30 days, replaces the user's y1
        // pick.
        m.reloadPlans()
        until { m.paywall?.plan == "m1" }
        m.closePaywall()
        core.main = "{}"
        // Refreshing with no plans leaves the model without any, so the paywall opens with an
        // empty plan and loads the plans itself.
        m.refreshMain()
        core.main = """{"plans":[{"code":"w1","days":7}]}"""
        m.openPaywall()
        assertEquals("", m.paywall?.plan)
        until { m.paywall?.plan == "w1" }
    }

    @Test
    fun `pay asks the core for a link, then waits on the payment view`() = modelTest {
        core.main = "{$PLANS}"
        core.api["create_payment"] = { ok(link) }
        val view = CompletableDeferred<PayResult>()
        pf.pay = { view.await() }
        started()
        m.openPaywall()
        m.pay("sbp")
        // Loading is set at once, and the repeated pay during it adds no second create_payment.
        assertEquals(Step.Loading, m.paywall?.step)
        m.pay("sbp")
        // The view's deferred never completes, so the view stays open and the step stays at
        // Waiting.
        until { m.paywall?.viewOpen == true }
        assertEquals(Step.Waiting, m.paywall?.step)
        assertEquals("https://pay.example/1", m.paywall?.url)
        assertEquals(listOf("""create_payment {"plan":"m3","method":"sbp"}"""), core.calls.filter { it.startsWith("create_payment") })
        assertEquals(listOf("https://pay.example/1"), pf.payUrls)
    }

    @Test
    fun `the payment view's result - failure, no view, page not loaded - sets the next step`() = modelTest {
        core.main = "{$PLANS}"
        core.api["create_payment"] = { ok("\"https://pay.example/1\"") }
        started()
        // Closes and reopens the paywall to start fresh, then waits until a new view has returned
        // and closed.
        suspend fun payWith(r: PayResult): PaywallState {
            val n = pf.payUrls.size
            pf.pay = { r }
            m.closePaywall()
            m.openPaywall()
            m.pay("card")
            until { pf.payUrls.size > n && m.paywall?.viewOpen == false }
            settle()
            return m.paywall!!
        }
        // Fail goes back to Choose with pay.failed. Unavailable stays at Waiting, marks the view
        // as failed and falls back to the browser, as pf.urls shows.
        payWith(PayResult.Fail).let { assertEquals(Step.Choose to t("pay.failed"), it.step to it.error) }
        payWith(PayResult.Unavailable).let { assertEquals(Triple(Step.Waiting, true, false), Triple(it.step, it.viewFailed, it.browserFailed)) }
        assertEquals(listOf("https://pay.example/1"), pf.urls)
        // reopenPayment opens both the browser and the view again.
        m.reopenPayment()
        assertEquals(2, pf.urls.size)
        assertEquals(2, pf.payUrls.size)
        // A browser that refuses is flagged as browserFailed.
        pf.browserOk = false
        assertTrue(payWith(PayResult.Unavailable).browserFailed)
        // A page that never loads keeps the step at Waiting, with pay.loadFailed as the error.
        payWith(PayResult.LoadTimeout).let { assertEquals(Step.Waiting to t("pay.loadFailed"), it.step to it.error) }
        until { core.n("payment_page_failure") == 3 }
        // Three reports are expected, in this order.
        assertEquals(listOf("reopen", "viewer", "timeout").map { """payment_page_failure {"reason":"$it"}""" },
            core.calls.filter { it.startsWith("payment_page_failure") })
    }

    @Test
    fun `polling notices the payment, and done reconnects`() = modelTest {
        core.main = "{$PLANS}"
        core.api["create_payment"] = { ok(link) }
        started()
        m.openPaywall()
        m.pay("sbp")
        until { pf.payUrls.size == 1 && m.paywall?.viewOpen == false }
        // The view closed without a result, so the paywall waits for the core to show the payment.
        settle()
        assertEquals(Step.Waiting, m.paywall?.step)
        core.main = "{${sub(30.0)},$PLANS}"
        // Only polling can notice the new term here, so this wait gets 7 s instead of the default
        // 5 s.
        until(7_000) { m.paywall?.step == Step.Success }
        // Done clears the paywall, shows the toast and reconnects the tunnel.
        m.paySuccessDone()
        assertNull(m.paywall)
        assertEquals(t("toasts.subPaid"), m.toast?.text)
        until { m.state.tunnel == Tunnel.On }
    }

    @Test
    fun `a return from the page checks at once, and only a new paid term counts`() = modelTest {
        // A term that already existed before paying never counts.
        val old = sub(10.0)
        core.main = "{$old,$PLANS}"
        core.api["create_payment"] = { ok("""{"payment_url":"https://pay.example/2"}""") }
        pf.pay = { PayResult.Ok }
        started()
        val asked = core.n("main")
        m.openPaywall()
        m.pay("card")
        // An Ok result marks the return and fetches main at once, but the old term keeps the step
        // at Waiting.
        until { m.paywall?.returnedOk == true && core.n("main") > asked }
        assertEquals(Step.Waiting, m.paywall?.step)
        // A trial term is not a paid one, so the step stays at Waiting even after a foreground
        // check.
        core.main = "{${sub(40.0, "trial")},$PLANS}"
        m.onForeground()
        until { core.n("main") > asked + 1 }
        settle()
        assertEquals(Step.Waiting, m.paywall?.step)
        // An active 40-day term, new since the payment began, brings Success.
        core.main = "{${sub(40.0)},$PLANS}"
        m.onForeground()
        until { m.paywall?.step == Step.Success }
    }

    @Test
    fun `a failed checkout is shown and reported, and the report is kept until the core takes it`() = modelTest {
        core.main = "{$PLANS}"
        // A refusal's message is shown as is, and the step returns to Choose.
        core.api["create_payment"] = { no("bad_plan", "Тариф недоступен") }
        core.api["payment_page_failure"] = { no() }
        started()
        m.openPaywall()
        m.pay("sbp")
        until { m.paywall?.error == "Тариф недоступен" }
        assertEquals(Step.Choose, m.paywall?.step)
        // payments_unavailable without a message maps to pay.unavailable.
        core.api["create_payment"] = { no("payments_unavailable") }
        m.pay("sbp")
        until { m.paywall?.error == t("pay.unavailable") }
        until { core.n("payment_page_failure") == 1 }
        // The core refuses the report, so it stays saved under pendingPaymentFailure.
        assertEquals("checkout_request", pf.prefs["pendingPaymentFailure"])
        core.api.remove("payment_page_failure")
        // Once the core accepts, a main refresh sends the report again and the saved value is
        // cleared.
        m.refreshMain()
        until { pf.prefs["pendingPaymentFailure"] == "" }
        assertEquals(List(2) { """payment_page_failure {"reason":"checkout_request"}""" },
            core.calls.filter { it.startsWith("payment_page_failure") })
    }
}
