/*
 * Immutable snapshot of the transfer form: step, inputs, error, busy flag.
 */
package ru.veltero.app

data class TransferState(
    val step: Int = 1,
    val from: String = "",
    val code: String = "",   // код перехода
    val error: String = "",
    val busy: Boolean = false,
)
