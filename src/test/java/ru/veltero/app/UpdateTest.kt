/*
 * Follows the update flow: a check posted at start, a manual update that only opens its download
 * URL, and an automatic one. The automatic update posts download, waits for the core to report
 * ready, then posts install and quits. updateRequested links these steps. startUpdate sets it, and
 * a refusal, an error state or the install clears it, so a ready file that arrives after a dropped
 * request is not installed.
 */
package ru.veltero.app

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import ru.veltero.app.core.UpdateState

class UpdateTest {
    /**
     * An available, automatic update state used as the core's starting update field.
     */
    private val auto = UpdateState(available = true, latest = "1.2.0", auto = true)

    @Test
    fun `the check at start finds a new version and the update dialog opens`() = modelTest {
        core.post["/v1/update/check"] = { j("""{"update":{"available":true,"latest":"1.2.0","auto":true}}""") }
        started()
        m.openUpdate()
        assertEquals(Dialog.Update, m.dialog)
        assertEquals("1.2.0", m.update.latest)
        // The start-up check is the only post, and its body carries the app version.
        assertEquals(listOf("""post /v1/update/check {"version":"1.1.29"}"""), core.calls.filter { it.startsWith("post") })
    }

    @Test
    fun `a manual update only opens its download link`() = modelTest {
        core.set { it.copy(update = UpdateState(available = true, auto = false, url = "https://get.example/veltero")) }
        started()
        m.openUpdate()
        m.startUpdate()
        assertNull(m.dialog)
        assertEquals(listOf("https://get.example/veltero"), pf.urls)
        // When browserOk is false, a noLink toast appears and no download is posted.
        pf.browserOk = false
        m.startUpdate()
        assertEquals(t("update.noLink"), m.toast?.text)
        settle()
        assertFalse(m.updateRequested)
        assertEquals(0, core.n("post /v1/update/download"))
    }

    @Test
    fun `download, ready, install - the app closes for the core to install`() = modelTest {
        core.set { it.copy(update = auto) }
        core.post["/v1/update/download"] = { j("""{"ok":true,"update":{"available":true,"auto":true,"state":"downloading"}}""") }
        started()
        m.startUpdate()
        assertTrue(m.updateRequested)
        until { m.update.state == "downloading" }
        // A second tap while downloading must not post another download.
        m.startUpdate()
        core.set { it.copy(update = auto.copy(state = "ready", file = "/tmp/veltero.pkg")) }
        until { m.updateQuitting }
        // The quit is awaited with 4_000 passed to until, after updateQuitting is already true.
        until(4_000) { pf.quits == 1 }
        assertEquals(1, core.n("post /v1/update/download"))
        assertEquals(1, core.n("post /v1/update/install"))
        assertFalse(m.updateRequested)
    }

    @Test
    fun `a refused download or an update error drops the request, so a later ready file is not installed`() = modelTest {
        core.set { it.copy(update = auto) }
        // ok false with a message shows that message as the toast and clears updateRequested.
        core.post["/v1/update/download"] = { j("""{"ok":false,"message":"Нет места на диске"}""") }
        started()
        m.startUpdate()
        until { !m.updateRequested }
        assertEquals("Нет места на диске", m.toast?.text)
        core.post["/v1/update/download"] = { j("""{"update":{"available":true,"auto":true,"state":"downloading"}}""") }
        m.startUpdate()
        until { m.update.state == "downloading" }
        assertTrue(m.updateRequested)
        // An error state from the core clears the request, so the ready state that follows must
        // post no install.
        core.set { it.copy(update = auto.copy(state = "error", error = "Сеть")) }
        until { !m.updateRequested }
        core.set { it.copy(update = auto.copy(state = "ready")) }
        until { m.update.state == "ready" }
        settle()
        assertEquals(0, core.n("post /v1/update/install"))
        assertFalse(m.updateQuitting)
    }
}
