package ru.veltero.app.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineHeightStyle
import org.jetbrains.compose.resources.Font
import ru.veltero.app.res.Res
import ru.veltero.app.res.exo2_bold
import ru.veltero.app.res.exo2_semibold
import ru.veltero.app.res.jetbrainsmono_regular
import ru.veltero.app.res.michroma_regular
import ru.veltero.app.res.onest_bold
import ru.veltero.app.res.onest_medium
import ru.veltero.app.res.onest_regular
import ru.veltero.app.res.onest_semibold

/**
 * No default value: reading LocalFonts outside a ProvideFonts subtree throws. Being static, a new
 * value recomposes the whole subtree rather than just its readers.
 */
val LocalFonts = staticCompositionLocalOf<VelteroFonts> { error("fonts not provided") }

/**
 * Loads the bundled font resources into a [FontFamily] each and provides them via [LocalFonts]
 * for the [content] subtree. Must be called from a composable context, since the resource fonts
 * are resolved through composable `Font` loaders.
 */
@Composable
fun ProvideFonts(content: @Composable () -> Unit) {
    // The families are passed by position, so their order must match VelteroFonts' parameters. The
    // second family has only SemiBold and Bold, so other weights are matched from those two.
    val fonts = VelteroFonts(
        FontFamily(
            Font(Res.font.onest_regular, FontWeight.Normal),
            Font(Res.font.onest_medium, FontWeight.Medium),
            Font(Res.font.onest_semibold, FontWeight.SemiBold),
            Font(Res.font.onest_bold, FontWeight.Bold),
        ),
        FontFamily(
            Font(Res.font.exo2_semibold, FontWeight.SemiBold),
            Font(Res.font.exo2_bold, FontWeight.Bold),
        ),
        FontFamily(Font(Res.font.michroma_regular, FontWeight.Normal)),
        FontFamily(Font(Res.font.jetbrainsmono_regular, FontWeight.Normal)),
    )
    CompositionLocalProvider(LocalFonts provides fonts, content = content)
}

/**
 * Centers glyphs within the line height and keeps the extra spacing above the first line and below
 * the last.
 */
internal val centered = LineHeightStyle(
    alignment = LineHeightStyle.Alignment.Center,
    trim = LineHeightStyle.Trim.None,
)
