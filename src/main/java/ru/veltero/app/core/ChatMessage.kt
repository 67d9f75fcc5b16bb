package ru.veltero.app.core

/**
 * Одно сообщение чата.
 * mine=true — сообщение пользователя, false — ответ собеседника.
 * at — время сообщения, unread — признак непрочитанного.
 */
data class ChatMessage(
    val id: String,
    val mine: Boolean,
    val text: String,
    val at: Long,
    val unread: Boolean = false,
)
