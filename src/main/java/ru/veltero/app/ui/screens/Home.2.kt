package ru.veltero.app.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import ru.veltero.app.ui.theme.Veltero
import ru.veltero.app.ui.theme.T

// Draws the brand name in upper case with its first two letters
// in the accent colour.
@Composable
fun Wordmark(brand: String) {
    val c = Veltero.colors
    // The split comes after upper-casing, so the two accent letters are counted in the upper-case
    // text.
    val up = brand.uppercase()
    Box(Modifier.fillMaxWidth().height(56.dp), contentAlignment = Alignment.Center) {
        // первые две буквы акцентным цветом, остальные — цветом текста
        BasicText(
            buildAnnotatedString {
                // take(2) and drop(2) never throw: a one-letter brand is drawn entirely in the
                // accent colour, and an empty brand draws nothing.
                withStyle(SpanStyle(color = c.accent)) { append(up.take(2)) }
                withStyle(SpanStyle(color = c.text)) { append(up.drop(2)) }
            },
            modifier = Modifier.padding(start = 5.dp),
            style = T.wordmark,
        )
    }
}
