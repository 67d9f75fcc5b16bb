package ru.veltero.app.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

/**
 * Arguments are positional, so their order must match the VelteroColors parameters exactly. The
 * final flag is false here and true in DarkColors.
 */
val LightColors = VelteroColors(
    Color(0xFFF3F3F1), Color(0xFFFFFFFF),
    Color(0xFFEDEDEA), Color(0xFFE0E0DC),
    Color(0xFF8B8B86), Color(0xFF151514),
    Color(0xFF5E5E5A), Color(0xFF1B1B1A),
    Color(0xFF9C9C98), Color(0xFF111110),
    Color(0xFF1B1B1A), Color(0xFFFFFFFF),
    Color(0xFFEAEAE7), Color(0xFF1B1B1A),
    Color(0xFF2F7A4E), Color(0xFF85600A),
    Color(0xFFC03A36), Color(0xFF1B1B1A),
    Color(0xFFFFFFFF), Color(0x66141413),
    Color(0xB8FFFFFF), Color(0xFF141413),
    false,
)

val DarkColors = VelteroColors(
    Color(0xFF0B0B0B), Color(0xFF151515),
    Color(0xFF1F1F1E), Color(0xFF2A2A29),
    Color(0xFF6B6B67), Color(0xFFF1F1EE),
    Color(0xFFA2A29E), Color(0xFFF1F1EE),
    Color(0xFF8C8C88), Color(0xFFE6E6E2),
    Color(0xFFF1F1EE), Color(0xFF111110),
    Color(0xFF262625), Color(0xFFF1F1EE),
    Color(0xFF6CC98F), Color(0xFFE9B949),
    Color(0xFFFF7A70), Color(0xFFF1F1EE),
    Color(0xFF111110), Color(0x99000000),
    Color(0xBD151515), Color(0xFF000000),
    true,
)

/**
 * A static local, so providing a different value recomposes the whole provided subtree. Content
 * outside VelteroTheme falls back to LightColors.
 */
val LocalColors = staticCompositionLocalOf { LightColors }

@Composable
fun VelteroTheme(dark: Boolean, content: @Composable () -> Unit) {
    CompositionLocalProvider(LocalColors provides (if (dark) DarkColors else LightColors), content)
}
