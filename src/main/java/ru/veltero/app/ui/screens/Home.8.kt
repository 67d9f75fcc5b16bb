package ru.veltero.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import ru.veltero.app.AppModel
import ru.veltero.app.Dialog
import ru.veltero.app.SubKind
import ru.veltero.app.fmtDays
import ru.veltero.app.ui.Btn
import ru.veltero.app.ui.BtnKind
import ru.veltero.app.ui.Ic
import ru.veltero.app.ui.OneLine
import ru.veltero.app.ui.Skeleton
import ru.veltero.app.ui.Txt
import ru.veltero.app.ui.VSpace
import ru.veltero.app.ui.shadow1
import ru.veltero.app.ui.theme.Veltero
import ru.veltero.app.ui.theme.T

// Карточка подписки: заголовок, пояснение и кнопка действия по статусу.
@Composable
private fun SubCard(m: AppModel) {
    val c = Veltero.colors
    val t = m.texts
    val shape = RoundedCornerShape(16.dp)
    // Modifier order matters: the shadow comes before the clip so it isn't cut off, the clip comes
    // before the background so the corners are rounded, and the padding comes last so the
    // background fills the padded area.
    Column(
        Modifier
            .fillMaxWidth()
            .shadow1(shape = shape)
            .clip(shape)
            .background(c.surface)
            .padding(20.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // While main data is missing, skeletons stand in for the title, the lead text and the
        // button, sized roughly like them.
        if (m.main == null) {
            Skeleton(Modifier.width(160.dp).height(14.dp))
            VSpace(10.dp)
            Skeleton(Modifier.width(220.dp).height(12.dp))
            VSpace(18.dp)
            // A corner of 26dp is half of the 52dp height, so the placeholder is a pill like the
            // button.
            Skeleton(Modifier.fillMaxWidth().height(52.dp), corner = 26.dp)
        } else {
            val days = fmtDays(m.daysLeft)
            // Active and Trial offer the Telegram action only when a telegram link exists;
            // otherwise they show no button.
            val tg = t.link("telegram") != null
            // Both `when` blocks cover every SubKind, so a new kind must be handled in each.
            val (title, lead) = when (m.sub) {
                SubKind.Active -> t.get("home.thanksTitle") to
                    t.fmt("home.subEndsIn", "days" to days)
                SubKind.Trial -> t.get("home.trialOnTitle") to
                    t.fmt("home.trialEndsIn", "days" to days)
                SubKind.TrialAvailable -> t.fmt("home.trialAvailTitle", "trial" to m.trialText) to
                    t.get("home.trialAvailDesc")
                SubKind.TrialEnded -> t.get("home.trialEndedTitle") to t.get("home.trialEndedDesc")
                SubKind.None -> t.get("home.subNoneTitle") to t.get("home.subNoneDesc")
            }
            OneLine(title, T.onest(16, FontWeight.SemiBold, 1.3f), color = c.text, align = TextAlign.Center)
            VSpace(4.dp)
            Txt(lead, T.onest(14, lineHeight = 1.4f), color = c.muted, align = TextAlign.Center)

            // Какое действие даёт статус.
            data class Cta(val label: String, val icon: ImageVector?, val onClick: () -> Unit)

            val cta = when (m.sub) {
                SubKind.Active, SubKind.Trial ->
                    if (tg) Cta(t.get("home.subTelegram"), null, m::openTelegram) else null
                // The trial offer opens a dialog instead of starting the trial at once.
                SubKind.TrialAvailable -> Cta(t.get("home.trialAvailBtn"), Ic.gift) { m.dialog = Dialog.Trial }
                SubKind.TrialEnded -> Cta(t.get("home.trialEndedBtn"), Ic.card, m::openPaywall)
                SubKind.None -> Cta(t.get("home.subConnect"), Ic.power, m::openPaywall)
            }
            // The spacer is inside the check so no empty gap remains when there is no button.
            if (cta != null) {
                VSpace(16.dp)
                Btn(
                    cta.label,
                    kind = BtnKind.Tonal,
                    icon = cta.icon,
                    onClick = cta.onClick,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            // Остаток промо-мест для доступного триала.
            val promo = m.main?.promo
            // Promo slots show only for an available trial, and only when the data includes promo.
            if (m.sub == SubKind.TrialAvailable && promo != null) {
                VSpace(10.dp)
                Txt(
                    t.fmt("home.promoLeft", "left" to promo.left.toString(), "total" to promo.total.toString()),
                    T.onest(13, FontWeight.Medium, 1.4f),
                    color = c.accentInk,
                    align = TextAlign.Center,
                )
            }
        }
    }
}
