/*
 * Builds the app's text styles as composable getters that read the current font families from
 * LocalFonts through f. Most styles go through onest or exo. Those two apply the shared centered
 * line-height style and turn an lh multiplier into an em line height. mono and wordmark build
 * their TextStyle directly. Every style reads a composition local, so it can only be read during
 * composition.
 */
package ru.veltero.app.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp

// Typography tokens built from the font families provided by LocalFonts.
object T {
    // display
    val title: TextStyle @Composable get() = exo(size = 32)
    val heroTitle: TextStyle @Composable get() = exo(size = 24)
    val sheetTitle: TextStyle @Composable get() = exo(size = 20)

    // body
    val body: TextStyle @Composable get() = onest(size = 16)
    val bodyStrong: TextStyle @Composable get() = onest(size = 16, weight = FontWeight.SemiBold)
    val small: TextStyle @Composable get() = onest(size = 14, lh = 1.4f)
    /**
     * With lh = 1.45f, onest sets 1.45.em, so a 13 sp caption gets a line height of about 18.85
     * sp.
     */
    val caption: TextStyle @Composable get() = onest(size = 13, lh = 1.45f)

    // chrome
    val label: TextStyle @Composable get() = onest(size = 12, weight = FontWeight.SemiBold, ls = 0.8.sp)
    val badge: TextStyle @Composable get() = onest(size = 11, weight = FontWeight.Bold, ls = 0.5.sp)

    @Composable
    fun mono(size: Int): TextStyle =
        TextStyle(fontFamily = f.mono, fontSize = size.sp, lineHeightStyle = centered)

    // brand wordmark — Michroma with wide letter spacing
    val wordmark: TextStyle @Composable get() = TextStyle(
        fontFamily = f.michroma, fontSize = 21.sp, letterSpacing = 5.sp,
    )

    // lh is a multiplier in em; 0 leaves the line height unspecified
    @Composable
    fun onest(size: Int, weight: FontWeight = FontWeight.Normal, lh: Float = 0f, ls: TextUnit = TextUnit.Unspecified) =
        TextStyle(fontFamily = f.onest, fontSize = size.sp, fontWeight = weight,
            lineHeight = if (lh > 0) lh.em else TextUnit.Unspecified,
            letterSpacing = ls, lineHeightStyle = centered)

    /**
     * The default weight is SemiBold, which is why the display styles above pass only a size. Note
     * that ls comes before lh here, the reverse of onest, so positional arguments cannot be
     * swapped between the two.
     */
    @Composable
    fun exo(size: Int, weight: FontWeight = FontWeight.SemiBold, ls: TextUnit = TextUnit.Unspecified, lh: Float = 0f) =
        TextStyle(fontFamily = f.exo2, fontSize = size.sp, fontWeight = weight,
            lineHeight = if (lh > 0) lh.em else TextUnit.Unspecified,
            letterSpacing = ls, lineHeightStyle = centered)

    /**
     * Reads LocalFonts.current on every access, so each style uses whatever fonts the nearest
     * provider supplies.
     */
    private val f: VelteroFonts @Composable get() = LocalFonts.current
}
