package ru.veltero.app

/** Modal dialogs the app can show. */
enum class Dialog { Trial, Update, InstallPermission, Quit }
