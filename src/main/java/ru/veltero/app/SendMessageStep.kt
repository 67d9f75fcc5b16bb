/*
 * Sends one plain text message through the send_message API call.
 */
package ru.veltero.app

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

import ru.veltero.app.core.ApiResult

/** Обычное текстовое сообщение. */
class SendMessageStep(private val model: AppModel, private val t: String) {
    /**
     * No kind field is sent, unlike the logs request.
     */
    suspend fun run(): ApiResult = model.api("send_message", buildJsonObject { put("text", t) })
}
