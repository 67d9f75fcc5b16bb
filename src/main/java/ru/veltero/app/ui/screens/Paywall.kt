package ru.veltero.app.ui.screens

import kotlin.math.roundToInt
import ru.veltero.app.core.Plan

/**
 * At least 1, so perMonth never divides by zero; 365 days gives 12.
 */
private fun months(p: Plan): Int = (p.days / 30.0).roundToInt().coerceAtLeast(1)
/**
 * Integer division drops kopecks: 1000 over 12 gives 83.
 */
private fun perMonth(p: Plan): Int = p.priceRub / months(p)
