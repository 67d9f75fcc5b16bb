package ru.veltero.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.veltero.app.AppModel
import ru.veltero.app.Texts
import ru.veltero.app.TransferState
import ru.veltero.app.ui.Btn
import ru.veltero.app.ui.BtnKind
import ru.veltero.app.ui.Ic
import ru.veltero.app.ui.Icon
import ru.veltero.app.ui.IconBtn
import ru.veltero.app.ui.Logo
import ru.veltero.app.ui.NestedScroll
import ru.veltero.app.ui.OneLine
import ru.veltero.app.ui.Txt
import ru.veltero.app.ui.VSpace
import ru.veltero.app.ui.shadow1
import ru.veltero.app.ui.theme.VelteroColors
import ru.veltero.app.ui.theme.T

// ── Экран перехода ──────────────────────────────────────────────────────

@Composable
private fun ColumnScope.TransferScreen(
    m: AppModel,
    t: Texts,
    c: VelteroColors,
    tr: TransferState,
) {
    // These values live only in this composition and are not reset when tr.step changes.
    var codeInput by remember { mutableStateOf("") }
    var idInput by remember { mutableStateOf("") }

    NestedScroll {
        Column(
            Modifier
                .fillMaxWidth()
                .padding(top = 4.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Сегменты шагов: пройденные и текущий — акцент, остальные — surface2.
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // There are two segments. Segment i is accented when i ≤ tr.step, so step 1 lights
                // one segment and step 2 lights both.
                for (i in 1..2) {
                    Box(
                        Modifier
                            .size(32.dp, 4.dp)
                            .clip(RoundedCornerShape(2.dp))
                            .background(if (i <= tr.step) c.accent else c.surface2),
                    )
                }
            }
            VSpace(8.dp)
            // The step number fills the "n" placeholder of the localized string.
            Txt(t.fmt("transfer.step", "n" to tr.step.toString()), T.onest(13), c.muted)
            VSpace(18.dp)

            // Бейдж-иконка.
            Box(Modifier.size(80.dp), contentAlignment = Alignment.TopStart) {
                Logo(80.dp, 24.dp)
                // The 6 dp offset pushes the badge past the 80 dp logo corner. The 3 dp padding in
                // c.bg draws a ring that separates the badge from the logo and leaves a 24 dp
                // accent circle.
                Box(
                    Modifier
                        .align(Alignment.BottomEnd)
                        .offset(6.dp, 6.dp)
                        .size(30.dp)
                        .clip(CircleShape)
                        .background(c.bg)
                        .padding(3.dp),
                ) {
                    Box(
                        Modifier
                            .fillMaxSize()
                            .clip(CircleShape)
                            .background(c.accent),
                        contentAlignment = Alignment.Center,
                    ) { Icon(Ic.swap, c.onAccent, 14.dp) }
                }
            }
            VSpace(18.dp)
            // Title, description, label and hint all pick their key with the same step == 1 test,
            // so any step other than 1 gets the step-2 text.
            OneLine(
                t.get(if (tr.step == 1) "transfer.s1Title" else "transfer.s2Title"),
                T.heroTitle,
                c.text,
                align = TextAlign.Center,
            )
            VSpace(6.dp)
            Txt(
                t.get(if (tr.step == 1) "transfer.s1Desc" else "transfer.s2Desc"),
                T.onest(14, lineHeight = 1.45f),
                c.muted,
                Modifier.padding(horizontal = 12.dp),
                align = TextAlign.Center,
            )
            VSpace(20.dp)

            // Карточка ввода: лейбл, поле и подсказка.
            Column(
                Modifier
                    .fillMaxWidth()
                    .shadow1(RoundedCornerShape(24.dp))
                    .clip(RoundedCornerShape(24.dp))
                    .background(c.surface)
                    .padding(20.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // The label is upper-cased in code, so the translations can stay in normal case.
                Txt(
                    t.get(if (tr.step == 1) "transfer.label" else "transfer.codeLabel").uppercase(),
                    T.label,
                    c.muted,
                )
                VSpace(10.dp)

                // Any step other than 1 shows the code field. The two fields keep separate state,
                // so switching steps does not clear either input.
                if (tr.step == 1) {
                    // Поле transferId + «Вставить из буфера».
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .height(52.dp)
                            .clip(RoundedCornerShape(16.dp))
                            .background(c.surface2)
                            .padding(end = 2.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start,
                    ) {
                        Box(Modifier.weight(1f).padding(horizontal = 16.dp), contentAlignment = Alignment.CenterStart) {
                            // The placeholder is drawn under the field and only while it is empty.
                            // Typing one character hides it.
                            if (idInput.isEmpty()) {
                                Txt(t.get("transfer.s1Placeholder"), T.mono(13), c.muted)
                            }
                            // Hardware Enter, the IME Next action and the step-1 button all call
                            // transferNext with the same current idInput.
                            BasicTextField(
                                value = idInput,
                                onValueChange = { idInput = it },
                                modifier = Modifier.fillMaxWidth().enterKey { m.transferNext(idInput) },
                                textStyle = T.mono(14).copy(color = c.text),
                                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
                                keyboardActions = KeyboardActions(onNext = { m.transferNext(idInput) }),
                                singleLine = true,
                                cursorBrush = SolidColor(c.text),
                            )
                        }
                        // A null paste result leaves the field unchanged. Pasted text is trimmed
                        // and cut to 64 characters, so "  ab12 \n" becomes "ab12". Typed text has
                        // no such limit.
                        IconBtn(Ic.copy, c.text, size = 48.dp, onClick = {
                            m.platform.paste()?.let { idInput = it.trim().take(64) }
                        })
                    }
                } else {
                    // Поле кода.
                    Box(
                        Modifier
                            .fillMaxWidth()
                            .height(60.dp)
                            .clip(RoundedCornerShape(16.dp))
                            .background(c.surface2),
                        contentAlignment = Alignment.Center,
                    ) {
                        if (codeInput.isEmpty()) {
                            // This uses the same size and letter spacing as the field text, so the
                            // dots sit where digits will appear.
                            Txt("••••••", T.mono(26).copy(letterSpacing = 10.sp), c.muted)
                        }
                        // Enter, IME Done and the step-2 button all submit the same codeInput. The
                        // number keyboard only suggests digits and does not filter input.
                        BasicTextField(
                            value = codeInput,
                            onValueChange = { codeInput = it },
                            modifier = Modifier.fillMaxWidth().enterKey { m.transferSubmit(codeInput) },
                            textStyle = T.mono(26).copy(color = c.text, letterSpacing = 10.sp, textAlign = TextAlign.Center),
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Done),
                            keyboardActions = KeyboardActions(onDone = { m.transferSubmit(codeInput) }),
                            singleLine = true,
                            cursorBrush = SolidColor(c.text),
                        )
                    }
                }

                // An empty tr.error means there is no error, and nothing is drawn.
                if (tr.error.isNotEmpty()) {
                    Txt(tr.error, T.onest(12), c.danger, Modifier.padding(start = 12.dp, end = 12.dp, top = 6.dp))
                }
                VSpace(12.dp)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Icon(Ic.info, c.muted, 18.dp)
                    Txt(
                        t.get(if (tr.step == 1) "transfer.hint" else "transfer.codeHint"),
                        T.onest(13, lineHeight = 1.3f),
                        c.muted,
                    )
                }
            }

            VSpace(16.dp)

            // CTA-кнопки.
            if (tr.step == 1) {
                // tr.busy goes to the primary button, so its busy state follows the transfer
                // state.
                Btn(
                    t.get("transfer.s1Btn"),
                    BtnKind.Primary,
                    Modifier.fillMaxWidth(),
                    busy = tr.busy,
                    onClick = { m.transferNext(idInput) },
                )
            } else {
                Btn(
                    t.get("transfer.s2Btn"),
                    BtnKind.Primary,
                    Modifier.fillMaxWidth(),
                    busy = tr.busy,
                    onClick = { m.transferSubmit(codeInput) },
                )
                VSpace(6.dp)
                // Resend gets no busy flag and calls transferResend directly.
                Btn(
                    t.get("transfer.resend"),
                    BtnKind.Text,
                    Modifier.fillMaxWidth(),
                    onClick = { m.transferResend() },
                )
            }
        }
    }
}
