package ru.veltero.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import ru.veltero.app.AppModel
import ru.veltero.app.SubKind
import ru.veltero.app.core.Tunnel
import ru.veltero.app.ui.Btn
import ru.veltero.app.ui.BtnKind
import ru.veltero.app.ui.Ic
import ru.veltero.app.ui.Txt
import ru.veltero.app.ui.theme.Veltero
import ru.veltero.app.ui.theme.T

@Composable
private fun UnderPill(m: AppModel) {
    // Выбор контента под пилюлей: подписка, ошибка или живой трафик.
    val c = Veltero.colors
    val t = m.texts
    // Fixed height keeps this block the same size whichever branch shows.
    Column(
        modifier = Modifier.fillMaxWidth().height(76.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // noSubscription requires subKnown, so the paywall button never shows while the
        // subscription is still unknown, nor when a trial is available.
        val s = m.state

        // Три похожих состояния, разные по смыслу и от этого разное действие.
        val noSubscription = m.subKnown && !m.hasAccess &&
            m.sub != SubKind.TrialAvailable && (
            s.tunnel == Tunnel.Off ||
                (s.tunnel == Tunnel.Error && s.errorCode == "no_subscription")
        )

        // Branch order matters: a no_subscription error that fails noSubscription (subscription
        // unknown, access granted or trial available) must hit the next branch before the generic
        // Error one, or it would offer a server change.
        when {
            // Подписки нет, а туннель выключен или упал по причине «нет
            // подписки». Кнопка ведёт в paywall.
            noSubscription -> {
                // При ошибке туннеля текст красный, иначе приглушённый.
                Txt(
                    t.get("home.noSubTitle"),
                    T.onest(14),
                    if (s.tunnel == Tunnel.Error) c.danger else c.muted,
                    align = TextAlign.Center,
                )
                Btn(
                    t.get("home.noSubPay"),
                    BtnKind.Tonal,
                    icon = Ic.card,
                    onClick = { m.openPaywall() },
                )
            }

            // Упало по подписке — кнопку «изменить сервер» не предлагаем.
            s.tunnel == Tunnel.Error && s.errorCode == "no_subscription" ->
                Txt(
                    s.error.ifEmpty { t.get("home.noSubTitle") },
                    T.onest(14),
                    c.danger,
                    align = TextAlign.Center,
                    maxLines = 2,
                )

            // Any other error code; an empty message falls back to the generic text.
            s.tunnel == Tunnel.Error -> {
                Txt(
                    s.error.ifEmpty { t.get("home.errorSub") },
                    T.onest(14),
                    c.danger,
                    align = TextAlign.Center,
                    maxLines = 2,
                )
                Btn(
                    t.get("home.changeServer"),
                    BtnKind.Tonal,
                    changingServer = m.changingServer,
                    onClick = { m.changeServer() },
                )
            }

            // Остальное — живой трафик.
            else -> Traffic(s.rx, s.tx)
        }
    }
}
