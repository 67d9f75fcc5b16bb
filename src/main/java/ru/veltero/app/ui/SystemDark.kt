package ru.veltero.app.ui

import ru.veltero.app.AppModel

/** Системная тёмная тема по данным платформы. */
suspend fun isSystemDark(m: AppModel): Boolean = m.platform.systemDark()
