package ru.veltero.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ru.veltero.app.AppModel
import ru.veltero.app.SubKind
import ru.veltero.app.endingTitle
import ru.veltero.app.ui.Icon
import ru.veltero.app.ui.Txt
import ru.veltero.app.ui.press
import ru.veltero.app.ui.Ic
import ru.veltero.app.ui.theme.Veltero
import ru.veltero.app.ui.theme.T

// Карточка-уведомление: иконка, заголовок и описание на подложке с оттенком tone.
// Если задан onClick, карточка нажимается и показывает шеврон справа.
@Composable
fun Notice(title: String, desc: String, icon: ImageVector, tone: Color, onClick: (() -> Unit)? = null) {
    val c = Veltero.colors
    val shape = RoundedCornerShape(16.dp)
    // Order matters: clip comes before background, so the tint fills only the rounded shape. The
    // tint mixes 12% of tone into the surface in dark theme and 8% in light.
    Row(
        Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(lerp(c.surface, tone, if (c.isDark()) 0.12f else 0.08f))
            .let { if (onClick != null) it.press(scale = 1f, onClick = onClick) else it }
            .padding(16.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, tone, 24.dp)
        // weight(1f) gives the texts all remaining width, so long text wraps and the chevron stays
        // at the right edge.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Txt(title, T.onest(15, FontWeight.SemiBold), c.text)
            Txt(desc, T.onest(13, lineHeight = 1.4f), c.muted)
        }
        if (onClick != null) Icon(Ic.chev, c.muted, 20.dp)
    }
}

// Уведомление об окончании подписки или пробного периода; по нажатию открывает paywall.
@Composable
private fun EndingNotice(m: AppModel, leftSec: Long) {
    val t = m.texts
    // Any kind other than Trial gets the subscription wording.
    val trial = m.sub == SubKind.Trial
    // The trailing lambda is onClick, so this notice is always pressable and shows the chevron.
    Notice(
        endingTitle(t, leftSec, trial),
        t.get(if (trial) "home.endsTrialBtn" else "home.endsSubBtn"),
        Ic.card,
        Veltero.colors.warning,
    ) { m.openPaywall() }
}
