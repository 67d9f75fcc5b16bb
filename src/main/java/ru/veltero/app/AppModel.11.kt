package ru.veltero.app

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.graphics.vector.ImageVector
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import ru.veltero.app.core.ApiResult
import ru.veltero.app.core.ChatMessage
import ru.veltero.app.core.parseMessages
import ru.veltero.app.ui.Ic

class AppModel(val platform: Platform, private val scope: CoroutineScope) {
    private val stack: SnapshotStateList<Screen> = mutableStateListOf()
    private val chat: SnapshotStateList<ChatMessage> = mutableStateListOf()
    private var chatOpeningIndex = 0
    private var toastSeq = 0L

    /** Загружает сообщения поддержки; при таймауте или ошибке состояние чата не меняется. */
    private suspend fun loadMessages() {
        val r = withTimeoutOrNull(32000L) { api("messages") } ?: return
        if (r.ok) applyMessages(r)
    }

    /**
     * Применяет ответ `messages` к состоянию чата: заливает список [chat], а при первой загрузке
     * ([chatLoaded] == false) определяет позицию линии непрочитанного ([chatOpeningIndex]).
     * Если сохранённой отметки прочитанного ещё нет, сохраняет id сообщения перед этой линией.
     */
    private fun applyMessages(result: ApiResult) {
        val messages = parseMessages(result.data)
        // Only the first load places the unread line. Later reloads and sends keep the same
        // opening index.
        if (!chatLoaded) {
            val readAtStored = platform.loadPref(chatReadKey)?.toLongOrNull()
            // Первое чужое сообщение, помеченное сервером как непрочитанное или новее сохранённой отметки.
            val unreadIdx = messages.indexOfFirst {
                // An id that does not parse as a number counts as 0, so it is never newer than a
                // stored mark of 0 or more.
                !it.mine && (it.unread || (readAtStored != null && (it.id.toLongOrNull() ?: 0L) > readAtStored))
            }
            val supportUnread = main?.supportUnread ?: 0
            val chosenCutoff: Int? = when {
                unreadIdx >= 0 -> unreadIdx
                // Отметки ещё нет — линия перед последними supportUnread сообщениями поддержки.
                readAtStored == null && supportUnread > 0 ->
                    messages.indices.filter { !messages[it].mine }.takeLast(supportUnread).firstOrNull()
                else -> null
            }
            if (readAtStored == null && chosenCutoff != null) {
                // This saves the id of the message just before the line. A cutoff of 0 has no
                // earlier message, so 0 is saved.
                val markerId = messages.getOrNull(chosenCutoff - 1)?.id?.toLongOrNull() ?: 0L
                platform.savePref(chatReadKey, markerId.toString())
            }
            // Worked example: 5 messages with the cutoff at index 3 give 2 + 3 = 5. With no cutoff
            // it is 2 + 5 = 7. An empty list gives 0.
            chatOpeningIndex = if (messages.isEmpty()) 0 else 2 + (chosenCutoff ?: messages.size)
        }
        chat.clear()
        chat.addAll(messages)
        chatLoaded = true
        // Сообщения загружены — значок непрочитанного на вкладке убрать.
        if ((main?.supportUnread ?: 0) > 0) main = main?.copy(supportUnread = 0)
    }

    /** Отправляет в поддержку текстовое сообщение ([text]). Возвращает false, если текст пустой
     *  или уже идёт отправка. Пока идёт запрос, выставлен [chatSending]. */
    fun sendMessage(text: String): Boolean {
        val t = text.trim()
        // Blocks a second send while one is in flight. The finally block clears the flag even on
        // timeout, error or cancellation.
        if (t.isEmpty() || chatSending) return false
        chatSending = true
        scope.launch {
            try {
                val r = withTimeoutOrNull(32000L) {
                    api("sendMessage", JsonObject(mapOf("text" to JsonPrimitive(t))))
                }
                if (r != null && r.ok) applyMessages(r)
                else showToast((r?.message ?: "").ifEmpty { texts.get("support.sendError") }, Ic.info)
            } finally {
                chatSending = false
            }
        }
        return true
    }

    /** Открыть экран логов и загрузить логи. */
    fun openLogs() {
        stack.add(Screen.Logs)
        logs = null
        // A timeout becomes an empty list, so logs is never null once loading ends.
        scope.launch { logs = withTimeoutOrNull(5000L) { fetchLogs() } ?: emptyList() }
    }
    fun copyLogs() {
        platform.copy((logs ?: emptyList()).joinToString("\n"))
        showToast(texts.get("logs.copied"), Ic.copy)
    }
    /** Отправляет последние строки логов в поддержку. */
    fun sendLogs() {
        val l = logs ?: emptyList()
        if (l.isNotEmpty() && !logsSending) {
            logsSending = true
            scope.launch {
                try {
                    val header = "Логи (${platform.osLabel}, Veltero 1.1.29):\n"
                    val body = l.takeLast(300).joinToString("\n")
                        .let { it.takeLast((32000 - 100 - header.length).coerceAtLeast(0)).dropWhile(Char::isLowSurrogate) }
                    val r = withTimeoutOrNull(32000L) {
                        api("sendSupportMessage", JsonObject(mapOf(
                            "text" to JsonPrimitive(header + body),
                            "cat" to JsonPrimitive("technical"),
                        )))
                    }
                    val ok = r?.ok == true
                    val msg = if (ok) texts.get("logs.sent") else (r?.message ?: "").ifEmpty { texts.get("logs.sendError") }
                    showToast(msg, if (ok) Ic.send else Ic.info)
                } finally {
                    logsSending = false
                }
            }
        }
    }
    fun setThemePref(t: ThemePref) { theme = t; platform.savePref("theme", t.name.lowercase()) }

    /** Переключить вкладку: сбрасывает открытый раздел. */
    fun selectTab(t: Tab) { stack.clear(); faq = null; tab = t }

    /** Кнопка «назад»: закрывает верхний открытый слой. */
    fun back() {
        // Layers close in a fixed order: dialog, then FAQ, then paywall, then the screen stack.
        when {
            dialog != null -> dialog = null
            faq != null -> faq = null
            paywall != null -> closePaywall()
            stack.isNotEmpty() -> stack.removeAt(stack.lastIndex)
        }
    }

    fun showToast(text: String, icon: ImageVector = Ic.check) {
        // A growing id means hiding an older toast cannot clear a newer toast that has the same
        // text.
        toast = Toast(text, icon, ++toastSeq)
    }

    fun hideToast(id: Long) {
        if (toast?.id == id) toast = null
    }


}
