package ru.veltero.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.veltero.app.AppModel
import ru.veltero.app.PaywallState
import ru.veltero.app.ui.CloseRound
import ru.veltero.app.ui.Logo
import ru.veltero.app.ui.OneLine
import ru.veltero.app.ui.shadow2
import ru.veltero.app.ui.theme.Veltero
import ru.veltero.app.ui.theme.T

@Composable
fun PaywallSheet(m: AppModel, pw: PaywallState) {
    val c = Veltero.colors
    val t = m.texts
    val shape = RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp)
    // Shadow comes before clip so the clip does not cut it off, and clip comes before background
    // so the fill follows the rounded top corners.
    Column(Modifier.fillMaxSize().shadow2(shape = shape).clip(shape).background(c.bg)) {
        // header
        Row(
            Modifier.fillMaxWidth().height(72.dp).padding(horizontal = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // симметричный слот, чтобы заголовок был по центру
            Spacer(Modifier.size(44.dp))
            // Weight takes the width left between the two 44dp slots, which keeps the logo and
            // title centred.
            Row(
                Modifier.weight(1f),
                horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.CenterHorizontally),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Logo(size = 36.dp, radius = 10.dp)
                OneLine(t.get("pay.title"), T.onest(20, FontWeight.Bold, ls = (-0.3).sp), c.text)
            }
            // Remembering on m keeps the same lambda across recompositions until the model
            // changes, so CloseRound is not handed a new callback each time.
            val onClose = remember(m) { { m.closePaywall() } }
            CloseRound(44.dp, onClose = onClose)
        }
        when (pw.step) {
            // Loading reuses the choice screen, so the header and options stay in place while a
            // request runs.
            PaywallState.Step.Choose, PaywallState.Step.Loading -> Choose(m, pw)
            PaywallState.Step.Waiting -> Waiting(m, pw)
            PaywallState.Step.Success -> Success(m)
        }
    }
}
