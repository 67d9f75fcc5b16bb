package ru.veltero.app.core

/** Сервис для режима «Выборочно»: color и glyph рисуют аватар, если логотипа нет. */
data class ServiceItem(val id: String, val name: String, val desc: String, val color: String, val glyph: String, val on: Boolean)
