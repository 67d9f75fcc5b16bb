/*
 * Pins the text formatters: plural forms, byte sizes, rouble grouping, the countdown timer and
 * plan periods.
 */
package ru.veltero.app

import kotlin.test.Test
import kotlin.test.assertEquals

class FormatTest {
    @Test
    fun `plural picks one, few or many by the last digits`() {
        // 11, 12 and 14 take many despite their last digit, while 21 takes one.
        assertEquals("one one few few many many many many many",
            listOf(1, 21, 2, 34, 5, 11, 12, 14, 0).joinToString(" ") { plural(it, "one", "few", "many") })
    }

    @Test
    fun `fmtBytes steps through Б, КБ, МБ, ГБ`() {
        // 3 shl 29 bytes is 1.5 × 2^30 and prints 1.50 ГБ. 2,200,000,000 is about 2.049 × 2^30 and
        // rounds to 2.05.
        assertEquals(listOf("1023 Б", "1.0 КБ", "1.5 КБ", "5.0 МБ", "1.50 ГБ", "2.05 ГБ"),
            listOf(1023L, 1024L, 1536L, 5L shl 20, 3L shl 29, 2_200_000_000L).map { fmtBytes(it) })
    }

    @Test
    fun `fmtRub groups thousands with a no-break space`() {
        assertEquals(listOf("990", "5\u00A0990", "1\u00A0234\u00A0567"), listOf(990, 5990, 1234567).map { fmtRub(it) })
    }

    @Test
    fun `fmtTimer pads, does not wrap hours and shows zero for negatives`() {
        // 8049 s is 2 h 14 min 9 s, and 90,000 s is 25 h.
        assertEquals(listOf("02:14:09", "25:00:00", "00:00:00"), listOf(8049L, 90_000L, -5L).map { fmtTimer(it) })
    }

    @Test
    fun `periodOf names a year, months or days`() {
        // 28 days still counts as a month, and 45 days rounds to 2 months.
        assertEquals(listOf("год", "месяц", "месяц", "3 месяца", "6 месяцев", "2 месяца", "7 дней", "1 день"),
            listOf(365, 30, 28, 90, 180, 45, 7, 1).map { periodOf(it) })
    }
}
