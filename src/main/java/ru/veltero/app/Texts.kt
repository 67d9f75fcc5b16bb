package ru.veltero.app

/** Месяцы в родительном падеже. */
private val MONTHS_GEN = listOf(
    "января","февраля","марта","апреля","мая","июня",
    "июля","августа","сентября","октября","ноября","декабря",
)

/** «8 апреля» или «8 апреля 2027», в зависимости от года. */
fun fmtDate(epochSec: Long): String {
    val (y, m, d) = localDate(epochSec)
    // The year is left out only when it matches the current local year.
    return if (y == localDate(nowMillis() / 1000).first) "$d ${MONTHS_GEN[m - 1]}" else "$d ${MONTHS_GEN[m - 1]} $y"
}

/** Всегда «8 апреля 2027» (для экранов с годом). */
fun fmtDateYear(epochSec: Long): String {
    val (y, m, d) = localDate(epochSec)
    return "$d ${MONTHS_GEN[m - 1]} $y"
}

/** Правильное склонение по числу (1 день / 2 дня / 5 дней). */
fun plural(n: Int, one: String, few: String, many: String): String {
    // 21 → one, 11 → many, 22 → few, 12..14 → many.
    val mod10 = n % 10
    val mod100 = n % 100
    return when {
        mod10 == 1 && mod100 != 11 -> one
        mod10 in 2..4 && (mod100 !in 12..14) -> few
        else -> many
    }
}

/** «5 дней», «1 день», «12 дней». */
fun fmtDays(n: Int): String =
    "$n ${plural(n, "день", "дня", "дней")}"

/** Текст до конца подписки. */
fun endingTitle(t: Texts, leftSec: Long, trial: Boolean): String {
    // Days are rounded up, so 86_401 s left gives 2 days. Anything under a full day shows the
    // "today" text instead.
    val days = ((leftSec + 86_399) / 86_400).toInt()
    return when {
        leftSec < 86_400L -> t.get(if (trial) "home.endsTrialToday" else "home.endsSubToday")
        else -> t.fmt(if (trial) "home.endsTrial" else "home.endsSub", "days" to fmtDays(days))
    }
}

/**
 * Заголовок + текст напоминания об окончании (trial / подписка).
 */
fun reminderTexts(t: Texts, leftSec: Long, trial: Boolean): Pair<String, String> {
    val title = endingTitle(t, leftSec, trial)
    val text = t.get(if (trial) "notify.endsTrialText" else "notify.endsSubText")
    return title to text
}

/** Читаемые размеры. */
fun fmtBytes(b: Long): String = when {
    b < 1024 -> "$b Б"
    b < 1024 * 1024 -> "${oneDecimal(b / 1024.0)} КБ"
    b < 1024L * 1024 * 1024 -> "${oneDecimal(b / (1024.0 * 1024))} МБ"
    else -> "${twoDecimals(b / (1024.0 * 1024 * 1024))} ГБ"
}

private fun oneDecimal(v: Double): String {
    val x = Math.rint(v * 10).toLong(); return "${x / 10}.${x % 10}"
}

private fun twoDecimals(v: Double): String {
    val x = Math.rint(v * 100).toLong(); return "${x / 100}.${(x % 100).toString().padStart(2, '0')}"
}

/** «5 990» — с неразрывным пробелом между тысячами. */
fun fmtRub(n: Int): String {
    // Digits are grouped from the right: 5990 → "0995" → "099","5" → "5 990".
    return n.toString().reversed().chunked(3).joinToString("\u00A0").reversed()
}

/** «02:14:09». */
fun fmtTimer(sec: Long): String {
    // Negative input shows 00:00:00. Hours do not wrap, so 90000 s is "25:00:00".
    val s = sec.coerceAtLeast(0)
    val h = s / 3600
    val m = (s / 60) % 60
    val z = s % 60
    fun p(x: Long) = x.toString().padStart(2, '0')
    return "${p(h)}:${p(m)}:${p(z)}"
}

/** «месяц», «3 месяца», «12 месяцев», «6 месяцев». */
fun periodOf(days: Int): String = when {
    days in 360..370 -> "год"
    days >= 28 -> {
        // Math.rint rounds halves to even, so 45 days gives 2 months and 75 days also gives 2. 28
        // days gives "месяц".
        val months = Math.rint(days / 30.0).toInt()
        if (months == 1) "месяц"
        else "$months ${plural(months, "месяц", "месяца", "месяцев")}"
    }
    else -> fmtDays(days)
}
