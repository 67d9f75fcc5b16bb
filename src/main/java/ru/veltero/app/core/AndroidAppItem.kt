package ru.veltero.app.core

/** Приложение для routing по списку приложений (name, packageName, on). */
data class AndroidAppItem(
    val name: String,
    val packageName: String,
    val on: Boolean,
)
