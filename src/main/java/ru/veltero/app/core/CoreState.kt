/*
 * Turns a JSON object from the core into an immutable CoreState snapshot that has a default for
 * every field. The companion's parse reads the top-level scalars, the nested device and update
 * objects, and three arrays through shared helper readers keyed by JSON name.
 */
package ru.veltero.app.core

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** Снимок состояния core. */
data class CoreState(
    val seq: Long = 0,
    val tunnel: Tunnel = Tunnel.Off,
    val error: String = "",
    val errorCode: String = "",
    val connectedAt: Long = 0,
    val mode: Int = 0,                  // ограничен диапазоном 0..2
    val country: String = "",           // код страны (lowercase)
    val rx: Long = 0,
    val tx: Long = 0,
    val shortId: String = "",           // короткий ID устройства
    val registered: Boolean = false,
    val apiOk: Boolean = true,
    val services: List<ServiceItem> = emptyList(),
    val androidApps: List<AndroidAppItem> = emptyList(),
    val sites: List<String> = emptyList(),
    val update: UpdateState = UpdateState(),
    /** Намерение туннеля. null = в состоянии нет поля want_on. */
    val wantOn: Boolean? = null,
) {
    companion object {
        /**
         * Tunnel strings other than on, connecting and error map to Off; mode is clamped, so 5
         * becomes 2 and -1 becomes 0; country is lowercased.
         */
        fun parse(o: JsonObject): CoreState {
            // When device is absent, shortId and registered keep their defaults instead of being
            // read.
            val dev = obj(o, "device")
            // wantOn tests only for the key, so a present want_on is parsed even when false, while
            // a missing key stays null.
            return CoreState(
                seq = long(o, "seq"),
                tunnel = when (str(o, "tunnel")) {
                    "on" -> Tunnel.On
                    "connecting" -> Tunnel.Connecting
                    "error" -> Tunnel.Error
                    else -> Tunnel.Off
                },
                error = str(o, "error"),
                errorCode = str(o, "error_code"),
                connectedAt = long(o, "connected_at"),
                mode = long(o, "mode").toInt().coerceIn(0, 2),
                country = str(o, "country").lowercase(),
                rx = long(o, "rx"),
                tx = long(o, "tx"),
                shortId = dev?.let { str(it, "short_id") } ?: "",
                registered = dev?.let { bool(it, "registered") } ?: false,
                apiOk = bool(o, "api_ok", true),
                wantOn = if ("want_on" in o) bool(o, "want_on") else null,
                services = (o["services"] as? JsonArray ?: emptyList()).mapNotNull {
                    // Entries that are not objects are dropped instead of failing the parse; a
                    // missing or non-array services key gives an empty list.
                    val s = it as? JsonObject ?: return@mapNotNull null
                    ServiceItem(
                        id = str(s, "id"), name = str(s, "name"), desc = str(s, "desc"),
                        color = str(s, "color"), glyph = str(s, "glyph"), on = bool(s, "on"),
                    )
                },
                androidApps = (o["android_apps"] as? JsonArray ?: emptyList()).mapNotNull {
                    // Non-object entries are dropped here too; for sites, only primitive entries
                    // are kept, as their string content.
                    val a = it as? JsonObject ?: return@mapNotNull null
                    AndroidAppItem(str(a, "name"), str(a, "package"), bool(a, "on"))
                },
                sites = (o["sites"] as? JsonArray ?: emptyList()).mapNotNull { (it as? JsonPrimitive)?.content },
                update = obj(o, "update")?.let { UpdateState.parse(it) } ?: UpdateState(),
            )
        }
    }
}
