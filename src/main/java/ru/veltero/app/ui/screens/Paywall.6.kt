package ru.veltero.app.ui.screens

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
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import ru.veltero.app.AppModel
import ru.veltero.app.fmtDate
import ru.veltero.app.core.Tunnel
import ru.veltero.app.ui.Btn
import ru.veltero.app.ui.BtnKind
import ru.veltero.app.ui.Ic
import ru.veltero.app.ui.Icon
import ru.veltero.app.ui.OneLine
import ru.veltero.app.ui.Txt
import ru.veltero.app.ui.VSpace
import ru.veltero.app.ui.cssShadow
import ru.veltero.app.ui.theme.Veltero
import ru.veltero.app.ui.theme.T

@Composable
private fun ColumnScope.Success(m: AppModel) {
    val c = Veltero.colors
    val t = m.texts
    val main = m.main
    // A missing main, subscription or expiresAt becomes 0, which hides the expiry description
    // below.
    val exp = main?.subscription?.expiresAt ?: 0L
    // Only Off and Error count as disconnected. Any other tunnel state gets the plain done label,
    // with no Power icon.
    val off = m.state.tunnel == Tunnel.Off || m.state.tunnel == Tunnel.Error
    Column(
        modifier = Modifier.weight(1f).fillMaxWidth().padding(horizontal = 24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // cssShadow comes before clip, so the circular clip cuts only the gradient and icon, not
        // the shadow around them.
        Box(
            modifier = Modifier.size(88.dp).cssShadow(
                CircleShape,
                if (c.isDark) Color.Black.copy(alpha = 0.5f) else c.shadowInk.copy(alpha = 0.28f),
                28.dp,
                10.dp,
            ).clip(CircleShape).drawBehind {
                // The top is the accent mixed 10% toward white and the bottom 10% toward black,
                // giving a slight vertical sheen.
                drawRect(
                    Brush.verticalGradient(
                        listOf(lerp(c.accent, Color.White, 0.1f), lerp(c.accent, Color.Black, 0.1f)),
                    ),
                )
            },
            contentAlignment = Alignment.Center,
        ) { Icon(Ic.Check, c.onAccent, 44.dp) }
        VSpace(18.dp)
        OneLine(t["pay.successTitle"], style = T.heroTitle, color = c.text, textAlign = TextAlign.Center)
        VSpace(8.dp)
        if (exp > 0L) Txt(t.fmt("pay.successDesc", "date" to fmtDate(exp)), style = T.onest(14, lineHeight = 1.5f), color = c.muted, textAlign = TextAlign.Center)
        VSpace(28.dp)
        // Both labels run the same paySuccessDone action. Only the text and the Power icon change
        // with the tunnel state.
        Btn(
            if (off) t["pay.successConnect"] else t["pay.successDone"],
            BtnKind.Primary,
            Modifier.fillMaxWidth(),
            icon = if (off) Ic.Power else null,
            onClick = { m.paySuccessDone() },
        )
    }
}
