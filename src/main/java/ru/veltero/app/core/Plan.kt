package ru.veltero.app.core

/** Тариф. */
data class Plan(val code: String, val title: String, val days: Int, val priceRub: Int)
