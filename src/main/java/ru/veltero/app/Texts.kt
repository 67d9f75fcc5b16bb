/*
 * Turns raw numbers and epoch seconds into Russian display strings and resolves UI texts from
 * remotely supplied JSON. The top-level formatters are pure functions, except that fmtDate also
 * reads the current time. plural is the shared rule behind fmtDays and periodOf, and through
 * fmtDays behind endingTitle. Texts wraps a map of JSON elements: get is the single lookup path,
 * fmt and the subscription helpers endingTitle and reminderTexts build on it, and faq and
 * quickReplies parse their arrays again on every access. Whatever the remote map lacks, or carries
 * in the wrong shape, falls back to the companion's built-in Russian defaults.
 */
package ru.veltero.app

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import ru.veltero.app.core.str

/** Месяцы в родительном падеже. */
private val MONTHS_GEN = listOf(
    "января","февраля","марта","апреля","мая","июня",
    "июля","августа","сентября","октября","ноября","декабря",
)

/** «8 апреля» или «8 апреля 2027», в зависимости от года. */
fun fmtDate(epochSec: Long): String {
    // localDate splits epoch seconds into year, month and day. The month is used as a 1-based
    // index below, so month 1 selects «января» and month 12 selects «декабря».
    val (y, m, d) = localDate(epochSec)
    // The year is dropped only when it equals the year of the current moment, taken through the
    // same localDate conversion. Any date in another year, past or future, keeps it: with y equal
    // to the current year the result is «8 апреля», otherwise «8 апреля 2027».
    return if (y == localDate(nowMillis() / 1000).first) "$d ${MONTHS_GEN[m - 1]}" else "$d ${MONTHS_GEN[m - 1]} $y"
}

/** Всегда «8 апреля 2027» (для экранов с годом). */
fun fmtDateYear(epochSec: Long): String {
    val (y, m, d) = localDate(epochSec)
    // Same layout as fmtDate but without the current-year check, so the output does not depend on
    // when it is called.
    return "$d ${MONTHS_GEN[m - 1]} $y"
}

/** Правильное склонение по числу (1 день / 2 дня / 5 дней). */
fun plural(n: Int, one: String, few: String, many: String): String {
    // The Russian plural form depends on the last digit and on the last two digits together,
    // because 11–14 take the many form even though their last digit is 1–4.
    val mod10 = n % 10
    val mod100 = n % 100
    return when {
        // The one form covers numbers ending in 1, except those ending in 11. For example, 21
        // gives one («21 день»), while 11 falls through to many («11 дней»).
        mod10 == 1 && mod100 != 11 -> one
        // The few form covers a last digit of 2–4, unless the last two digits are 12–14. For
        // example, 23 gives few («23 дня») and 12 gives many («12 дней»). A negative n gives
        // negative remainders, which match neither branch, so it gets the many form.
        mod10 in 2..4 && (mod100 !in 12..14) -> few
        else -> many
    }
}

/** «5 дней», «1 день», «12 дней». */
fun fmtDays(n: Int): String =
    "$n ${plural(n, "день", "дня", "дней")}"

/** Текст до конца подписки. */
fun endingTitle(t: Texts, leftSec: Long, trial: Boolean): String {
    // Remaining seconds are rounded up to whole days. 90 000 s gives (90 000 + 86 399) / 86 400 =
    // 2, shown as «2 дня», and exactly 86 400 s gives 1. The value is used only by the second
    // branch.
    val days = ((leftSec + 86_399) / 86_400).toInt()
    return when {
        // Less than one full day left, including zero or negative leftSec, switches to the "today"
        // wording, which has no number in it. In both branches the trial flag picks between the
        // trial key and the subscription key.
        leftSec < 86_400L -> t.get(if (trial) "home.endsTrialToday" else "home.endsSubToday")
        else -> t.fmt(if (trial) "home.endsTrial" else "home.endsSub", "days" to fmtDays(days))
    }
}

/**
 * Заголовок + текст напоминания об окончании (trial / подписка).
 */
fun reminderTexts(t: Texts, leftSec: Long, trial: Boolean): Pair<String, String> {
    // The reminder title reuses the home-screen wording from endingTitle, so both show the same
    // day count for the same leftSec.
    val title = endingTitle(t, leftSec, trial)
    // The body has no placeholder. Only the trial flag chooses between the two texts, whatever the
    // remaining time.
    val text = t.get(if (trial) "notify.endsTrialText" else "notify.endsSubText")
    return title to text
}

/** Читаемые размеры. */
fun fmtBytes(b: Long): String = when {
    // Units step by 1024. Anything below 1024, including negative input, is printed as a whole
    // number of bytes.
    b < 1024 -> "$b Б"
    // Kilobytes keep one decimal, for example 1536 bytes → 1.5 → «1.5 КБ».
    b < 1024 * 1024 -> "${oneDecimal(b / 1024.0)} КБ"
    // Megabytes also keep one decimal, for example 5 242 880 bytes → 5.0 → «5.0 МБ». Everything
    // from 1024³ bytes upward goes to the else branch and is shown in gigabytes with two decimals.
    b < 1024L * 1024 * 1024 -> "${oneDecimal(b / (1024.0 * 1024))} МБ"
    else -> "${twoDecimals(b / (1024.0 * 1024 * 1024))} ГБ"
}

/**
 * Produces exactly one decimal using integer arithmetic, so the separator is always a dot whatever
 * the JVM locale.
 */
private fun oneDecimal(v: Double): String {
    // Math.rint rounds half to even: 2.25 → 22.5 → 22 → «2.2», while 2.75 → 27.5 → 28 → «2.8». The
    // tenths digit is then split off with / 10 and % 10.
    val x = Math.rint(v * 10).toLong(); return "${x / 10}.${x % 10}"
}

/**
 * Same scheme as oneDecimal, but with hundredths, for the gigabyte branch of fmtBytes.
 */
private fun twoDecimals(v: Double): String {
    // padStart keeps the leading zero of the fraction, so 1.05 → 105 → «1.05» rather than «1.5».
    val x = Math.rint(v * 100).toLong(); return "${x / 100}.${(x % 100).toString().padStart(2, '0')}"
}

/** «5 990» — с неразрывным пробелом между тысячами. */
fun fmtRub(n: Int): String {
    // Groups digits from the right by reversing the string, cutting it into threes and reversing
    // it back. For example, 5990 → «0995» → «099», «5» → joined with a non-breaking space →
    // reversed to «5 990». Numbers below 1000 come out unchanged.
    return n.toString().reversed().chunked(3).joinToString("\u00A0").reversed()
}

/** «02:14:09». */
fun fmtTimer(sec: Long): String {
    // Negative durations are clamped to zero, so an already-expired countdown shows «00:00:00».
    val s = sec.coerceAtLeast(0)
    // Hours are not wrapped at 24: 90 000 s gives «25:00:00». Beyond 99 hours the hour field
    // simply grows wider, since padStart only pads.
    val h = s / 3600
    // For example, 8049 s → h = 2, m = 134 % 60 = 14, z = 9 → «02:14:09».
    val m = (s / 60) % 60
    val z = s % 60
    fun p(x: Long) = x.toString().padStart(2, '0')
    return "${p(h)}:${p(m)}:${p(z)}"
}

/** «месяц», «3 месяца», «12 месяцев», «6 месяцев». */
fun periodOf(days: Int): String = when {
    // The year check comes first because 365 / 30 would otherwise round to «12 месяцев». Any
    // length in 360..370 reads as a year.
    days in 360..370 -> "год"
    days >= 28 -> {
        // Days become months by rounding days / 30 half to even: 28 → 0.93 → 1, 90 → 3, 45 → 1.5 →
        // 2, 400 → 13.3 → 13.
        val months = Math.rint(days / 30.0).toInt()
        // A single month is written as the bare word, without the number. Other counts go through
        // plural: 3 → «3 месяца», 6 → «6 месяцев». Below 28 days the else branch falls back to
        // fmtDays, e.g. 7 → «7 дней».
        if (months == 1) "месяц"
        else "$months ${plural(months, "месяц", "месяца", "месяцев")}"
    }
    else -> fmtDays(days)
}

// Runtime accessor for remotely supplied texts. Keys missing remotely fall back to
// the built-in Russian defaults, and unknown keys fall back to the key itself.
class Texts(private val content: Map<String, JsonElement> = emptyMap()) {

    /**
     * Texts may sit in a nested "texts" object. When that key is missing or is not an object, this
     * is null and lookups use the top-level map only.
     */
    private val texts: JsonObject? = content["texts"] as? JsonObject

    /**
     * Resolution order is nested texts, then the top-level entry with the same key, then DEFAULTS,
     * then the key itself. A missing translation therefore shows up as its key rather than as an
     * empty label.
     */
    fun get(key: String): String {
        // Only the first element found is considered. If the nested object has the key with a
        // non-string value, the top-level entry is not consulted.
        val remote = (texts?.get(key) ?: content[key]) as? JsonPrimitive
        // Numbers, booleans, JSON null and blank strings are all rejected here. They fall through
        // to the built-in default instead of producing an empty or non-text label.
        if (remote != null && remote.isString && remote.content.isNotBlank()) return remote.content
        return DEFAULTS[key] ?: key
    }

    /** Lookup with `{name}` placeholder substitution. */
    fun fmt(key: String, vararg vars: Pair<String, String>): String {
        // Placeholders are replaced in the order the pairs are given, and each value is inserted
        // literally. A value that itself contains a later {name} is replaced again by the later
        // pair. A placeholder with no matching pair stays as written, e.g. «{days}».
        var s = get(key)
        // For example, fmt("home.endsSub", "days" to "5 дней") gives «Подписка закончится через 5
        // дней».
        for ((name, value) in vars) s = s.replace("{$name}", value)
        return s
    }

    /** URL for the given link name, or null if missing or not an http(s) link. */
    fun link(name: String): String? {
        // Links come only from the top-level "links" object. A missing object, a missing name or a
        // non-primitive value yields null.
        val v = (content["links"] as? JsonObject)?.get(name) as? JsonPrimitive
        val s = v?.content ?: return null
        // The prefix test accepts both http and https addresses and returns null for anything
        // else.
        return s.takeIf { it.startsWith("http") }
    }

    /** Remote label for a plan badge code, or null if none is configured. */
    fun planBadge(code: String): String? =
        ((content["plan_badges"] as? JsonObject)?.get(code) as? JsonPrimitive)?.content

    /** FAQ from remote content, falling back to the built-in help articles. */
    val faq: List<FaqItem>
        get() {
            // If "faq" is missing or is not an array, the built-in list is returned unchanged.
            // Being a getter with no backing field, this parses the array again on each access.
            val arr = content["faq"] as? JsonArray ?: return DEFAULT_FAQ
            // The index i is the position in the raw array, so default ids count skipped entries
            // too: a valid item at position 3 gets «s3».
            return arr.mapIndexedNotNull { i, el ->
                val o = el as? JsonObject ?: return@mapIndexedNotNull null
                // An explicit "steps" array wins even when it is empty. Elements in it that are
                // not primitives are dropped.
                val steps = (o["steps"] as? JsonArray)
                    ?.mapNotNull { (it as? JsonPrimitive)?.content }
                    ?: run {
                        // Without a steps array, a single step is built from "a", or from "answer"
                        // when "a" gives an empty string.
                        val a = str(o, "a").ifEmpty { str(o, "answer") }
                        // A blank answer gives no steps at all, rather than one empty step.
                        if (a.isNotBlank()) listOf(a) else emptyList()
                    }
                // Items whose question, taken from "q" or else "question", is blank are discarded
                // by takeIf. If none survive, the whole list falls back to DEFAULT_FAQ.
                FaqItem(
                    id = str(o, "id").ifEmpty { "s$i" },
                    icon = str(o, "icon").ifEmpty { "info" },
                    q = str(o, "q").ifEmpty { str(o, "question") },
                    steps = steps,
                ).takeIf { it.q.isNotBlank() }
            }.ifEmpty { DEFAULT_FAQ }
        }

    /**
     * Quick reply labels come from "quick_replies", or from DEFAULT_QUICK when the key is missing,
     * is not an array or yields no entries. Like faq, this is recomputed on every access.
     */
    val quickReplies: List<String>
        get() {
            val arr = content["quick_replies"] as? JsonArray ?: return DEFAULT_QUICK
            // Each entry may be a primitive, used as its text, or an object whose "q" field is
            // taken. Other elements, such as nested arrays, are dropped.
            return arr.mapNotNull { (it as? JsonPrimitive)?.content ?: (it as? JsonObject)?.let { o -> str(o, "q") } }
                .ifEmpty { DEFAULT_QUICK }
        }

    /**
     * Built-in data shared by every Texts instance. With the default empty content, every lookup
     * resolves from these values.
     */
    companion object {
        /**
         * Fallback table for get. Keys are grouped by a dot-separated screen prefix. Values may
         * contain {name} placeholders that only fmt fills in; get alone returns them verbatim.
         */
        val DEFAULTS: Map<String, String> = mapOf(
            "brand" to "Veltero",
            "tabs.home" to "Главная",
            "tabs.mode" to "Режим",
            "tabs.support" to "Поддержка",
            "tabs.settings" to "Настройки",

            "home.turnOn" to "Включить VPN",
            "home.connectingTitle" to "Подключаемся…",
            "home.connectingSub" to "Ищем самый быстрый сервер",
            "home.disconnectingTitle" to "Отключаемся…",
            "home.onTitle" to "Вы под защитой",
            "home.errorTitle" to "Не удалось подключиться",
            "home.errorSub" to "Проверьте интернет или смените сервер",
            "home.retry" to "Повторить",
            "home.changeServer" to "Сменить сервер",
            "home.changing" to "Меняем сервер…",
            "home.serverLabel" to "Сервер",
            "home.autoLabel" to "Авто",
            "home.autoIdle" to "Самый быстрый сервер",
            "home.countryUnknown" to "Сервер выбран",
            "home.subSection" to "Подписка",
            "home.noSubSub" to "Чтобы подключиться, оформите подписку",
            "home.noSubTitle" to "Подписка не активна",
            "home.noSubPay" to "Оплатить",
            "home.endsSub" to "Подписка закончится через {days}",
            "home.endsTrial" to "Пробный период закончится через {days}",
            "home.endsSubToday" to "Подписка закончится меньше чем через сутки",
            "home.endsTrialToday" to "Пробный период закончится меньше чем через сутки",
            "home.endsSubBtn" to "Продлить",
            "home.endsTrialBtn" to "Выбрать тариф",
            "notify.endsSubText" to "Продлите подписку в приложении Veltero, чтобы VPN продолжил работать.",
            "notify.endsTrialText" to "Выберите тариф в приложении Veltero, чтобы VPN продолжил работать.",
            "home.subEndsIn" to "Подписка закончится через {days}",
            "home.trialEndsIn" to "Закончится через {days}",
            "home.thanksTitle" to "Спасибо за покупку",
            "home.trialOnTitle" to "Пробный период активен",
            "home.subTelegram" to "Наш Telegram-канал",
            "home.subNoneTitle" to "Подписка не оформлена",
            "home.subNoneDesc" to "Подключите VPN в один клик",
            "home.subConnect" to "Подключить VPN",
            "home.trialAvailTitle" to "{trial} бесплатно",
            "home.trialAvailDesc" to "Попробуйте все функции без оплаты",
            "home.trialAvailBtn" to "Попробовать бесплатно",
            "home.promoLeft" to "Акция для новых: осталось {left} из {total} мест",
            "home.trialEndedTitle" to "Пробный период закончился",
            "home.trialEndedDesc" to "Оформите подписку, чтобы продолжить",
            "home.trialEndedBtn" to "Выбрать тариф",
            "home.transferTitle" to "Код для переноса подписки",
            "home.transferDesc" to "Введите его на новом устройстве. Если перенос начали не вы — просто никому не сообщайте код.",

            "update.availableTitle" to "Доступна версия {v}",
            "update.availableDesc" to "Обновить",
            "update.availableNotes" to "Что нового — нажмите, чтобы обновить",
            "update.downloading" to "Скачиваем обновление… {p}%",
            "update.installing" to "Устанавливаем обновление…",
            "update.installingDesktop" to "Устанавливаем — Veltero закроется и откроется сам",
            "update.errorDesc" to "{e} Нажмите, чтобы повторить.",
            "update.dialogTitle" to "Доступна версия {v}",
            "update.dialogText" to "Новая версия Veltero: исправления и улучшения. Обновление скачается и установится само.",
            "update.dialogTextAndroid" to "Новая версия Veltero. Обновление скачается само, затем Android попросит подтвердить установку.",
            "update.update" to "Обновить",
            "update.later" to "Позже",

            // Desktop tray menu and quit dialog.
            "tray.open" to "Открыть Veltero",
            "tray.connect" to "Подключить VPN",
            "tray.disconnect" to "Отключить VPN",
            "tray.quit" to "Выход",
            "tray.on" to "Veltero: подключено",
            "tray.onCountry" to "Veltero: подключено, {country}",
            "tray.connecting" to "Veltero: подключаемся…",
            "tray.off" to "Veltero: VPN выключен",
            "tray.hintTitle" to "Veltero продолжает работать",
            "tray.hintWindows" to "Окно закрыто, VPN не выключен. Значок Veltero — справа на панели задач (может прятаться под стрелкой ^). Выйти — правый клик по значку → «Выход».",
            "tray.hintMac" to "Окно закрыто, VPN не выключен. Значок Veltero — в строке меню вверху. Выйти — значок → «Выход» или ⌘Q.",
            "quit.title" to "Отключить VPN и выйти?",
            "quit.text" to "VPN включён или подключается. Если выйти из Veltero, он отключится. Чтобы VPN работал без окна, просто закройте окно — Veltero останется в трее.",
            "quit.ok" to "Отключить и выйти",

            "update.requiredTitle" to "Эта версия больше не поддерживается",
            "update.requiredDesc" to "Чтобы VPN снова работал, обновите Veltero до версии {v}. Подписка и настройки сохранятся.",
            "update.requiredButton" to "Обновить",

            "update.errNetwork" to "Нет связи, попробуйте позже",
            "update.errBadFile" to "Файл повреждён, попробуйте ещё раз",
            "update.errInstall" to "Не удалось установить обновление, попробуйте ещё раз",
            "update.errGeneric" to "Не удалось обновить, попробуйте позже",
            "update.errApply" to "Не удалось обновить, попробуйте ещё раз",
            "update.noLink" to "Не удалось открыть ссылку на обновление",
            "update.permTitle" to "Разрешите установку обновлений",
            "update.permText" to "Android устанавливает обновления только от приложений, которым это разрешено. Нажмите «Открыть настройки», включите «Разрешить установку из этого источника» и вернитесь в Veltero — обновление продолжится.",
            "update.permOpen" to "Открыть настройки",
            "update.settingsRow" to "Доступна версия {v}",
            "update.settingsRowDesc" to "Обновить приложение",

            "pay.title" to "Оплата подписки",
            "pay.choose" to "Выберите тариф",
            "pay.perMonth" to "/мес",
            "pay.everyMonth" to "за месяц",
            "pay.forPeriod" to "{total} ₽ за {period}",
            "pay.f1" to "Все страны и серверы",
            "pay.f2" to "Без ограничений скорости и трафика",
            "pay.f3" to "Российские сайты — напрямую и быстро",
            "pay.f4" to "Поддержка в чате 7 дней в неделю",
            "pay.go" to "Перейти к оплате",
            "pay.sbp" to "Оплатить через СБП",
            "pay.legal" to "Оплата разовая — за выбранный период, без автопродления: деньги сами не списываются. Продлить можно, оплатив ещё раз; за 3 дня до конца напомним. Нажимая кнопку оплаты, вы принимаете",
            "pay.offer" to "публичную оферту",
            "pay.loading" to "Переходим к оплате…",
            "pay.waitTitle" to "Ждём оплату",
            "pay.waitDesc" to "Страница оплаты открылась в браузере. Когда оплата пройдёт, подписка включится здесь сама.",
            "pay.viewOpen" to "Завершите оплату в открывшемся окне. Когда оплата пройдёт, окно закроется, а подписка включится здесь сама.",
            "pay.viewClosed" to "Окно оплаты закрыто. Если вы уже оплатили, подписка включится здесь сама через минуту-другую.",
            "pay.checkTitle" to "Проверяем оплату",
            "pay.checkDesc" to "Оплата прошла. Включаем подписку — это несколько секунд.",
            "pay.failed" to "Оплата не прошла. Попробуйте ещё раз или выберите другой способ.",
            "pay.browser" to "Открыть в браузере",
            "pay.reopen" to "Открыть страницу оплаты ещё раз",
            "pay.noBrowser" to "Не удалось открыть браузер. Скопируйте ссылку и откройте её вручную.",
            "pay.loadFailed" to "Страница оплаты не загрузилась. Попробуйте открыть её ещё раз или в браузере.",
            "pay.copyLink" to "Скопировать ссылку",
            "pay.successTitle" to "Оплачено",
            "pay.successDesc" to "Подписка активна до {date}",
            "pay.successConnect" to "Подключить VPN",
            "pay.successDone" to "Готово",
            "pay.unavailable" to "Оплата временно недоступна. Попробуйте позже — подписка и пробный период работают как обычно.",
            "pay.plansError" to "Не удалось загрузить тарифы",
            "pay.popular" to "Популярный",
            "pay.best" to "Выгодно",

            "mode.title" to "Режим",
            "mode.subtitle" to "Как VPN работает с сайтами",
            "mode.appsLabel" to "Приложения напрямую",
            "mode.appsHint" to "Эти приложения обходят VPN целиком. Список обновляется автоматически.",
            "mode.smartTitle" to "Умный режим",
            "mode.smartBadge" to "АВТО",
            "mode.smartDesc" to "Российские сайты — напрямую, зарубежные — через VPN. Настраивать ничего не нужно.",
            "mode.fullTitle" to "Весь трафик",
            "mode.fullDesc" to "Все сайты и приложения, включая российские, идут через VPN.",
            "mode.sitesTitle" to "Выборочно",
            "mode.sitesDesc" to "Через VPN идут только выбранные сервисы и сайты. Всё остальное — напрямую.",
            "mode.customLabel" to "Свои сайты",
            "mode.customPlaceholder" to "Например, example.com",
            "mode.customHint" to "Добавьте адрес — сайт будет открываться через VPN",
            "mode.customEmpty" to "Вы ещё не добавили ни одного сайта",
            "mode.errInvalid" to "Похоже, это не адрес сайта. Пример: example.com",
            "mode.errDup" to "Этот сайт уже в списке",
            "mode.listInactive" to "Работает в режиме «Выборочно»",
            "mode.offTitle" to "VPN выключен",
            "mode.offDesc" to "Режим заработает после подключения на «Главной»",
            "mode.smartInfoTitle" to "Мы всё настроили за вас",
            "mode.smartInfoDesc" to "Банки, Госуслуги и маркетплейсы всегда открываются напрямую. Список обновляется автоматически.",
            "mode.sitesInfoTitle" to "Список ведём мы",
            "mode.sitesInfoDesc" to "В него входят сервисы, которые в России открываются только через VPN. Список обновляется автоматически.",
            "mode.servicesLabel" to "Через VPN",

            "support.title" to "Поддержка",
            "support.heroTitle" to "Мы на связи",
            "support.heroDesc" to "Опишите проблему в чате — поможем разобраться. Обычно отвечаем за 5 минут.",
            "support.cta" to "Написать в чат",
            "support.online" to "Поддержка онлайн",
            "support.faqLabel" to "Частые вопросы",
            "support.faqNotHelped" to "Не помогло — написать в чат",
            "support.chatTitle" to "Поддержка",
            "support.chatSub" to "онлайн",
            "support.chatPlaceholder" to "Сообщение",
            "support.chatHello" to "Здравствуйте! Выберите тему или напишите вопрос своими словами — оператор ответит здесь.",
            "support.today" to "Сегодня",
            "support.sendError" to "Сообщение не отправлено. Проверьте подключение и попробуйте ещё раз",

            "settings.title" to "Настройки",
            "settings.appearance" to "Оформление",
            "settings.themeAuto" to "Авто",
            "settings.themeDark" to "Тёмная",
            "settings.themeLight" to "Светлая",
            "settings.account" to "Подписка и устройство",
            "settings.transfer" to "Перенести подписку",
            "settings.transferDesc" to "С другого устройства на это",
            "settings.subscription" to "Подписка",
            "settings.sub.active" to "Активна до {date}",
            "settings.sub.trial" to "Пробный период до {date}",
            "settings.sub.none" to "Не оформлена",
            "settings.sub.trialAvailable" to "Доступно {trial} бесплатно",
            "settings.sub.trialEnded" to "Пробный период закончился",
            "settings.copyId" to "Скопировать ID",
            "settings.idNote" to "ID нужен, чтобы перенести подписку на другое устройство или написать в поддержку.",
            "settings.more" to "Дополнительно",
            "settings.telegram" to "Наш Telegram-канал",
            "settings.telegramDesc" to "Новости и статус серверов",
            "settings.about" to "О приложении",
            "settings.version" to "Версия",
            "settings.debug" to "Отладка",
            "settings.logs" to "Логи для поддержки",
            "settings.logsDesc" to "Помогут быстрее решить проблему",

            "logs.title" to "Логи",
            "logs.empty" to "Логов пока нет",
            "logs.copied" to "Логи скопированы",
            "logs.sent" to "Логи отправлены в поддержку",
            "logs.sendError" to "Не удалось отправить логи",

            "about.title" to "О приложении",
            "about.text" to "Быстрый и безопасный VPN. Российские сервисы работают напрямую, зарубежные — через защищённое соединение.",
            "about.privacy" to "Конфиденциальность",
            "about.terms" to "Условия использования",
            "about.licenses" to "Лицензии открытого ПО",
            "about.copyright" to "© 2026",

            "subscr.title" to "Подписка",
            "subscr.status.active" to "Активна",
            "subscr.status.trial" to "Пробный период",
            "subscr.status.none" to "Нет подписки",
            "subscr.status.trialAvailable" to "Доступен пробный период",
            "subscr.status.trialEnded" to "Пробный период закончился",
            "subscr.head.active" to "Подписка до {date}",
            "subscr.head.trial" to "Пробный до {date}",
            "subscr.head.none" to "Подписка не оформлена",
            "subscr.head.trialAvailable" to "{trial} бесплатно",
            "subscr.head.trialEnded" to "Подписка не оформлена",
            "subscr.desc.active" to "Осталось {days}. Все страны и серверы доступны.",
            "subscr.desc.trial" to "Осталось {days}. Потом можно выбрать тариф.",
            "subscr.desc.none" to "Подключите VPN в один клик.",
            "subscr.desc.trialAvailable" to "Попробуйте все функции без оплаты.",
            "subscr.desc.trialEnded" to "Оформите подписку, чтобы продолжить.",
            "subscr.btn.active" to "Продлить подписку",
            "subscr.btn.trial" to "Оформить подписку",
            "subscr.btn.none" to "Оформить подписку",
            "subscr.btn.trialAvailable" to "Попробовать бесплатно",
            "subscr.btn.trialEnded" to "Оформить подписку",
            "subscr.oneTime" to "Оплата разовая, без автопродления — деньги сами не списываются. Чтобы продлить, оплатите ещё раз: дни добавятся к текущим. За 3 дня до конца напомним.",
            "subscr.history" to "История платежей",
            "subscr.empty" to "Платежей пока нет",

            "transfer.title" to "Перенос подписки",
            "transfer.step" to "Шаг {n} из 2",
            "transfer.s1Title" to "ID старого устройства",
            "transfer.s1Desc" to "Там сейчас ваша подписка. Мы отправим на него код подтверждения.",
            "transfer.label" to "ID старого устройства",
            "transfer.s1Placeholder" to "Вставьте ID",
            "transfer.hint" to "На старом устройстве: Настройки → Скопировать ID",
            "transfer.s1Btn" to "Получить код",
            "transfer.s2Title" to "Введите код",
            "transfer.s2Desc" to "Код появился в приложении на старом устройстве",
            "transfer.codeLabel" to "Код подтверждения",
            "transfer.codeHint" to "Код действует несколько минут",
            "transfer.s2Btn" to "Перенести подписку",
            "transfer.resend" to "Отправить код ещё раз",
            "transfer.resent" to "Код отправлен ещё раз",
            "transfer.done" to "Подписка перенесена",
            "transfer.errEmpty" to "Вставьте ID старого устройства",
            "transfer.errSelf" to "Это ID этого же устройства — нужен ID старого",
            "transfer.errCodeEmpty" to "Введите код из 6 цифр",
            "transfer.errGeneric" to "Не получилось. Проверьте данные и попробуйте ещё раз",

            "dialogs.trialTitle" to "Активировать пробный период?",
            "dialogs.trialText" to "Бесплатный доступ до {date} включительно — {trial}. Пробный период можно активировать только один раз на этом устройстве.",
            "dialogs.trialOk" to "Активировать",
            "dialogs.cancel" to "Отмена",

            "toasts.idCopied" to "ID скопирован",
            "toasts.trialStarted" to "Пробный период начался",
            "toasts.subPaid" to "Подписка оформлена",
            "toasts.siteAdded" to "Сайт добавлен",
            "toasts.serverChanged" to "Сервер сменён",
            "toasts.codeCopied" to "Код скопирован",
            "toasts.linkCopied" to "Ссылка скопирована",
            "toasts.noLink" to "Ссылка пока недоступна",
            "toasts.failed" to "Не получилось. Попробуйте ещё раз",
            "toasts.changeWait" to "Сервер только что сменился. Сменить снова можно через {s} с",
            "toasts.tooFast" to "Не так быстро — подождите пару секунд",

            // Shown when the app cannot reach the local Veltero service.
            "down.title" to "Служба Veltero не запущена",
            "down.desc" to "Приложение не видит службу Veltero на этом компьютере — без неё VPN не работает. Перезагрузите компьютер или установите Veltero заново.",
            "down.noToken" to "Служба Veltero запущена, но не дала приложению доступ. Войдите в систему под своим пользователем или установите Veltero заново.",
            "down.retry" to "Проверить ещё раз",
            "down.checking" to "Проверяем…",
            "down.connecting" to "Подключаемся к службе Veltero…",
        )

        /**
         * Returned by faq when remote content has no usable items. Each entry gives, in order, the
         * id, the icon name, the question and the steps shown as its answer.
         */
        val DEFAULT_FAQ: List<FaqItem> = listOf(
            FaqItem("noconnect", "plug", "VPN не подключается", listOf(
                "Выключите и снова включите VPN на «Главной».",
                "Нажмите «Сменить сервер» — приложение само подберёт рабочий.",
                "Подключитесь к другой сети: другой Wi-Fi или раздача с телефона.",
                "Не помогло — отправьте нам логи: Настройки → Отладка → Логи для поддержки.",
            )),
            FaqItem("mobile", "signal", "Сбои в сети провайдера", listOf(
                "Некоторые провайдеры временно ограничивают VPN — это не поломка приложения.",
                "Нажмите «Сменить сервер» на «Главной».",
                "Напишите нам провайдера и город — мы подберём сервер, который у вас работает.",
            )),
            FaqItem("site", "globe", "Сайт не открывается с VPN", listOf(
                "В «Умном режиме» российские сайты идут напрямую — проверьте адрес без VPN.",
                "Попробуйте режим «Весь трафик» в разделе «Режим».",
                "Не помогло — напишите в чат адрес сайта, разберёмся.",
            )),
            FaqItem("slow", "gauge", "Медленно работает", listOf(
                "Нажмите «Сменить сервер» на «Главной».",
                "Попробуйте «Умный режим»: российские сайты пойдут напрямую и быстрее.",
                "Если медленно всё время — напишите нам, проверим.",
            )),
            FaqItem("bank", "bank", "Не открывается банк", listOf(
                "Включите «Умный режим» — банки и Госуслуги пойдут напрямую.",
            )),
            FaqItem("transfer", "swap", "Перенос на новое устройство", listOf(
                "На старом устройстве: Настройки → «Скопировать ID». Перешлите ID себе, например в Telegram.",
                "На новом устройстве: Настройки → «Перенести подписку» → вставьте ID.",
                "На старое устройство придёт код — введите его на новом. Подписка сразу заработает здесь.",
            )),
            FaqItem("renew", "card", "Есть ли автопродление?", listOf(
                "Нет. Оплата разовая — за выбранный период, деньги сами не списываются, отменять ничего не нужно.",
                "Чтобы продлить, откройте Настройки → Подписка → «Продлить подписку» и оплатите ещё раз: дни добавятся к текущим.",
                "За 3 дня до конца подписки приложение напомнит.",
            )),
        )

        /**
         * Used by quickReplies when remote content supplies no entries.
         */
        val DEFAULT_QUICK: List<String> = listOf(
            "Не подключается", "Медленно работает", "Вопрос по оплате", "Перенести подписку",
        )

        /**
         * Maps lowercase two-letter country codes to Russian names. Because the keys are
         * lowercase, lookups only match lowercase codes.
         */
        val COUNTRIES: Map<String, String> = mapOf(
            "ee" to "Эстония", "fi" to "Финляндия", "nl" to "Нидерланды", "de" to "Германия",
            "us" to "США", "ke" to "Кения", "se" to "Швеция", "no" to "Норвегия",
            "pl" to "Польша", "lv" to "Латвия", "lt" to "Литва", "fr" to "Франция",
            "gb" to "Великобритания", "ch" to "Швейцария", "at" to "Австрия", "cz" to "Чехия",
            "tr" to "Турция", "kz" to "Казахстан", "ge" to "Грузия", "am" to "Армения",
            "jp" to "Япония", "sg" to "Сингапур", "ca" to "Канада", "es" to "Испания",
            "it" to "Италия", "il" to "Израиль", "ae" to "ОАЭ", "hk" to "Гонконг",
            "rs" to "Сербия", "bg" to "Болгария", "ro" to "Румыния", "md" to "Молдова",
            "hu" to "Венгрия", "is" to "Исландия", "ie" to "Ирландия", "dk" to "Дания",
            "be" to "Бельгия", "pt" to "Португалия", "lu" to "Люксембург", "gr" to "Греция",
            "in" to "Индия", "au" to "Австралия", "br" to "Бразилия", "ar" to "Аргентина",
            "mx" to "Мексика", "za" to "ЮАР", "kr" to "Южная Корея", "tw" to "Тайвань",
            "th" to "Таиланд", "vn" to "Вьетнам", "id" to "Индонезия", "my" to "Малайзия",
            "ph" to "Филиппины", "eg" to "Египет", "ua" to "Украина", "by" to "Беларусь",
        )
    }
}
