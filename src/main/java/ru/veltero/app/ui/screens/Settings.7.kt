package ru.veltero.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import ru.veltero.app.AppModel
import ru.veltero.app.Dialog
import ru.veltero.app.SubKind
import ru.veltero.app.Texts
import ru.veltero.app.fmtDays
import ru.veltero.app.ui.Btn
import ru.veltero.app.ui.BtnKind
import ru.veltero.app.ui.Footnote
import ru.veltero.app.ui.Group
import ru.veltero.app.ui.Logo
import ru.veltero.app.ui.OneLine
import ru.veltero.app.ui.SectionLabel
import ru.veltero.app.ui.Txt
import ru.veltero.app.ui.VSpace
import ru.veltero.app.ui.shadow1
import ru.veltero.app.ui.theme.VelteroColors
import ru.veltero.app.ui.theme.T

// Scrollable body of the subscription screen: the header with the plan title, the status
// card with the description, the action button and the payment history.
@Composable
fun ColumnScope.SubscriptionFullPage(t: Texts, c: VelteroColors, k: String, m: AppModel, date: String) {
  OneLine(t.get("subscr.title"), T.title, c.text, Modifier.padding(start = 4.dp, top = 4.dp, bottom = 16.dp))

  // status card
  val shape = RoundedCornerShape(24.dp)
  // Clip comes before background so the fill takes the rounded corners, and padding comes after so
  // it stays inside the filled area.
  Column(Modifier.fillMaxWidth().shadow1(shape).clip(shape).background(c.surface).padding(18.dp)) {
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
      Logo(48.dp, 14.dp)
      Column(Modifier.weight(1f)) {
        // The same key suffix k picks the head, status, description and button texts, so all four
        // stay in one state.
        OneLine(t.fmt("subscr.head.$k", "date" to date, "trial" to m.trialText), T.sheetTitle, c.text)
        VSpace(4.dp)
        // Active and Trial share the success color, TrialEnded warns, and any other state uses the
        // accent ink.
        val statusColor = when (m.sub) { SubKind.Active, SubKind.Trial -> c.success; SubKind.TrialEnded -> c.warning; else -> c.accentInk }
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
          Box(Modifier.size(8.dp).clip(CircleShape).background(statusColor))
          OneLine(t.get("subscr.status.$k"), T.onest(weight = FontWeight.Medium, size = 14), statusColor)
        }
      }
    }
    VSpace(12.dp)
    Txt(t.fmt("subscr.desc.$k", "days" to fmtDays(m.daysLeft)), T.onest(size = 14, lineHeight = 1.45f), c.muted)
  }
  VSpace(14.dp)
  // When a trial is still available the button opens the trial dialog rather than the paywall;
  // every other state goes to the paywall.
  Btn(t.get("subscr.btn.$k"), BtnKind.Primary,
    onClick = { if (m.sub == SubKind.TrialAvailable) { m.dialog = Dialog.Trial } else { m.openPaywall() } },
    modifier = Modifier.fillMaxWidth())
  VSpace(12.dp)
  Footnote(t.get("subscr.oneTime"))

  // payment history
  val payments = m.main?.payments
  // A null list (main data or its payments absent) hides the whole history section, while an empty
  // list still shows the label with a placeholder text.
  if (payments != null) {
    SectionLabel(t.get("subscr.history"), topPadding = 28.dp)
    if (payments.isEmpty()) {
      Txt(t.get("subscr.empty"), T.onest(size = 14), c.muted, Modifier.fillMaxWidth().padding(vertical = 24.dp),
          align = TextAlign.Center)
    } else {
      Group { payments.forEachIndexed { i, p ->
        Row(Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 14.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
          Box(Modifier.size(36.dp).clip(RoundedCornerShape(12.dp)).background(c.successBg), contentAlignment = Alignment.Center) {
            I("check", 18.dp, c.success)
          }
          Column(Modifier.weight(1f)) {
            OneLine(if (p.isTrial) t.get("sheet.pay.trial") else t.get("sheet.pay.one"), T.onest(weight = FontWeight.Medium, size = 14), c.text)
            VSpace(2.dp)
            Txt(fmtDateTimeObj(p.date), T.onest(size = 12), c.faint)
          }
          val amt = p.amount
          // A trial payment, or one without an amount, shows the trial label in place of a price.
          if (p.isTrial || amt == null) OneLine(t.get("sub.trial"), T.onest(weight = FontWeight.Medium, size = 13), c.muted)
          else OneLine(amt, T.onest(weight = FontWeight.SemiBold, size = 15), c.text)
        }
        // Dividers go only between rows, so a single payment gets none.
        if (i < payments.lastIndex) Divider(color = c.line)
      } }
    }
  }
}
