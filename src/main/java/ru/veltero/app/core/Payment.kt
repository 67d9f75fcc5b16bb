package ru.veltero.app.core

/** Запись истории оплат. */
data class Payment(val at: Long, val title: String, val amountRub: Int)
