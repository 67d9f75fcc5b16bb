package ru.veltero.app.core

/** Core отказал в действии: code — поле error ответа (например "bad_site"), message — текст для пользователя. */
class CoreRefused(val code: String, message: String) : Exception(message)
