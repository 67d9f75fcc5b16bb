/*
 * Checks how the main answer drives the subscription kind, access, days left and the once-a-day
 * ending reminder. Each case swaps core.main and calls refreshMain(). The test then reads sub,
 * hasAccess, daysLeft and endingSoon, along with the entries in pf.notes and pf.ends. hasAccess
 * holds only for Active and Trial.
 */
package ru.veltero.app

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class SubscriptionTest {
    @Test
    fun `subscription kind, access and days left follow main`() = modelTest {
        started()
        // "Trial" in capitals still gives SubKind.Trial. An ended trial with trial_available gives
        // TrialAvailable, active false wins over a future expiry, and expires_at 0 with active
        // true still counts as Active.
        for ((json, kind) in listOf(
            "{${sub(1.5)}}" to SubKind.Active,
            "{${sub(1.5, "Trial")}}" to SubKind.Trial,
            """{${sub(-1.0, "trial")},"trial_available":true}""" to SubKind.TrialAvailable,
            "{${sub(-1.0, "trial")}}" to SubKind.TrialEnded,
            "{${sub(-1.0)}}" to SubKind.None,
            "{${sub(5.0, active = false)}}" to SubKind.None,
            """{"subscription":{"status":"active","active":true,"expires_at":0}}""" to SubKind.Active,
        )) {
            core.main = json
            m.refreshMain()
            assertEquals(kind, m.sub, json)
            assertEquals(kind == SubKind.Active || kind == SubKind.Trial, m.hasAccess, json)
        }
        // After the expires_at 0 case daysLeft is 0, and with 1.5 it rounds up to 2.
        assertEquals(0, m.daysLeft)
        core.main = "{${sub(1.5)}}"
        m.refreshMain()
        assertEquals(2, m.daysLeft)
    }

    @Test
    fun `an ending subscription is reminded of once a day`() = modelTest {
        core.main = "{${sub(2.5)}}"
        started()
        assertEquals(listOf(endingTitle(m.texts, 2 * 86_400 + 1, false)), pf.notes)
        val exp = m.main!!.subscription!!.expiresAt
        assertEquals(exp to false, pf.ends.last())
        m.refreshMain()
        assertEquals(1, pf.notes.size)
        // A second refresh on the same day adds no note. Setting REMIND_DAY_PREF to an old day
        // makes the next refresh remind again.
        pf.prefs[REMIND_DAY_PREF] = "2000-1-1"
        m.refreshMain()
        assertEquals(2, pf.notes.size)
        pf.prefs[REMIND_DAY_PREF] = "2000-1-1"
        // With 2.5 left on a trial, endingSoon is null and no note is added. With 0.5 left,
        // endingSoon falls within 1..43200 and the note matches endingTitle with its flag true.
        core.main = "{${sub(2.5, "trial")}}"
        m.refreshMain()
        assertNull(m.endingSoon)
        assertEquals(2, pf.notes.size)
        core.main = "{${sub(0.5, "trial")}}"
        m.refreshMain()
        assertTrue((m.endingSoon ?: 0L) in 1L..43_200L)
        assertEquals(endingTitle(m.texts, 100, true), pf.notes.last())
        core.main = "{${sub(-1.0)}}"
        m.refreshMain()
        // Losing the subscription records an end time of 0 with the flag false.
        assertEquals(0L to false, pf.ends.last())
        assertFalse(m.hasAccess)
    }
}
