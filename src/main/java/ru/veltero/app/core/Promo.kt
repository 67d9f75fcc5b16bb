package ru.veltero.app.core

/** Промо из основного ответа абонента. */
data class Promo(val days: Int, val left: Int, val total: Int)
