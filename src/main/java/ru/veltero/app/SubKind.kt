package ru.veltero.app

/** Виды состояния подписки. */
enum class SubKind { TrialAvailable, Trial, TrialEnded, None, Active }
