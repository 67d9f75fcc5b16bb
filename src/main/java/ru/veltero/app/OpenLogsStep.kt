package ru.veltero.app

import java.util.concurrent.CancellationException

class OpenLogsStep(private val model: AppModel) {
    /** Логи ядра. При ошибке — пустой список; отмену не глотаем. */
    suspend fun run(): List<String> = try {
        model.core.logs()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        emptyList()
    }
}
