/*
 * Renders the paywall bottom sheet from an AppModel and a PaywallState: a fixed header with the
 * logo, title and close button, then one of three bodies chosen by pw.step. Choose lays out plan
 * cards in two-column rows, works out each card's monthly price and savings badge against the
 * shortest plan, and pins a payment footer under the scrolling content. Waiting picks its title,
 * text and buttons from the payment-window flags, and Success shows the new expiry date and a
 * finishing button. Every tap calls back into AppModel, so the screen keeps no state of its own
 * beyond scroll position and colour animations.
 */
package ru.veltero.app.ui.screens

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt
import ru.veltero.app.AppModel
import ru.veltero.app.PaywallState
import ru.veltero.app.core.Plan
import ru.veltero.app.core.Tunnel
import ru.veltero.app.fmtDate
import ru.veltero.app.fmtRub
import ru.veltero.app.periodOf
import ru.veltero.app.ui.Btn
import ru.veltero.app.ui.BtnKind
import ru.veltero.app.ui.CloseRound
import ru.veltero.app.ui.Ic
import ru.veltero.app.ui.Icon
import ru.veltero.app.ui.Logo
import ru.veltero.app.ui.OneLine
import ru.veltero.app.ui.Spinner
import ru.veltero.app.ui.Txt
import ru.veltero.app.ui.VSpace
import ru.veltero.app.ui.cssShadow
import ru.veltero.app.ui.press
import ru.veltero.app.ui.shadow2
import ru.veltero.app.ui.theme.T
import ru.veltero.app.ui.theme.Veltero

/**
 * Rounds days to whole months with a floor of one, so perMonth never divides by zero: 90 days
 * gives 3, 365 gives 12.17 and so 12, and 7 days gives 0.23, which rounds to 0 and is raised to 1.
 */
private fun months(p: Plan): Int = (p.days / 30.0).roundToInt().coerceAtLeast(1)
/**
 * Integer division truncates, so 2990 over 3 months shows 996 rather than 996.67; monthly prices
 * are always rounded down.
 */
private fun perMonth(p: Plan): Int = p.priceRub / months(p)

@Composable
fun PaywallSheet(m: AppModel, pw: PaywallState) {
    val c = Veltero.colors
    val t = m.texts
    val shape = RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp)
    // shadow2 comes before clip, so the clip, which only affects the modifiers after it, does not
    // cut the shadow off; the background is drawn inside the rounded top corners.
    Column(Modifier.fillMaxSize().shadow2(shape = shape).clip(shape).background(c.bg)) {
        // header
        Row(
            Modifier.fillMaxWidth().height(72.dp).padding(horizontal = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // симметричный слот, чтобы заголовок был по центру
            Spacer(Modifier.size(44.dp))
            // The weighted middle row takes the width left between the two 44dp slots, so the logo
            // and title stay centred on the sheet, not on the leftover space.
            Row(
                Modifier.weight(1f),
                horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.CenterHorizontally),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Logo(size = 36.dp, radius = 10.dp)
                OneLine(t.get("pay.title"), T.onest(20, FontWeight.Bold, ls = (-0.3).sp), c.text)
            }
            // Remembering the lambda by m gives CloseRound the same onClick instance on each
            // recomposition while the model is unchanged.
            val onClose = remember(m) { { m.closePaywall() } }
            CloseRound(44.dp, onClose = onClose)
        }
        // Loading reuses the Choose body; Choose itself swaps the card button for a spinner and
        // disables both pay taps in that step.
        when (pw.step) {
            PaywallState.Step.Choose, PaywallState.Step.Loading -> Choose(m, pw)
            PaywallState.Step.Waiting -> Waiting(m, pw)
            PaywallState.Step.Success -> Success(m)
        }
    }
}

// Plan selection: plan cards, the selected plan's price summary, the feature list,
// the error line and the payment buttons.
@Composable
private fun ColumnScope.Choose(m: AppModel, pw: PaywallState) {
    val c = Veltero.colors
    val t = m.texts
    val plans = m.plans()
    // active is null when pw.plan matches no loaded plan code, and that hides both the price
    // summary and the whole payment footer.
    val active: Plan? = plans.find { it.code == pw.plan }
    // The weight makes this column scroll inside the height left over, while the footer emitted
    // after it in the same ColumnScope stays fixed at the bottom.
    Column(modifier = Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState(0)).padding(start = 16.dp, top = 20.dp, end = 16.dp, bottom = 24.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        OneLine(text = t.get("pay.choose"), style = T.onest(18, FontWeight.Bold), color = c.text)
        VSpace(20.dp)
        if (plans.isEmpty()) {
            // Спиннер, пока идёт загрузка, иначе — сообщение об ошибке и повтор.
            Column(modifier = Modifier.fillMaxWidth().padding(vertical = 40.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                if (m.mainLoading) Spinner(tint = c.muted)
                else {
                    Txt(t.get("pay.plansError"), style = T.onest(14), color = c.muted, align = TextAlign.Center)
                    VSpace(12.dp)
                    Btn(t.get("home.retry"), BtnKind.Tonal, onClick = remember(m) { { m.reloadPlans() } })
                }
            }
        } else {
            // minBy and maxBy cannot throw here because this branch only runs on a non-empty list;
            // with equal day counts each returns the first such plan.
            val shortest: Plan = plans.minBy { it.days }
            val longest: Plan = plans.maxBy { it.days }
            // chunked(2) turns five plans into rows of 2, 2 and 1; the row index only decides
            // whether spacing goes above the row.
            plans.chunked(2).forEachIndexed { ri: Int, row: List<Plan> ->
                if (ri > 0) VSpace(10.dp)
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    // save is how many percent cheaper per month a plan is than the shortest:
                    // shortest 299 a month, a 90-day plan at 799 gives 266 a month, and 100 −
                    // 266·100/299 = 11.04 rounds to 11. A plan that costs more per month gets a
                    // negative value, which no branch below shows.
                    row.forEach { p: Plan ->
                        val save: Int = if (p == shortest) 0 else (100.0 - perMonth(p) * 100.0 / perMonth(shortest)).roundToInt()
                        // Бейдж из t.planBadge(code), если задан, иначе «популярный», «лучший» или скидка.
                        val badge: String = t.planBadge(p.code) ?: when {
                            // Branch order matters: a plan of 85 to 95 days is labelled popular
                            // even when it is also the longest with a saving, so with plans of 30
                            // and 90 days the 90-day card never shows the best label.
                            p.days in 85..95 -> t.get("pay.popular")
                            p == longest && save > 0 -> t.get("pay.best") + " −" + save + "%"
                            save > 0 -> "−" + save + "%"
                            else -> ""
                        }
                        // Keying remember on the plan as well as the model gives each card its own
                        // click lambda, rebuilt only when that plan changes.
                        PlanCard(p, badge = badge, active = p.code == pw.plan, modifier = Modifier.weight(1f), onClick = remember(m, p) { { m.pickPlan(p.code) } })
                    }
                    // A lone last card is paired with a weighted spacer, so it keeps half the row
                    // width like the cards above it.
                    if (row.size == 1) Spacer(modifier = Modifier.weight(1f))
                }
            }
            if (active != null) {
                VSpace(26.dp)
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.Bottom) {
                    // The large figure is the monthly price, not the amount charged; the total
                    // appears in the line below and on the pay button.
                    BasicText(text = fmtRub(perMonth(active)), style = T.exo(64, FontWeight.Bold, (-1).sp).copy(color = c.text, lineHeight = 64.sp))
                    Spacer(modifier = Modifier.size(6.dp))
                    BasicText(text = "₽", modifier = Modifier.padding(bottom = 10.dp), style = T.onest(30, FontWeight.Bold).copy(color = c.muted))
                    Spacer(modifier = Modifier.size(6.dp))
                    BasicText(text = t.get("pay.perMonth"), modifier = Modifier.padding(bottom = 12.dp), style = T.onest(18).copy(color = c.muted))
                }
                VSpace(8.dp)
                // Для одного месяца — «N ₽ в месяц», иначе — сумма за весь период.
                val totalLine: String = when {
                    // months returns 1 for any plan up to 44 days, since 44/30 = 1.47 rounds to 1
                    // and 45/30 = 1.5 rounds up to 2; only those plans get the monthly wording.
                    months(active) == 1 -> fmtRub(active.priceRub) + " ₽ " + t.get("pay.everyMonth")
                    else -> t.fmt("pay.forPeriod", "total" to fmtRub(active.priceRub), "period" to periodOf(active.days))
                }
                Txt(text = totalLine, style = T.onest(14, FontWeight.Bold), color = c.text, modifier = Modifier.fillMaxWidth(), align = TextAlign.Center)
            }
        }
        VSpace(26.dp)
        Column(modifier = Modifier.padding(horizontal = 8.dp), verticalArrangement = Arrangement.spacedBy(14.dp), horizontalAlignment = Alignment.Start) {
            // The feature list is the same four fixed text keys for every plan.
            for (key in listOf("pay.f1", "pay.f2", "pay.f3", "pay.f4")) {
                Txt(t.get(key), style = T.onest(14), color = c.text)
            }
        }
        // pw.error is shown here in the Choose body, and the Waiting body also uses it as its
        // description.
        if (pw.error.isNotEmpty()) {
            VSpace(20.dp)
            // The error background is the surface colour moved 12 percent of the way toward the
            // warning colour.
            Row(modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(lerp(c.surface, c.warning, 0.12f)).padding(horizontal = 16.dp, vertical = 14.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                Icon(Ic.warn, tint = c.warning, size = 24.dp)
                Txt(text = pw.error, style = T.onest(14, lh = 1.4f), color = c.text, modifier = Modifier.weight(1f))
            }
        }
    }
    // The footer sits outside the scrolling column, so it stays visible while the cards scroll; it
    // is absent whenever no plan is selected, including when the plan list is empty.
    if (active != null) {
        // In the Loading step both pay taps are disabled through press(enabled = !loading), but
        // the offer link below has no such gate.
        val loading: Boolean = pw.step == PaywallState.Step.Loading
        val cta = RoundedCornerShape(50)
        val ctaShadow: Color = if (c.isDark) Color.Black.copy(alpha = .5f) else c.shadowInk.copy(alpha = .28f)
        Column(modifier = Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, bottom = 20.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // The shadow is applied before the clip so it stays visible outside the pill, and
            // drawBehind fills only the clipped shape; a tap starts pay("card") for the selected
            // plan, and the chip shows the full price rather than the monthly one.
            Row(modifier = Modifier.fillMaxWidth().height(60.dp).cssShadow(cta, ctaShadow, 28.dp, 10.dp).clip(cta).drawBehind { drawRect(color = c.accentInk) }.press(enabled = !loading, tint = Color.White.copy(alpha = .06f), onClick = remember(m) { { m.pay("card") } }).padding(start = 22.dp, end = 8.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                if (loading) {
                    Spinner(tint = c.onAccent, size = 20.dp)
                    OneLine(text = t.get("pay.loading"), style = T.onest(16, FontWeight.SemiBold), color = c.onAccent, modifier = Modifier.weight(1f))
                } else {
                    Icon(Ic.card, tint = c.onAccent, size = 24.dp)
                    OneLine(text = t.get("pay.go"), style = T.onest(16, FontWeight.SemiBold), color = c.onAccent, modifier = Modifier.weight(1f))
                    Box(modifier = Modifier.clip(RoundedCornerShape(50)).background(Color.Black.copy(alpha = .22f)).padding(horizontal = 14.dp, vertical = 9.dp)) {
                        OneLine(text = fmtRub(active.priceRub) + " ₽", style = T.onest(16, FontWeight.Bold), color = c.onAccent)
                    }
                }
            }
            VSpace(14.dp)
            // The second payment row starts pay("sbp") with the same loading gate and shows the
            // same full price as the card button.
            Row(modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).press(enabled = !loading, scale = 1f, tint = null, onClick = remember(m) { { m.pay("sbp") } }), horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally), verticalAlignment = Alignment.CenterVertically) {
                Box(modifier = Modifier.size(18.dp).clip(RoundedCornerShape(4.dp)).background(Brush.sweepGradient(listOf(Color(0xFF5B57A2), Color(0xFFD90751), Color(0xFFFAB718), Color(0xFF0FA8E0), Color(0xFF5B57A2)))))
                BasicText(text = buildAnnotatedString { withStyle(SpanStyle(textDecoration = TextDecoration.Underline)) { append(t.get("pay.sbp")) }; append(" · " + fmtRub(active.priceRub) + " ₽") }, style = T.onest(15).copy(color = c.muted))
            }
            VSpace(12.dp)
            // Юридическая строка: слово «оферта» подчёркнуто и кликабельно, если ссылка задана.
            val legalLine: String = t.get("pay.legal")
            // The offer word is always underlined in the accent colour, but the line only becomes
            // tappable when t.link("offer") is non-null, and the tap passes the "offer" key to
            // openLink rather than the looked-up value.
            val offerUrl: String? = t.link("offer")
            BasicText(text = buildAnnotatedString {
                append(legalLine); append(" ")
                withStyle(SpanStyle(color = c.accentInk, textDecoration = TextDecoration.Underline)) { append(t.get("pay.offer")) }
                append(".")
            }, modifier = Modifier.fillMaxWidth().let { if (offerUrl != null) it.press(scale = 1f, tint = null, onClick = remember(m) { { m.openLink("offer") } }) else it }, style = T.onest(12).copy(color = c.muted, textAlign = TextAlign.Center, lineHeight = 18.sp))
        }
    }
}

// A selectable plan card that shows the plan title, its monthly price and a badge.
@Composable
private fun PlanCard(
    p: Plan, badge: String, active: Boolean, modifier: Modifier, onClick: () -> Unit,
) {
    val c = Veltero.colors
    val shape = RoundedCornerShape(16.dp)
    // Both colours animate over 200 ms whenever the selection changes; the border fades from
    // transparent to the accent instead of appearing at once.
    val bg by animateColorAsState(if (active) c.accentSoft else c.surface, tween(200), label = "bg")
    val edge by animateColorAsState(if (active) c.accent else Color.Transparent, tween(200), label = "edge")
    // The minimum height of 86dp keeps the cards in a top-aligned row at a shared height when
    // their text is short.
    Column(
        modifier.heightIn(min = 86.dp).clip(shape).background(bg)
            .border(2.dp, edge, shape).press(scale = 0.98f, onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(3.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // An empty plan title falls back to the period text built from the day count.
        OneLine(p.title.ifEmpty { periodOf(p.days) }, T.onest(16, FontWeight.SemiBold), c.text)
        OneLine("${fmtRub(perMonth(p))} ₽/мес", T.onest(13), c.muted)
        // An empty badge becomes a single space, so the third line still takes up a text line and
        // cards with and without badges keep the same height.
        OneLine(badge.ifEmpty { " " }, T.onest(11, FontWeight.Bold), c.accentInk)
    }
}

// Waiting state of the paywall: a spinner, the status title and description,
// and the buttons for reopening the payment, opening it in a browser, or
// copying its link.
@Composable
private fun ColumnScope.Waiting(m: AppModel, pw: PaywallState) {
    val c = Veltero.colors
    val t = m.texts
    Column(
        Modifier.weight(1f).fillMaxWidth().padding(horizontal = 24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            Modifier.size(88.dp).clip(CircleShape).background(c.accentSoft),
            contentAlignment = Alignment.Center,
        ) { Spinner(c.accentInk, size = 40.dp, stroke = 3.dp) }

        VSpace(18.dp)
        // Once pw.returnedOk is set, the title switches from waiting to checking and the action
        // buttons below are dropped.
        OneLine(
            if (pw.returnedOk) t.get("pay.checkTitle") else t.get("pay.waitTitle"),
            T.heroTitle, c.text, align = TextAlign.Center,
        )
        VSpace(8.dp)
        // The first matching case wins: returnedOk beats everything, a browser failure beats any
        // error text, and viewFailed is checked before viewOpen, so a failed window never reports
        // as open.
        val desc = when {
            pw.returnedOk -> t.get("pay.checkDesc")
            // Браузер не открылся — сообщаем об этом отдельно.
            pw.browserFailed -> t.get("pay.noBrowser")
            // Есть текст сбоя — показываем сам сбой.
            pw.error.isNotEmpty() -> pw.error
            pw.viewFailed -> t.get("pay.waitDesc")
            pw.viewOpen -> t.get("pay.viewOpen")
            else -> t.get("pay.viewClosed")
        }
        Txt(desc, T.onest(14, lh = 1.5f), c.muted, align = TextAlign.Center)

        if (!pw.returnedOk) {
            VSpace(24.dp)
            // Повтор доступен, пока окно платежа не открыто.
            Btn(
                t.get("pay.reopen"), BtnKind.Tonal, Modifier.fillMaxWidth(),
                enabled = !pw.viewOpen, onClick = { m.reopenPayment() },
            )
            // Кнопка браузера скрыта, если окно платежа не удалось показать.
            if (!pw.viewFailed) {
                VSpace(6.dp)
                Btn(t.get("pay.browser"), BtnKind.Text, Modifier.fillMaxWidth(),
                    onClick = { m.openPaymentInBrowser() })
            }
            // Copying the link is offered in every waiting state until returnedOk is set, even
            // when the browser and reopen options are unavailable.
            VSpace(6.dp)
            Btn(t.get("pay.copyLink"), BtnKind.Text, Modifier.fillMaxWidth(),
                onClick = { m.copyPaymentLink() })
        }
    }
}

/**
 * Success body: a shaded check badge, the success title, the expiry date when one is known, and
 * one button whose label depends on the tunnel state.
 */
@Composable
private fun ColumnScope.Success(m: AppModel) {
    val c = Veltero.colors
    val t = m.texts
    val main = m.main
    // exp falls back to 0 when there is no main data or no subscription, and the date line further
    // down is skipped in that case.
    val exp = main?.subscription?.expiresAt ?: 0L
    // off is true for both the Off and Error tunnel states; the button then reads as connect with
    // a power icon, but either label calls the same paySuccessDone.
    val off = m.state.tunnel == Tunnel.Off || m.state.tunnel == Tunnel.Error
    Column(
        modifier = Modifier.weight(1f).fillMaxWidth().padding(horizontal = 24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            modifier = Modifier.size(88.dp).cssShadow(
                CircleShape,
                if (c.isDark) Color.Black.copy(alpha = 0.5f) else c.shadowInk.copy(alpha = 0.28f),
                28.dp,
                10.dp,
            ).clip(CircleShape).drawBehind {
                // The badge fill runs from the accent moved 10 percent toward white at the top to
                // 10 percent toward black at the bottom.
                drawRect(
                    Brush.verticalGradient(
                        listOf(lerp(c.accent, Color.White, 0.1f), lerp(c.accent, Color.Black, 0.1f)),
                    ),
                )
            },
            contentAlignment = Alignment.Center,
        ) { Icon(Ic.check, c.onAccent, 44.dp) }
        VSpace(18.dp)
        OneLine(t.get("pay.successTitle"), style = T.heroTitle, color = c.text, align = TextAlign.Center)
        VSpace(8.dp)
        if (exp > 0L) Txt(t.fmt("pay.successDesc", "date" to fmtDate(exp)), style = T.onest(14, lh = 1.5f), color = c.muted, align = TextAlign.Center)
        VSpace(28.dp)
        Btn(
            if (off) t.get("pay.successConnect") else t.get("pay.successDone"),
            BtnKind.Primary,
            Modifier.fillMaxWidth(),
            icon = if (off) Ic.power else null,
            onClick = { m.paySuccessDone() },
        )
    }
}
