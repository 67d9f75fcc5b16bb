package ru.veltero.app.core

/** Подписка из основного ответа абонента; expiresAt — в секундах. */
data class Subscription(
    val status: String,
    val plan: String,
    val expiresAt: Long,
    val autoRenew: Boolean,
    val active: Boolean,
    val nextPriceRub: Int,
)
