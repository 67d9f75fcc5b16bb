/*
 * Wall-clock helpers: nowMillis gives epoch milliseconds, and localDate splits epoch seconds into
 * a date in the system time zone.
 */
package ru.veltero.app

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

fun nowMillis(): Long = System.currentTimeMillis()

/** Local (year, month 1..12, day) of an epoch time in seconds. */
fun localDate(epochSec: Long): Triple<Int, Int, Int> =
    LocalDate.ofInstant(Instant.ofEpochSecond(epochSec), ZoneId.systemDefault()).let { Triple(it.year, it.monthValue, it.dayOfMonth) }
