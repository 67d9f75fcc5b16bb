package ru.veltero.app.ui.theme

import androidx.compose.runtime.Immutable
import androidx.compose.ui.text.font.FontFamily

/** Семейства шрифтов темы. */
@Immutable
class VelteroFonts(
    val onest: FontFamily,
    val exo2: FontFamily,
    val michroma: FontFamily,
    val mono: FontFamily,
)
