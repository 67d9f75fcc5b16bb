package ru.veltero.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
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
import ru.veltero.app.fmtRub
import ru.veltero.app.periodOf
import ru.veltero.app.core.Plan
import ru.veltero.app.ui.BtnKind
import ru.veltero.app.ui.Btn
import ru.veltero.app.ui.Icon
import ru.veltero.app.ui.Ic
import ru.veltero.app.ui.OneLine
import ru.veltero.app.ui.Spinner
import ru.veltero.app.ui.Txt
import ru.veltero.app.ui.VSpace
import ru.veltero.app.ui.cssShadow
import ru.veltero.app.ui.press
import ru.veltero.app.ui.theme.Veltero
import ru.veltero.app.ui.theme.T

// Plan selection: plan cards, the selected plan's price summary, the feature list,
// the error line and the payment buttons.
@Composable
private fun ColumnScope.Choose(m: AppModel, pw: PaywallState) {
    val c = Veltero.colors
    val t = m.texts
    val plans = m.plans()
    // Null when pw.plan matches no loaded plan, including while the list is empty; the price
    // summary and the whole payment bar are then hidden.
    val active: Plan? = plans.find { it.code == pw.plan }
    // weight(1f) makes this scrolling column take only the height left over, so the payment bar
    // below stays pinned at the bottom instead of scrolling away.
    Column(modifier = Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState(0)).padding(start = 16.dp, top = 20.dp, end = 16.dp, bottom = 24.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        OneLine(text = t["pay.choose"], style = T.onest(18, FontWeight.Bold), color = c.text)
        VSpace(20.dp)
        if (plans.isEmpty()) {
            // Спиннер, пока идёт загрузка, иначе — сообщение об ошибке и повтор.
            Column(modifier = Modifier.fillMaxWidth().padding(vertical = 40.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                if (m.mainLoading) Spinner(tint = c.muted)
                else {
                    Txt(t["pay.plansError"], style = T.onest(14), color = c.muted, textAlign = TextAlign.Center)
                    VSpace(12.dp)
                    Btn(t["home.retry"], BtnKind.Tonal, onClick = remember(m) { { m.reloadPlans() } })
                }
            }
        } else {
            // minBy and maxBy throw on an empty list; the isEmpty branch above keeps this
            // unreachable then.
            val shortest: Plan = plans.minBy { it.days }
            val longest: Plan = plans.maxBy { it.days }
            // Cards go two per row; a lone last card gets a weighted Spacer so it keeps half the
            // width instead of stretching.
            plans.chunked(2).forEachIndexed { ri: Int, row: List<Plan> ->
                if (ri > 0) VSpace(10.dp)
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    // save is the per-month discount against the shortest plan, e.g. 400 vs 500
                    // per month gives 100 − 80 = 20, shown as "−20%". A pricier plan gives a
                    // negative save and no discount badge.
                    row.forEach { p: Plan ->
                        val save: Int = if (p == shortest) 0 else ((100.0 - perMonth(p) * 100.0 / perMonth(shortest)).roundToInt())
                        // Бейдж из t.planBadge(code), если задан, иначе «популярный», «лучший» или скидка.
                        val badge: String = t.planBadge(p.code) ?: when {
                            // Order matters: a plan of 85–95 days is labelled popular even when it
                            // is also the longest or discounted.
                            p.days in 85..95 -> t["pay.popular"]
                            p == longest && save > 0 -> t["pay.best"] + " −" + save + "%"
                            save > 0 -> "−" + save + "%"
                            else -> ""
                        }
                        // Keyed on p as well as m so each card's lambda picks its own plan code.
                        PlanCard(p, badge = badge, active = p.code == pw.plan, modifier = Modifier.weight(1f), onClick = remember(m, p) { { m.pickPlan(p.code) } })
                    }
                    // Keeps the single card in an odd row at the same width as cards in full rows.
                    if (row.size == 1) Spacer(modifier = Modifier.weight(1f))
                }
            }
            if (active != null) {
                VSpace(26.dp)
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.Bottom) {
                    BasicText(text = fmtRub(perMonth(active)), style = T.exo(64, FontWeight.Bold, (-1).sp).copy(color = c.text, lineHeight = 64.sp))
                    Spacer(modifier = Modifier.size(6.dp))
                    BasicText(text = "₽", modifier = Modifier.padding(bottom = 10.dp), style = T.onest(30, FontWeight.Bold).copy(color = c.muted))
                    Spacer(modifier = Modifier.size(6.dp))
                    BasicText(text = t["pay.perMonth"], modifier = Modifier.padding(bottom = 12.dp), style = T.onest(18).copy(color = c.muted))
                }
                VSpace(8.dp)
                // Для одного месяца — «N ₽ в месяц», иначе — сумма за весь период.
                val totalLine: String = when {
                    // Monthly plans show a recurring price; longer ones show the period total.
                    months(active) == 1 -> fmtRub(active.priceRub) + " ₽ " + t["pay.everyMonth"]
                    else -> t.fmt("pay.forPeriod", "total" to fmtRub(active.priceRub), "period" to periodOf(active.days))
                }
                Txt(text = totalLine, style = T.onest(14, FontWeight.Bold), color = c.text, modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Center)
            }
        }
        VSpace(26.dp)
        Column(modifier = Modifier.padding(horizontal = 8.dp), verticalArrangement = Arrangement.spacedBy(14.dp), horizontalAlignment = Alignment.Start) {
            for (key in listOf("pay.f1", "pay.f2", "pay.f3", "pay.f4")) {
                Txt(t[key], style = T.onest(14), color = c.text)
            }
        }
        // The error row only exists while pw.error is non-empty.
        if (pw.error.isNotEmpty()) {
            VSpace(20.dp)
            Row(modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(lerp(c.surface, c.warning, 0.12f)).padding(horizontal = 16.dp, vertical = 14.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                Icon(Ic.Warn, tint = c.warning, size = 24.dp)
                Txt(text = pw.error, style = T.onest(14, lineHeight = 1.4f), color = c.text, modifier = Modifier.weight(1f))
            }
        }
    }
    if (active != null) {
        // While loading, both payment targets are disabled and the card button swaps its icon and
        // price for a spinner.
        val loading: Boolean = pw.step == PaywallState.Step.Loading
        // 50 is a percentage, giving pill-shaped ends.
        val cta = RoundedCornerShape(50)
        val ctaShadow: Color = if (c.isDark) Color.Black.copy(alpha = .5f) else c.shadowInk.copy(alpha = .28f)
        Column(modifier = Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, bottom = 20.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // The shadow modifier comes before clip so the clip does not cut it off; drawBehind
            // then fills the accent colour inside the clipped shape.
            Row(modifier = Modifier.fillMaxWidth().height(60.dp).cssShadow(cta, ctaShadow, 28.dp, 10.dp).clip(cta).drawBehind { drawRect(color = c.accentInk) }.press(enabled = !loading, tint = Color.White.copy(alpha = .06f), onClick = remember(m) { { m.pay("card") } }).padding(start = 22.dp, end = 8.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                if (loading) {
                    Spinner(tint = c.onAccent, size = 20.dp)
                    OneLine(text = t["pay.loading"], style = T.onest(16, FontWeight.SemiBold), color = c.onAccent, modifier = Modifier.weight(1f))
                } else {
                    Icon(Ic.Card, tint = c.onAccent, size = 24.dp)
                    OneLine(text = t["pay.go"], style = T.onest(16, FontWeight.SemiBold), color = c.onAccent, modifier = Modifier.weight(1f))
                    Box(modifier = Modifier.clip(RoundedCornerShape(50)).background(Color.Black.copy(alpha = .22f)).padding(horizontal = 14.dp, vertical = 9.dp)) {
                        OneLine(text = fmtRub(active.priceRub) + " ₽", style = T.onest(16, FontWeight.Bold), color = c.onAccent)
                    }
                }
            }
            VSpace(14.dp)
            Row(modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).press(enabled = !loading, scale = 1f, tint = null, onClick = remember(m) { { m.pay("sbp") } }), horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally), verticalAlignment = Alignment.CenterVertically) {
                // The first colour is repeated at the end so the sweep gradient joins without a
                // hard seam.
                Box(modifier = Modifier.size(18.dp).clip(RoundedCornerShape(4.dp)).background(Brush.sweepGradient(listOf(Color(0xFF5B57A2), Color(0xFFD90751), Color(0xFFFAB718), Color(0xFF0FA8E0), Color(0xFF5B57A2)))))
                BasicText(text = buildAnnotatedString { withStyle(SpanStyle(textDecoration = TextDecoration.Underline)) { append(t["pay.sbp"]) }; append(" · " + fmtRub(active.priceRub) + " ₽") }, style = T.onest(15).copy(color = c.muted))
            }
            VSpace(12.dp)
            // Юридическая строка: слово «оферта» подчёркнуто и кликабельно, если ссылка задана.
            val legalLine: String = t["pay.legal"]
            // With no link the legal line is plain text; otherwise the whole full-width line, not
            // only the underlined word, opens it.
            val offerUrl: String? = t.link("offer")
            BasicText(text = buildAnnotatedString {
                append(legalLine); append(" ")
                withStyle(SpanStyle(color = c.accentInk, textDecoration = TextDecoration.Underline)) { append(t["pay.offer"]) }
                append(".")
            }, modifier = Modifier.fillMaxWidth().let { if (offerUrl != null) it.press(scale = 1f, tint = null, onClick = remember(m) { { m.openLink("offer") } }) else it }, style = T.onest(12).copy(color = c.muted, textAlign = TextAlign.Center, lineHeight = 18.sp))
        }
    }
}
