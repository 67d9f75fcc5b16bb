package ru.veltero.app.ui.screens

import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.runtime.MutableState
import ru.veltero.app.AppModel

/** Keyboard action on the transfer ID field: moves the transfer on with the typed ID. */
private fun KeyboardActionScope.onTransferIdAction(m: AppModel, idInput: MutableState<String>) {
    m.transferNext(idInput.value)
}

/** Keeps the typed transfer ID to at most 64 characters. */
private fun onTransferIdChange(idInput: MutableState<String>, it: String) {
    // A longer paste is cut to its first 64 characters, not rejected.
    idInput.value = it.take(64)
}

/** Keyboard action on the code field: submits the typed transfer code. */
private fun KeyboardActionScope.onTransferCodeAction(m: AppModel, codeInput: MutableState<String>) {
    m.transferSubmit(codeInput.value)
}

/** Keeps only the digits of the typed code, at most 6 of them. */
private fun onTransferCodeChange(codeInput: MutableState<String>, v: String) {
    // Filtering before take(6) keeps separators from using up the limit, so "12-34-56" becomes
    // "123456". isDigit also accepts non-ASCII digits.
    codeInput.value = v.filter { it.isDigit() }.take(6)
}
