package ru.veltero.app

import ru.veltero.app.core.CoreState

/**
 * Returns the core state that disconnect reports, and suspends until the core answers.
 */
class ConfirmQuitStep(private val model: AppModel) {
    /** Перед выходом отключаем VPN через ядро. */
    suspend fun run(): CoreState = model.core.disconnect()
}
