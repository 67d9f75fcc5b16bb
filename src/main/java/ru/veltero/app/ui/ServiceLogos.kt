/*
 * Draws small service logos on a Compose Canvas from hand-placed circles, rectangles, lines and
 * paths. A map ties short service ids to DrawScope drawing functions, and ServiceLogo looks one up
 * and runs it inside a square Canvas. Each drawing function goes through unit, which hands it the
 * scale factor u so coordinates written on a 24×24 grid become pixels; path and edge are shared
 * helpers. Inside each function the call order is the paint order, so later shapes cover earlier
 * ones.
 */
package ru.veltero.app.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Логотипы сервисов, отрисованные на [Canvas].
 *
 * Координаты заданы в сетке 24×24; масштаб считается от меньшей стороны.
 */
private val logos: Map<String, DrawScope.() -> Unit> = mapOf(
    "yt" to { youtube() },
    "ig" to { instagram() },
    "tg" to { telegram() },
    "wa" to { whatsapp() },
    "dc" to { discord() },
    "tt" to { tiktok() },
    "ai" to { chatgpt() },
    "cl" to { claude() },
    "x" to { xLogo() },
    "cf" to { cloudflare() },
)

/** Есть ли у сервиса отрисованный логотип. */
fun hasServiceLogo(id: String): Boolean = id in logos

/** Логотип сервиса ([id] = service.id) в квадрате [size]. Без логотипа ничего не рисует. */
@Composable
fun ServiceLogo(id: String, size: Dp = 36.dp) {
    // An unknown id returns before Canvas is emitted, so the composable adds no node and reserves
    // no space of the given size.
    val draw = logos[id] ?: return
    Canvas(Modifier.size(size)) { draw() }
}

/**
 * ORs in a full alpha byte so callers can pass plain 0xRRGGBB values; for example c(0x25D366)
 * yields the opaque color 0xFF25D366.
 */
private fun c(hex: Long): Color = Color(0xFF000000 or hex)

/** Масштаб из 24×24 в фактические пиксели; [u] — единица 1/24. */
private inline fun DrawScope.unit(block: DrawScope.(u: Float) -> Unit) {
    // The smaller side sets the scale, so the whole grid fits a non-square canvas while staying
    // anchored at the top-left corner. For example, a 72×72 px canvas gives u = 3, so grid point
    // 12 lands at 36 px, the center.
    block(minOf(size.width, size.height) / 24f)
}

private fun path(u: Float, vararg pts: Pair<Float, Float>): Path = Path().apply {
    // The first point starts the outline and each later point adds a straight edge; close() then
    // joins back to the start, so the result is a filled polygon.
    pts.forEachIndexed { i, (x, y) -> if (i == 0) moveTo(x * u, y * u) else lineTo(x * u, y * u) }
    close()
}

private fun DrawScope.youtube() = unit { u ->
    drawRoundRect(c(0xFF0033), Offset(1f * u, 5f * u), Size(22f * u, 14.5f * u), CornerRadius(4.5f * u))
    // The white play triangle is drawn after the red rounded rectangle so it sits on top of it.
    drawPath(path(u, 9.6f to 8.6f, 16f to 12.25f, 9.6f to 15.9f), Color.White)
}

private fun DrawScope.instagram() = unit { u ->
    val grad = Brush.linearGradient(
        listOf(c(0xFEDA75), c(0xFA7E1E), c(0xD62976), c(0x962FBF), c(0x4F5BD5)),
        start = Offset(2f * u, 22f * u),
        end = Offset(22f * u, 2f * u),
    )
    // The gradient runs from the bottom-left corner to the top-right corner of the grid, across
    // the filled rounded square.
    drawRoundRect(grad, Offset(1.5f * u, 1.5f * u), Size(21f * u, 21f * u), CornerRadius(6f * u))
    val w = Color.White
    drawRoundRect(
        w, Offset(5.5f * u, 5.5f * u), Size(13f * u, 13f * u), CornerRadius(4f * u),
        style = Stroke(width = 1.8f * u),
    )
    // The stroked ring is the lens and the small filled circle near the top-right corner is the
    // dot, both drawn on the gradient.
    drawCircle(w, radius = 3.2f * u, center = Offset(12f * u, 12f * u), style = Stroke(width = 1.8f * u))
    drawCircle(w, radius = 0.95f * u, center = Offset(16f * u, 8f * u))
}

private fun DrawScope.telegram() = unit { u ->
    val grad = Brush.linearGradient(
        listOf(c(0x37BBFE), c(0x007DBB)),
        start = Offset(12f * u, 1f * u),
        end = Offset(12f * u, 23f * u),
    )
    drawCircle(grad, radius = 11f * u, center = Offset(12f * u, 12f * u))
    // The eight points trace the paper-plane outline as one filled white polygon over the gradient
    // circle.
    drawPath(
        path(
            u, 5.2f to 11.6f, 17.3f to 6.9f, 15.4f to 17.2f,
            11.6f to 14.4f, 9.6f to 16.3f, 9.9f to 13.3f,
            15.2f to 8.6f, 8.8f to 12.6f,
        ),
        Color.White,
    )
}

private fun DrawScope.whatsapp() = unit { u ->
    val g = c(0x25D366)
    drawCircle(g, radius = 10.2f * u, center = Offset(12.2f * u, 11.6f * u))
    // хвостик пузыря — треугольник
    drawPath(path(u, 2.2f to 22f, 3.6f to 16.6f, 7.4f to 19.6f), g)
    // This ring shares the green circle's center, so it stays inside the bubble, while the tail
    // triangle drawn above sticks out toward the lower-left.
    drawCircle(Color.White, radius = 7.6f * u, center = Offset(12.2f * u, 11.6f * u), style = Stroke(width = 1.6f * u))
    // телефон — дуга
    val phone = Path().apply {
        moveTo(9.2f * u, 8.3f * u)
        cubicTo(8.4f * u, 9.4f * u, 9.4f * u, 12.4f * u, 11.6f * u, 14f * u)
        cubicTo(13.6f * u, 15.6f * u, 15.4f * u, 15.6f * u, 15.9f * u, 14.6f * u)
    }
    // The phone path is never closed and is drawn as a stroke, so only the curve is painted, with
    // round caps at both ends.
    drawPath(phone, Color.White, style = Stroke(width = 2.2f * u, cap = StrokeCap.Round))
}

private fun DrawScope.discord() = unit { u ->
    val blurple = c(0x5865F2)
    drawRoundRect(blurple, Offset(0.5f * u, 0.5f * u), Size(23f * u, 23f * u), CornerRadius(7f * u))
    // геймпад: тело + боковые ушки
    val body = Path().apply {
        moveTo(6.2f * u, 7.6f * u)
        cubicTo(8f * u, 6.6f * u, 9.6f * u, 6.3f * u, 9.9f * u, 6.6f * u)
        lineTo(10.3f * u, 7.4f * u)
        cubicTo(11.4f * u, 7.25f * u, 12.6f * u, 7.25f * u, 13.7f * u, 7.4f * u)
        lineTo(14.1f * u, 6.6f * u)
        cubicTo(14.4f * u, 6.3f * u, 16f * u, 6.6f * u, 17.8f * u, 7.6f * u)
        cubicTo(19.4f * u, 10.2f * u, 19.9f * u, 13.4f * u, 19.6f * u, 16.2f * u)
        cubicTo(18.4f * u, 17.2f * u, 16.9f * u, 17.8f * u, 15.6f * u, 18f * u)
        lineTo(14.8f * u, 16.7f * u)
        cubicTo(13f * u, 17.2f * u, 11f * u, 17.2f * u, 9.2f * u, 16.7f * u)
        lineTo(8.4f * u, 18f * u)
        cubicTo(7.1f * u, 17.8f * u, 5.6f * u, 17.2f * u, 4.4f * u, 16.2f * u)
        cubicTo(4.1f * u, 13.4f * u, 4.6f * u, 10.2f * u, 6.2f * u, 7.6f * u)
        close()
    }
    // The white body must be drawn before the eyes. The ovals below are filled with the background
    // color, so they read as holes in the body.
    drawPath(body, Color.White)
    drawOval(blurple, Offset(8f * u, 10.8f * u), Size(2.6f * u, 3f * u))
    drawOval(blurple, Offset(13.4f * u, 10.8f * u), Size(2.6f * u, 3f * u))
}

/** Тонкая светлая грань по периметру фона (X, TikTok). */
private fun DrawScope.edge(u: Float, r: Float) {
    // The stroke is centered on the same rectangle as the dark backgrounds, so it outlines their
    // rim with 22% white.
    drawRoundRect(
        Color.White.copy(alpha = 0.22f), Offset(0.5f * u, 0.5f * u), Size(23f * u, 23f * u),
        CornerRadius(r * u), style = Stroke(width = 0.6f * u),
    )
}

private fun DrawScope.tiktok() = unit { u ->
    drawRoundRect(c(0x010101), Offset(0.5f * u, 0.5f * u), Size(23f * u, 23f * u), CornerRadius(6f * u))
    // The rim is drawn before the notes so the notes paint over it.
    edge(u, 6f)
    // три ноты со сдвигом: голубая, красная и белая поверх
    tiktokNote(u, c(0x25F4EE), -0.7f, -0.6f)
    tiktokNote(u, c(0xFE2C55), 0.7f, 0.6f)
    tiktokNote(u, Color.White, 0f, 0f)
}

private fun DrawScope.tiktokNote(u: Float, color: Color, dx: Float, dy: Float) {
    // translate scales the offset by u, so the shift stays in grid units at any size.
    translate(dx * u, dy * u) {
        val stem = Path().apply {
            moveTo(13.2f * u, 4.5f * u); lineTo(13.2f * u, 15f * u)
        }
        drawPath(stem, color, style = Stroke(width = 2.4f * u, cap = StrokeCap.Round))
        // The note head is a stroked ring placed left of the stem's bottom end.
        drawCircle(color, radius = 3f * u, center = Offset(10.4f * u, 15.6f * u), style = Stroke(width = 2.3f * u))
        val flag = Path().apply {
            moveTo(13.2f * u, 4.6f * u)
            cubicTo(13.6f * u, 7f * u, 15.4f * u, 8.4f * u, 17.6f * u, 8.6f * u)
        }
        drawPath(flag, color, style = Stroke(width = 2.3f * u, cap = StrokeCap.Round))
    }
}

private fun DrawScope.chatgpt() = unit { u ->
    drawCircle(c(0x10A37F), radius = 11.5f * u, center = Offset(12f * u, 12f * u))
    // 6 петель-«листиков», повёрнутых кольцом
    val center = Offset(12f * u, 12f * u)
    // Each copy is turned a further 60° about the center. The rectangle spans x 9.4–14.6, centered
    // on 12, and y 4.2–13.8, reaching past the center, so the six loops overlap in the middle.
    repeat(6) { i ->
        rotate(i * 60f, pivot = center) {
            drawRoundRect(
                Color.White,
                Offset(9.4f * u, 4.2f * u), Size(5.2f * u, 9.6f * u), CornerRadius(2.6f * u),
                style = Stroke(width = 1.3f * u, join = StrokeJoin.Round),
            )
        }
    }
}

private fun DrawScope.claude() = unit { u ->
    val o = c(0xD97757)
    val center = Offset(12f * u, 12f * u)
    // звезда-искра: чередующиеся длинные/короткие лучи по кругу
    repeat(12) { i ->
        val len = if (i % 2 == 0) 10.5f else 8.4f
        // The rays are spaced 30° apart with an extra 7° turn. Each starts as a vertical line from
        // the center upward, 10.5 units long for even i and 8.4 for odd i.
        rotate(i * 30f + 7f, pivot = center) {
            drawLine(
                o, Offset(12f * u, 12f * u), Offset(12f * u, (12f - len) * u),
                strokeWidth = 2.4f * u, cap = StrokeCap.Round,
            )
        }
    }
}

private fun DrawScope.xLogo() = unit { u ->
    drawRoundRect(Color.Black, Offset(0.5f * u, 0.5f * u), Size(23f * u, 23f * u), CornerRadius(5f * u))
    edge(u, 5f)
    // широкая диагональ, встречная линия и чёрная прорезь внутри диагонали
    drawPath(path(u, 5.6f to 5.4f, 9.8f to 5.4f, 18.6f to 18.6f, 14.4f to 18.6f), Color.White)
    drawLine(Color.White, Offset(17.8f * u, 5.4f * u), Offset(6.2f * u, 18.6f * u), strokeWidth = 1.6f * u)
    // The black inset parallelogram is drawn last so it cuts a slit through the white diagonal.
    drawPath(path(u, 6.9f to 6.5f, 9.3f to 6.5f, 17.1f to 17.5f, 14.7f to 17.5f), Color.Black)
}

private fun DrawScope.cloudflare() = unit { u ->
    val orange = c(0xF38020)
    val light = c(0xFAAE40) // задний купол
    // dome (объём)
    drawCircle(light, radius = 3.6f * u, center = Offset(17.6f * u, 13.4f * u))
    drawRoundRect(light, Offset(14.2f * u, 13f * u), Size(8.6f * u, 4f * u), CornerRadius(2f * u))
    // тело облака
    drawCircle(orange, radius = 6f * u, center = Offset(11.6f * u, 11.4f * u))
    drawCircle(orange, radius = 3.6f * u, center = Offset(5.6f * u, 13.6f * u))
    // The rounded bar joins both orange circles into one flat-bottomed cloud, and the white line
    // drawn next sits across it.
    drawRoundRect(orange, Offset(2f * u, 13f * u), Size(15.6f * u, 4f * u), CornerRadius(2f * u))
    // тонкая белая линия поперёк основания
    drawLine(
        Color.White, Offset(4.8f * u, 15f * u), Offset(16.6f * u, 15f * u),
        strokeWidth = 0.7f * u, cap = StrokeCap.Round,
    )
}
