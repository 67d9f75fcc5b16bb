package ru.veltero.app

import kotlinx.coroutines.delay

/**
 * Never returns while main stays null, so cancel the caller to stop polling.
 */
class OpenPaywallWhenReadyStep(private val model: AppModel) {
    /** Ждём, пока появится main, проверяя раз в 500 мс. */
    suspend fun run() { while (model.main == null) delay(500) }
}
