/*
 * Builds every icon as a 24 × 24 vector from one shape recipe. n points are placed on a circle
 * around the center; optional inner points alternate with them to make a star; an optional second,
 * smaller loop makes a hole; and sx and sy stretch the result. Even-odd filling turns the inner
 * loop into a cutout. All icons are filled black and tinted by Icon in Chrome, and each name also
 * serves as the screen-reader description and the default IconBtn label.
 */
package ru.veltero.app.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.unit.dp
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/** Значки-заглушки: у каждого своя сплошная фигура, цвет задаёт вызывающий; имя — короткое слово. */
object Ic {
    /**
     * Each val is built once, on first access to Ic. On a square, turn 0.5 puts a flat side, not a
     * corner, at the top.
     */
    val card = shape("Карта", 4, 0.5f, sx = 1.4f, sy = 0.9f)
    val check = shape("Готово", 3, 0.5f)
    val chev = shape("Далее", 3, 0.75f, sx = 0.7f)
    val copy = shape("Копировать", 4, 0.5f)
    val doc = shape("Документ", 4, 0.5f, sx = 0.75f, sy = 1.35f)
    val gift = shape("Подарок", 4, hole = 0.45f)
    val globe = shape("Сеть", 48, hole = 0.55f)
    val heroError = shape("Ошибка", 3, 0.5f, hole = 0.45f)
    val heroOff = shape("Выключено", 8, 0.5f)
    val heroOn = shape("Включено", 5, star = 0.45f)
    val info = shape("Инфо", 48)
    val logs = shape("Журнал", 6)
    val plug = shape("Подключение", 5)
    val plus = shape("Добавить", 4, star = 0.3f)
    val power = shape("Питание", 4, 0.5f, hole = 0.5f)
    val refresh = shape("Обновить", 6, hole = 0.5f)
    val send = shape("Отправить", 3, 0.75f)
    val settings = shape("Настройки", 8, star = 0.75f)
    val shield = shape("Защита", 5, 0.5f)
    val swap = shape("Сменить", 4, 0.5f, sx = 1.5f, sy = 0.45f)
    val telegram = shape("Telegram", 3, 0.25f)
    val warn = shape("Внимание", 3, hole = 0.45f)
    val x = shape("Удалить", 4, 0.5f, star = 0.3f)
}

/**
 * n вершин на окружности r=10 вокруг (12,12), повёрнутых на turn шага; star < 1 — звезда с
 * внутренним радиусом r*star, hole > 0 — кольцо с отверстием r*hole; sx/sy растягивают фигуру.
 */
private fun shape(name: String, n: Int, turn: Float = 0f, star: Float = 1f, hole: Float = 0f, sx: Float = 1f, sy: Float = 1f) =
    ImageVector.Builder(name, 24.dp, 24.dp, 24f, 24f).addPath(
        PathBuilder().apply {
            // The outer loop has radius 10. A second loop of radius 10 × hole is added only when
            // hole > 0, so hole = 0.5 gives an inner loop of radius 5.
            for (r in listOf(10f, 10f * hole).filter { it > 0f }) {
                // A star doubles the vertex count: n = 5 with star 0.45 traces 10 points, and
                // every odd one sits at radius 4.5.
                val k = if (star < 1f) 2 * n else n
                for (i in 0 until k) {
                    // turn is measured in steps of 2π / n. Subtracting π/2 puts vertex 0 straight
                    // above the center when turn is 0: with y pointing down, it lands at (12, 2).
                    val a = 2 * PI * (i.toFloat() / k + turn / n) - PI / 2
                    val rr = if (k > n && i % 2 == 1) r * star else r
                    // Stretching is applied around the center (12, 12): a point 10 units right of
                    // center with sx = 0.7 lands at x = 19.
                    val px = 12f + (rr * cos(a)).toFloat() * sx
                    val py = 12f + (rr * sin(a)).toFloat() * sy
                    if (i == 0) moveTo(px, py) else lineTo(px, py)
                }
                // Each loop is closed on its own; with EvenOdd filling, the area inside the inner
                // loop is left empty.
                close()
            }
        }.nodes,
        pathFillType = PathFillType.EvenOdd,
        fill = SolidColor(Color.Black),
    ).build()
