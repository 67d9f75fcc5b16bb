/*
 * Drives the power, trial and quit actions against a scripted core and checks both which calls
 * reach the core and what the state shows afterwards. Each test sets the main answer in core.main,
 * calls started(), taps, then polls with until for asynchronous outcomes. Every core call is
 * logged in core.calls, so the tests can prove that connect or disconnect was sent, or was never
 * sent. Where a call must be absent, settle() runs before the count is read.
 */
package ru.veltero.app

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CompletableDeferred
import ru.veltero.app.core.CoreRefused
import ru.veltero.app.core.Tunnel

class PowerTest {
    @Test
    fun `power connects with access and disconnects when on`() = modelTest {
        core.main = "{${sub(30.0)}}"
        started()
        m.power()
        until { m.state.tunnel == Tunnel.On && !m.powerBusy }
        m.power()
        until { m.state.tunnel == Tunnel.Off && !m.powerBusy }
        assertEquals(listOf("connect", "disconnect"), core.calls.filter { it == "connect" || it == "disconnect" })
    }

    @Test
    fun `a tap while connecting cancels once, and the late connect answer is dropped`() = modelTest {
        core.main = "{${sub(30.0)}}"
        val gate = CompletableDeferred<Unit>()
        // onConnect suspends on gate, so the connect call stays in flight until the test completes
        // it. Its answer carries seq 99 and Tunnel.On, and the later assertions require that
        // answer to be ignored.
        core.onConnect = { gate.await(); core.st.value.copy(seq = 99, tunnel = Tunnel.On) }
        started()
        m.power()
        until { m.startingVpn && core.n("connect") == 1 }
        // Two taps while startingVpn is true: the tunnel must read Off at once, and the disconnect
        // count must end at one, so the second tap sends no second disconnect.
        m.power()
        m.power()
        assertEquals(Tunnel.Off, m.state.tunnel)
        assertFalse(m.startingVpn)
        until { core.n("disconnect") == 1 }
        settle()
        // Releasing the gate now delivers the stale On answer after the cancel, yet the tunnel
        // must stay Off.
        gate.complete(Unit)
        until { !m.connectPending && !m.powerBusy }
        settle()
        assertEquals(Tunnel.Off, m.state.tunnel)
        assertEquals(1, core.n("disconnect"))
    }

    @Test
    fun `without access power offers the trial or the paywall and never connects`() = modelTest {
        core.main = """{"trial_available":true}"""
        started()
        m.power()
        assertEquals(Dialog.Trial, m.dialog)
        assertNull(m.paywall)
        // After the dialog is cleared, main is reloaded with an ended trial and with PLANS. The
        // same tap then opens the paywall on plan m3 instead of the trial dialog.
        m.dialog = null
        core.main = "{${sub(-2.0, "trial")},$PLANS}"
        m.refreshMain()
        m.power()
        assertNull(m.dialog)
        assertEquals("m3", m.paywall?.plan)
        settle()
        assertEquals(0, core.n("connect"))
    }

    @Test
    fun `with the subscription not known yet power still tries to connect`() = modelTest {
        // main answers with a failure, so access stays unknown. Power must still attempt connect
        // rather than show a dialog or the paywall.
        core.api["main"] = { no() }
        started()
        m.power()
        until { core.n("connect") == 1 }
        assertNull(m.dialog)
        assertNull(m.paywall)
    }

    @Test
    fun `no_subscription from the core refreshes main, and power then leads to the paywall`() = modelTest {
        core.main = "{${sub(30.0)}}"
        started()
        val asked = core.n("main")
        core.main = "{${sub(-1.0)}}"
        // A Tunnel.Error with error_code no_subscription pushed from the core must cause a fresh
        // main request, seen as the main count rising above asked.
        core.set { it.copy(tunnel = Tunnel.Error, errorCode = "no_subscription") }
        until { core.n("main") > asked && !m.hasAccess }
        m.power()
        assertNotNull(m.paywall)
        settle()
        assertEquals(0, core.n("connect"))
    }

    @Test
    fun `a refused connect shows the core's message, any other failure the generic one`() = modelTest {
        core.main = "{${sub(30.0)}}"
        started()
        // A CoreRefused carries the core's own text, which becomes the toast. Any other exception
        // falls back to the toasts.failed text and leaves the tunnel Off.
        core.refuse = CoreRefused("server_full", "Серверы заняты")
        m.power()
        until { !m.powerBusy && m.toast != null }
        assertEquals("Серверы заняты", m.toast?.text)
        core.refuse = IllegalStateException("boom")
        m.power()
        until { !m.powerBusy && m.toast?.text == t("toasts.failed") }
        assertFalse(m.connectPending)
        assertEquals(Tunnel.Off, m.state.tunnel)
    }

    @Test
    fun `trial start asks the core, reloads main, goes home and connects`() = modelTest {
        core.main = """{"trial_available":true}"""
        // start_trial swaps core.main to an active trial before answering ok, so the reload that
        // follows sees SubKind.Trial.
        core.api["start_trial"] = { core.main = "{${sub(3.0, "trial")}}"; ok() }
        started()
        // Starting from the Settings tab with About pushed proves that a trial start resets to
        // Home with an empty stack.
        m.selectTab(Tab.Settings)
        m.stack.add(Screen.About)
        m.power()
        m.confirmTrial()
        assertNull(m.dialog)
        until { m.state.tunnel == Tunnel.On }
        assertEquals(SubKind.Trial, m.sub)
        assertEquals(Tab.Home, m.tab)
        assertTrue(m.stack.isEmpty())
        assertEquals(t("toasts.trialStarted"), m.toast?.text)
    }

    @Test
    fun `a refused trial shows the reason and neither reloads nor connects`() = modelTest {
        core.main = """{"trial_available":true}"""
        core.api["start_trial"] = { no("trial_used", "Пробный период уже был") }
        started()
        val asked = core.n("main")
        // confirmTrial is called without the dialog open. The refusal must leave the main count at
        // asked and send no connect.
        m.confirmTrial()
        until { m.toast != null }
        assertEquals("Пробный период уже был", m.toast?.text)
        settle()
        assertEquals(asked, core.n("main"))
        assertEquals(0, core.n("connect"))
    }

    @Test
    fun `quit asks while the tunnel is live or meant to be on, then disconnects and quits`() = modelTest {
        // With the tunnel off and wantOn unset, quitting needs no confirmation and quits at once.
        // Once wantOn is true or the tunnel is On, the Quit dialog appears instead, and only
        // confirmQuit disconnects and quits.
        started()
        m.requestQuit()
        assertEquals(1, pf.quits)
        assertNull(m.dialog)
        core.set { it.copy(wantOn = true) }
        until { m.state.wantOn == true }
        m.requestQuit()
        assertEquals(Dialog.Quit, m.dialog)
        // wantOn goes back to null, so this time only the On tunnel triggers the dialog.
        core.set { it.copy(tunnel = Tunnel.On, wantOn = null) }
        until { m.state.tunnel == Tunnel.On }
        m.dialog = null
        m.requestQuit()
        assertEquals(Dialog.Quit, m.dialog)
        assertEquals(1, pf.quits)
        m.confirmQuit()
        assertNull(m.dialog)
        until { pf.quits == 2 }
        assertEquals(1, core.n("disconnect"))
    }
}
