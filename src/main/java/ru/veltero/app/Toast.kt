package ru.veltero.app

import androidx.compose.ui.graphics.vector.ImageVector

/** Уведомление. */
data class Toast(val text: String, val icon: ImageVector, val id: Long)
