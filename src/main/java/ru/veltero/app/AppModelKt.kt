package ru.veltero.app

// Сигнал «подписка вот-вот закончится»: до конца осталось ≤3 дней (259200
// сек) для платной подписки, ≤1 дня (86400 сек) для пробной.
const val ENDING_SOON_SEC = 3 * 24 * 60 * 60L
const val ENDING_SOON_TRIAL_SEC = 24 * 60 * 60L
/**
 * A trial gets 86400 s of warning and a paid plan gets 259200 s.
 */
fun endingSoonSec(trial: Boolean) = if (trial) ENDING_SOON_TRIAL_SEC else ENDING_SOON_SEC
// Промежуток 30 с.
private const val CHANGE_GAP_MS = 30_000L
private const val UPDATE_EVERY_MS = 6 * 60 * 60 * 1000L   // 6 часов
private const val PAY_OK_URL = "https://pay.shop.example/ok"
private const val PAY_FAIL_URL = "https://pay.shop.example/fail"
// Ключ в prefs: день, за который напоминание о конце подписки уже показано.
const val REMIND_DAY_PREF = "remind.day"
// Приводит ввод к голому домену: без схемы, «www.», пути, запроса, якоря и порта.
fun normDomain(s: String): String =
    s.trim().lowercase().replace(reScheme, "")
        .removePrefix("www.").substringBefore("/").substringBefore("?")
        .substringBefore("#").substringBefore(":")
// Грубо: «похоже на домен». Без сетевой проверки.
fun isDomain(s: String): Boolean =
    reDomain.matches(s)
        || reRF.matches(s)
        || (s.contains('.') && s.none { it.isWhitespace() } && s.length <= 253)

/**
 * Matches lowercase schemes only, which is why normDomain lowercases before stripping.
 */
private val reScheme = Regex("^[a-z]+://")
private val reDomain = Regex("^([a-z0-9-]+\\.)+[a-z]{2,}$")
/**
 * Allows Cyrillic labels for the рф zone, while reDomain accepts ASCII letters only.
 */
private val reRF = Regex("^([a-zа-я0-9-]+\\.)+(рф|xn--p1ai)$")
