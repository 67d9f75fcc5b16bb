/*
 * Small Compose building blocks that take their colors from Veltero.colors: a round flag found by
 * name among all drawable resources, with a globe icon when none exists; a loading placeholder
 * with a moving highlight driven by an infinite transition; and a logo cropped to rounded corners.
 */
package ru.veltero.app.ui

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.painterResource
import ru.veltero.app.res.Res
import ru.veltero.app.res.allDrawableResources
import ru.veltero.app.res.logo
import ru.veltero.app.ui.theme.Veltero

/** Флаг по коду в круге с тонкой рамкой; без ресурса — значок глобуса. */
@Composable
fun Flag(code: String, size: Dp) {
    val c = Veltero.colors
    // The key is "flag_" plus the lowercased code, so "RU" becomes "flag_ru"; a missing key gives
    // null, which selects the globe branch below.
    val res = Res.allDrawableResources["flag_${code.lowercase()}"]
    Box(
        Modifier
            .size(size)
            .clip(CircleShape)
            .background(c.surface2),
        contentAlignment = Alignment.Center,
    ) {
        if (res != null) Image(painterResource(res), null, Modifier.size(size), contentScale = ContentScale.Fit)
        else Icon(Ic.globe, c.muted, size * 0.6f)
        // This border box is declared after the image, so it draws on top of the flag and stays
        // visible over its edges.
        Box(Modifier.size(size).border(1.dp, c.text.copy(alpha = 0.14f), CircleShape))
    }
}

/** Скелетон-плашка с «бегущим» светом — placeholder загрузки. */
@Composable
fun Skeleton(modifier: Modifier, radius: Dp = 6.dp) {
    val c = Veltero.colors
    val tr = rememberInfiniteTransition(label = "sk")
    // The shift runs from 1 to -1 over 1400 ms and then starts again at 1.
    val shift by tr.animateFloat(
        1f, -1f,
        infiniteRepeatable(tween(1400, easing = FastOutSlowInEasing)),
        label = "shift",
    )
    Box(
        modifier
            .clip(RoundedCornerShape(radius))
            .drawBehind {
                val w = size.width * 2
                // The gradient is twice the box width, so its pale middle sits at x0 plus the
                // width; for a width of 100, the middle moves from 200 (outside the box) to 0 (the
                // left edge).
                val x0 = shift * size.width
                drawRect(
                    Brush.horizontalGradient(
                        listOf(c.surface2, lerp(c.surface2, c.accent2, 0.45f), c.surface2),
                        startX = x0, endX = x0 + w,
                    )
                )
            },
    )
}

/** Брендовый логотип, обрезанный по скруглённым углам. */
@Composable
fun Logo(size: Dp, radius: Dp) {
    // Crop fills the whole square, and the clip then rounds its corners.
    Image(
        painterResource(Res.drawable.logo),
        null,
        modifier = Modifier.size(size).clip(RoundedCornerShape(radius)),
        contentScale = ContentScale.Crop,
    )
}
