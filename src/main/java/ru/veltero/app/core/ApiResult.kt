/*
 * Holds one core api reply, built from its JSON object by parse.
 */
package ru.veltero.app.core

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject

/** Результат api-вызова (ok/data/error/message). */
data class ApiResult(
    val ok: Boolean,
    val data: JsonElement?,
    val error: String,
    val message: String,
) {
    companion object {
        /**
         * A JSON null data field becomes Kotlin null, same as a missing key, so callers need only
         * one check.
         */
        fun parse(o: JsonObject): ApiResult = ApiResult(
            ok = o.bool("ok"),
            data = o["data"]?.takeIf { it !is JsonNull },
            error = o.str("error"),
            message = o.str("message"),
        )
    }
}
