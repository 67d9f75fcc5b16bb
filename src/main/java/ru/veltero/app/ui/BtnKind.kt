package ru.veltero.app.ui

/** Тип кнопки. */
enum class BtnKind { Primary, Tonal, Neutral, Text, DangerSoft }
