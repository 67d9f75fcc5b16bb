package ru.veltero.app

import ru.veltero.app.core.CoreUnavailable

// Состояние связи с ядром.
sealed interface CoreLink {
    /** Связь с ядром ещё устанавливается. */
    data object Connecting : CoreLink
    /** Связь с ядром есть. */
    data object Ok : CoreLink
    /** Ядро недоступно; причина — от ядра. */
    data class Down(val reason: CoreUnavailable.Reason) : CoreLink
}
