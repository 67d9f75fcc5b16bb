package ru.veltero.app

/** Вкладки приложения. */
enum class Tab { Home, Mode, Support, Settings }
