package ru.veltero.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import ru.veltero.app.AppModel
import ru.veltero.app.PaywallState
import ru.veltero.app.ui.BtnKind
import ru.veltero.app.ui.Btn
import ru.veltero.app.ui.OneLine
import ru.veltero.app.ui.Spinner
import ru.veltero.app.ui.Txt
import ru.veltero.app.ui.VSpace
import ru.veltero.app.ui.theme.Veltero
import ru.veltero.app.ui.theme.T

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
        // The spinner stays in both the waiting and the checking states.
        Box(
            Modifier.size(88.dp).clip(CircleShape).background(c.accentSoft),
            contentAlignment = Alignment.Center,
        ) { Spinner(c.accentInk, diameter = 40.dp, stroke = 3.dp) }

        VSpace(18.dp)
        OneLine(
            if (pw.returnedOk) t.get("pay.checkTitle") else t.get("pay.waitTitle"),
            T.heroTitle, c.text, align = TextAlign.Center,
        )
        VSpace(8.dp)
        // Order decides which message wins: a confirmed return overrides every failure flag, and a
        // missing browser is reported ahead of any error text, so when several flags are set only
        // the first match is shown.
        val desc = when {
            pw.returnedOk -> t.get("pay.checkDesc")
            // Браузер не открылся — сообщаем об этом отдельно.
            pw.browserFailed -> t.get("pay.noBrowser")
            // Есть текст сбоя — показываем сам сбой.
            pw.error.isNotEmpty() -> pw.error
            // Reached only when the error text is empty.
            pw.viewFailed -> t.get("pay.waitDesc")
            pw.viewOpen -> t.get("pay.viewOpen")
            else -> t.get("pay.viewClosed")
        }
        Txt(desc, T.onest(14, lineHeight = 1.5f), c.muted, align = TextAlign.Center)

        // Once the return is confirmed, no actions are offered and the screen only shows the check
        // in progress.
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
            VSpace(6.dp)
            // Copying the link stays available even when the payment view failed, unlike the
            // browser button.
            Btn(t.get("pay.copyLink"), BtnKind.Text, Modifier.fillMaxWidth(),
                onClick = { m.copyPaymentLink() })
        }
    }
}
