package ru.veltero.app.ui

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import ru.veltero.app.AppModel
import ru.veltero.app.Dialog
import ru.veltero.app.Texts

@Composable
private fun BoxScope.InstallPermissionDialog(m: AppModel) {
    val t: Texts = m.texts
    // Open only while the model's dialog is InstallPermission.
    val open = m.dialog == Dialog.InstallPermission
    // Keyed on m, so recompositions reuse the same lambdas. Dismissing sets dialog to null, which
    // makes open false.
    val onDismiss: () -> Unit = remember(m) { { m.dialog = null } }
    val onConfirm: () -> Unit = remember(m) {
        { m.openInstallPermission() }
    }
    VelteroDialog(
        open = open,
        onDismiss = onDismiss,
        icon = Ic.Shield,
        title = t.get("update.permTitle"),
        text = t.get("update.permText"),
        confirmText = t.get("update.permOpen"),
        dismissText = t.get("update.later"),
        onConfirm = onConfirm,
    )
}
