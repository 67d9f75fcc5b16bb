/*
 * Lenient readers for the core's JSON answers. Each helper looks up one key and falls back to "",
 * false, 0 or null instead of throwing, so a missing or mistyped field never aborts a parse.
 * parseTime accepts several time encodings, and parseMessages builds ChatMessage values from these
 * helpers, skipping array entries that are not objects.
 */
package ru.veltero.app.core

import java.time.LocalDate
import java.time.OffsetDateTime
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull

/** JSON of the core's HTTP protocol; unknown keys are ignored. */
val protocolJson = Json { ignoreUnknownKeys = true }

/** Readers of the core's answers: a missing, null or mistyped field gives the default. */
fun str(o: JsonObject, k: String): String = (o[k] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content ?: ""

fun bool(o: JsonObject, k: String, def: Boolean = false): Boolean = (o[k] as? JsonPrimitive)?.booleanOrNull ?: def

/**
 * A fractional number is truncated toward zero: 12.9 gives 12. A non-numeric string such as "abc"
 * gives 0.
 */
fun long(o: JsonObject, k: String): Long =
    (o[k] as? JsonPrimitive)?.let { it.longOrNull ?: it.doubleOrNull?.toLong() } ?: 0L

fun obj(o: JsonObject, k: String): JsonObject? = o[k] as? JsonObject

// Receiver forms; own JVM names, as they compile to the same signatures as the readers above.
@JvmName("strOf")
fun JsonObject.str(k: String): String = str(this, k)

@JvmName("boolOf")
fun JsonObject.bool(k: String): Boolean = bool(this, k)

/** Time in epoch seconds from a number, a numeric string or an ISO-8601 date(-time); anything else is 0. */
fun parseTime(e: JsonElement?): Long {
    // The order matters. Plain numbers are tried first ("90.7" gives 90). Next comes a date-time
    // with an offset. Last comes a bare date, taken at midnight UTC (epoch day × 86 400). A
    // date-time without an offset matches none of these and gives 0.
    val s = (e as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content ?: return 0L
    return s.toDoubleOrNull()?.toLong()
        ?: runCatching { OffsetDateTime.parse(s).toEpochSecond() }.getOrNull()
        ?: runCatching { LocalDate.parse(s).toEpochDay() * 86_400 }.getOrDefault(0L)
}

/** The `messages` answer `{"messages":[{id, mine, text, at, unread}]}` as the chat, oldest first. */
fun parseMessages(data: JsonElement?): List<ChatMessage> =
    ((data as? JsonObject)?.get("messages") as? JsonArray ?: emptyList()).mapNotNull {
        // The result keeps the array's order; nothing here sorts, so oldest-first depends on how
        // the core lists the messages.
        val m = it as? JsonObject ?: return@mapNotNull null
        ChatMessage(str(m, "id"), bool(m, "mine"), str(m, "text"), parseTime(m["at"]), bool(m, "unread"))
    }
