package ru.veltero.app.core

import kotlinx.serialization.json.JsonObject

/** Интерфейс ядра, которым пользуется UI. */
interface CoreApi {
    suspend fun state(waitSeq: Long? = null): CoreState
    suspend fun connect(): CoreState
    suspend fun disconnect(): CoreState
    /** Переключение на другой сервер. */
    suspend fun changeServer(): CoreState
    /**
     * Every parameter defaults to null, so a caller names only the settings it passes.
     */
    suspend fun settings(
        mode: Int? = null,
        services: Map<String, Boolean>? = null,
        apps: Map<String, Boolean>? = null,
        sites: List<String>? = null,
    ): CoreState
    /** Выполняет команду cmd с аргументами args. */
    suspend fun api(cmd: String, args: JsonObject = JsonObject(emptyMap())): ApiResult
    suspend fun logs(): List<String>
    /** Отправляет body по пути path и возвращает JSON ответа. */
    suspend fun post(path: String, body: JsonObject = JsonObject(emptyMap())): JsonObject
}
