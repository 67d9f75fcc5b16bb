package ru.veltero.app

/** Режим темы. */
enum class ThemePref { Auto, Dark, Light }
