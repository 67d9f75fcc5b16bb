/*
 * Drives AppModel through account transfer, the support chat, its unread line and log sending,
 * against FakeCore. Each test scripts the core's answers, starts the model, calls its methods and
 * waits with until. It then checks the model's state and the exact commands recorded in
 * core.calls. Model coroutines share the test thread, so a state the model sets at once, such as
 * busy, can be asserted before the test suspends.
 */
package ru.veltero.app

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class AccountTest {
    @Test
    fun `transfer asks a code for the old id, confirms it and goes back to settings`() = modelTest {
        core.set { it.copy(shortId = "ME42") }
        started()
        m.openTransfer()
        assertEquals(Screen.Transfer, m.stack.last())
        // The id is trimmed and upper-cased before sending: ' ab12cd ' goes out as AB12CD, and the
        // code 12-34-56 goes out as 123456.
        m.transferNext(" ab12cd ")
        until { m.transfer.step == 2 }
        // Counts the main calls so far, so the later check proves the confirm triggered a fresh
        // main fetch.
        val asked = core.n("main")
        m.transferSubmit("12-34-56")
        until { m.stack.isEmpty() && m.toast != null }
        assertEquals(Tab.Settings, m.tab)
        // A finished transfer resets its state to the default TransferState.
        assertEquals(TransferState(), m.transfer)
        assertEquals(t("transfer.done"), m.toast?.text)
        assertTrue(core.n("main") > asked)
        assertEquals(listOf("""transfer_request {"from":"AB12CD"}""", """transfer_confirm {"from":"AB12CD","code":"123456"}"""),
            core.calls.filter { it.startsWith("transfer") })
    }

    @Test
    fun `transfer refuses an empty id, the own id and a short code without asking the core`() = modelTest {
        core.set { it.copy(shortId = "ME42") }
        started()
        m.openTransfer()
        m.transferNext("   ")
        assertEquals(t("transfer.errEmpty"), m.transfer.error)
        // The own id is caught even in lower case and with a leading space, because it still
        // matches ME42.
        m.transferNext(" me42")
        assertEquals(t("transfer.errSelf"), m.transfer.error)
        // A code that is too short or holds a letter is refused locally, and the form does not
        // turn busy.
        m.transferSubmit("12a")
        assertEquals(t("transfer.errCodeEmpty"), m.transfer.error)
        assertFalse(m.transfer.busy)
        // settle lets any queued coroutine run, so a zero count shows that none of the refusals
        // reached the core.
        settle()
        assertEquals(0, core.n("transfer"))
    }

    @Test
    fun `a refused transfer shows the core's reason and frees the form`() = modelTest {
        // A refusal with a message shows that message as is. One without a message, like this
        // confirm, falls back to transfer.errGeneric.
        core.api["transfer_request"] = { no("not_found", "ID не найден") }
        core.api["transfer_confirm"] = { no("bad_code") }
        started()
        m.openTransfer()
        m.transferNext("AB12")
        // busy is already true before the request runs, because the test has not yet suspended.
        assertTrue(m.transfer.busy)
        until { !m.transfer.busy }
        // A refused request keeps the form on step 1.
        assertEquals(1 to "ID не найден", m.transfer.step to m.transfer.error)
        m.transferSubmit("999999")
        until { !m.transfer.busy }
        assertEquals(t("transfer.errGeneric"), m.transfer.error)
        assertEquals(Screen.Transfer, m.stack.last())
    }

    @Test
    fun `chat loads on opening, sends a trimmed message and shows the answer, refuses an empty one`() = modelTest {
        core.api["messages"] = { ok(msgs("1s 2m")) }
        core.api["send_message"] = { ok(msgs("1s 2m 3m")) }
        started()
        m.openChat()
        until { m.chatLoaded }
        assertEquals(listOf("1", "2"), m.chat.map { it.id })
        // The first send is accepted and trimmed. A second one while it is in flight returns false
        // and sends nothing.
        assertTrue(m.sendMessage("  Привет  "))
        assertFalse(m.sendMessage("ещё"))
        until { !m.chatSending }
        assertEquals(listOf("""send_message {"text":"Привет"}"""), core.calls.filter { it.startsWith("send_message") })
        assertEquals(listOf("1", "2", "3"), m.chat.map { it.id })
        // A blank text is refused. A send the core refuses still returns true, shows
        // support.sendError and counts as a second call.
        assertFalse(m.sendMessage("   "))
        core.api["send_message"] = { no() }
        assertTrue(m.sendMessage("снова"))
        until { !m.chatSending }
        assertEquals(t("support.sendError"), m.toast?.text)
        assertEquals(2, core.n("send_message"))
    }

    @Test
    fun `the unread line falls before the last unread answers at first, then after the read mark or on the first unread`() = modelTest {
        core.set { it.copy(shortId = "ME42") }
        core.main = """{"support_unread":2}"""
        // The support answers are 1, 3 and 5, and the core reports two of them as unread.
        core.api["messages"] = { ok(msgs("1s 2m 3s 4m 5s")) }
        started()
        val mark = "support.lastRead.ME42"
        m.openChat()
        until { m.chatLoaded }
        // The line falls before message 3, the older of the two unread answers: chat index 2, list
        // index 4. The saved mark becomes 2 and the unread count drops to 0.
        assertEquals(2 + 2, m.chatOpeningIndex)
        assertEquals("2", pf.prefs[mark])
        assertEquals(0, m.main?.supportUnread)
        m.markChatVisible(3)
        // The mark only moves forward, so it stays at 3 after message 1 is seen.
        m.markChatVisible(1)
        assertEquals("3", pf.prefs[mark])
        m.back()
        m.openChat()
        until { m.chatLoaded }
        // With the mark at 3, the line lands on message 5 at chat index 4, not on the user's own
        // message 4.
        assertEquals(2 + 4, m.chatOpeningIndex)
        core.api["messages"] = { ok(msgs("1s 2m 3u 4m 5s")) }
        m.back()
        m.openChat()
        until { m.chatLoaded }
        // An explicit unread flag on message 3 puts the line there, and the mark stays at 3.
        assertEquals(2 + 2, m.chatOpeningIndex)
        assertEquals("3", pf.prefs[mark])
    }

    @Test
    fun `logs open with the core's lines and go to support as one logs message`() = modelTest {
        core.lines = listOf("a", "b")
        started()
        m.openLogs()
        assertEquals(Screen.Logs, m.stack.last())
        assertNull(m.logs)
        until { m.logs != null }
        assertEquals(listOf("a", "b"), m.logs)
        // Two calls send only once. The message is a header with the platform label, then the
        // lines joined by newlines, sent with kind logs.
        m.sendLogs()
        m.sendLogs()
        until { !m.logsSending }
        assertEquals(listOf("""send_message {"text":"Логи (Linux · x64, Veltero 1.1.29):\na\nb","kind":"logs"}"""),
            core.calls.filter { it.startsWith("send_message") })
        assertEquals(t("logs.sent"), m.toast?.text)
    }

    @Test
    fun `empty logs are not sent, and a failed send says so`() = modelTest {
        core.api["send_message"] = { no() }
        started()
        m.openLogs()
        until { m.logs != null }
        // With no lines, sendLogs does nothing and never sets logsSending.
        m.sendLogs()
        assertFalse(m.logsSending)
        core.lines = listOf("x")
        // Reopening the screen loads the lines from the core again.
        m.back()
        m.openLogs()
        until { m.logs == listOf("x") }
        m.sendLogs()
        until { !m.logsSending }
        assertEquals(t("logs.sendError"), m.toast?.text)
        assertEquals(1, core.n("send_message"))
    }
}
