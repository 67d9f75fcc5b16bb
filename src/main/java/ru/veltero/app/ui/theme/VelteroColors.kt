package ru.veltero.app.ui.theme

import androidx.compose.runtime.Immutable
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/**
 * Иммутабельный набор семантических цветов Инарви.
 */
@Immutable
data class VelteroColors(
    val bg: Color,
    val surface: Color,
    val surface2: Color,
    val border: Color,
    val borderStrong: Color,
    val text: Color,
    val muted: Color,
    val accent: Color,
    val accent2: Color,
    val gradStart: Color,
    val gradEnd: Color,
    /** Цвет контента на акценте (тексты/иконки поверх `accent`). */
    val onAccent: Color,
    val accentSoft: Color,
    val accentInk: Color,
    val success: Color,
    val warning: Color,
    val danger: Color,
    val switchOn: Color,
    val switchThumbOn: Color,
    val overlay: Color,
    val glass: Color,
    val shadowInk: Color,
    val isDark: Boolean,
) {
    /** Диагональный градиент акцента от `gradStart` к `gradEnd`. */
    fun accentGradient(w: Float, h: Float) = Brush.linearGradient(
        colors = listOf(gradStart, gradEnd),
        start = Offset(0f, 0f),
        end = Offset(w, h),
    )
}
