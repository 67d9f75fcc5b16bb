/*
 * Covers server change, routing mode, per-service and per-app toggles, and the site list. Each
 * action updates state at once and then sends only the changed setting to the core, as logged in
 * core.calls. Failures split by type: a CoreRefused shows the core's message, under the site input
 * for bad_site, and any other exception shows toasts.failed. Some checks depend on timing, namely
 * the spinner still showing after a 300 ms delay and the cooldown after a successful change.
 */
package ru.veltero.app

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.delay
import ru.veltero.app.core.AndroidAppItem
import ru.veltero.app.core.CoreRefused
import ru.veltero.app.core.ServiceItem
import ru.veltero.app.core.Tunnel

class RoutingTest {
    @Test
    fun `change server switches through the core, holds the spinner and says so when on`() = modelTest {
        core.set { it.copy(tunnel = Tunnel.On) }
        started()
        m.changeServer()
        assertTrue(m.changingServer)
        // changingServer must still be true after a 300 ms delay, before until waits for it to
        // clear.
        delay(300)
        assertTrue(m.changingServer)
        until { !m.changingServer }
        assertEquals("nl", m.state.country)
        assertEquals(t("toasts.serverChanged"), m.toast?.text)
    }

    @Test
    fun `a second change right after one waits out the cooldown`() = modelTest {
        started()
        m.changeServer()
        until { !m.changingServer }
        m.changeServer()
        assertFalse(m.changingServer)
        // The toast may read 30 or 29 seconds, depending on whether a second has ticked since the
        // first change ended. The second change is never sent.
        assertTrue(m.toast?.text in listOf("30", "29").map { m.texts.fmt("toasts.changeWait", "s" to it) })
        settle()
        assertEquals(1, core.n("change"))
    }

    @Test
    fun `a refused change shows the core's text and starts no cooldown`() = modelTest {
        started()
        // A refused change starts no cooldown, so the next tap runs straight away and a second
        // change reaches the core.
        core.refuse = CoreRefused("too_often", "Смена сервера недоступна")
        m.changeServer()
        until { !m.changingServer }
        assertEquals("Смена сервера недоступна", m.toast?.text)
        m.changeServer()
        assertTrue(m.changingServer)
        until { !m.changingServer }
        assertEquals(2, core.n("change"))
        assertEquals("nl", m.state.country)
    }

    @Test
    fun `mode, services and apps switch at once and send only the change`() = modelTest {
        // yt starts off and tg starts on, so one toggle of yt makes both read true.
        core.set {
            it.copy(services = listOf(ServiceItem("yt", "YouTube", "", "", "", false), ServiceItem("tg", "Telegram", "", "", "", true)),
                androidApps = listOf(AndroidAppItem("Банк", "ru.bank", true)))
        }
        started()
        m.setMode(2)
        assertEquals(2, m.state.mode)
        m.toggleService("yt")
        assertEquals(listOf(true, true), m.state.services.map { it.on })
        m.toggleAndroidApp("ru.bank")
        assertFalse(m.state.androidApps[0].on)
        // Repeating setMode(2) when the mode is already 2 sends nothing, so exactly three settings
        // calls arrive, each carrying only its one changed field.
        m.setMode(2)
        until { core.n("settings") == 3 }
        settle()
        assertEquals(listOf("settings mode=2", "settings services={yt=true}", "settings apps={ru.bank=false}"),
            core.calls.filter { it.startsWith("settings") })
        // From here every core call throws, so setMode(0) must end in the generic failure toast.
        core.refuse = IllegalStateException("down")
        m.setMode(0)
        until { m.toast?.text == t("toasts.failed") }
    }

    @Test
    fun `a site is cut to its domain and sent first in the whole list`() = modelTest {
        core.set { it.copy(sites = listOf("old.ru")) }
        started()
        // The input is trimmed, and the scheme, www, port, path, query and fragment are dropped
        // while the host is lowercased. The result, example.com, goes in front of old.ru.
        assertTrue(m.addSite("  HTTPS://www.Example.com:443/path?q#x "))
        assertEquals(listOf("example.com", "old.ru"), m.state.sites)
        until { m.toast != null }
        // The whole list is sent in one settings call, not just the new entry.
        assertEquals("settings sites=[example.com, old.ru]", core.calls.last { it.startsWith("settings") })
        assertEquals(t("toasts.siteAdded"), m.toast?.text)
        m.removeSite("old.ru")
        assertEquals(listOf("example.com"), m.state.sites)
        until { core.n("settings") == 2 }
        assertEquals("settings sites=[example.com]", core.calls.last())
    }

    @Test
    fun `an invalid or repeated site is refused under the input and not sent`() = modelTest {
        core.set { it.copy(sites = listOf("example.com")) }
        started()
        assertFalse(m.addSite("not a site"))
        assertEquals(t("mode.errInvalid"), m.siteError)
        assertFalse(m.addSite("http://www.EXAMPLE.com/"))
        assertEquals(t("mode.errDup"), m.siteError)
        m.clearSiteError()
        assertEquals("", m.siteError)
        settle()
        assertEquals(0, core.n("settings"))
        assertEquals(listOf("example.com"), m.state.sites)
    }

    @Test
    fun `a bad_site refusal restores the list and shows the core's reason under the input`() = modelTest {
        core.set { it.copy(sites = listOf("old.ru")) }
        started()
        // bad_site is the refusal shown under the input. The list is rolled back and no toast
        // appears.
        core.refuse = CoreRefused("bad_site", "Этот сайт нельзя добавить")
        assertTrue(m.addSite("bank.ru"))
        until { m.siteError.isNotEmpty() }
        assertEquals("Этот сайт нельзя добавить", m.siteError)
        assertEquals(listOf("old.ru"), m.state.sites)
        assertNull(m.toast)
        // Any other failure also rolls the list back, but it uses the generic toast and leaves
        // siteError empty.
        core.refuse = IllegalStateException("down")
        assertTrue(m.addSite("shop.ru"))
        until { m.toast != null }
        assertEquals(t("toasts.failed"), m.toast?.text)
        assertEquals("", m.siteError)
        assertEquals(listOf("old.ru"), m.state.sites)
    }
}
