package ru.veltero.app.core

/** Core недоступен: не запущен, нет токена сессии, токен отвергнут или ошибка протокола. */
class CoreUnavailable(val reason: Reason, message: String) : Exception(message) {
    /**
     * Lets callers branch on the cause without parsing the message.
     */
    enum class Reason { NotRunning, NoToken, Unauthorized, Protocol }
}
