/*
 * Sends the header plus log tail as one send_message request marked with kind "logs".
 */
package ru.veltero.app

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

import ru.veltero.app.core.ApiResult

/** Сообщение с логами (kind = "logs"). */
class SendLogsStep(private val model: AppModel, private val header: String, private val tail: String) {
    suspend fun run(): ApiResult = model.api("send_message", buildJsonObject {
        // Header and tail are joined directly, with no separator added.
        put("text", header + tail)
        put("kind", "logs")
    })
}
