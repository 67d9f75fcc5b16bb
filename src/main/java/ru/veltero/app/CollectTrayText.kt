/*
 * Watches the model through a snapshot flow and, whenever tunnel state, country, texts or the live
 * flag change, rebuilds the tray label and pushes it.
 */
package ru.veltero.app

import androidx.compose.runtime.snapshotFlow
import ru.veltero.app.core.Tunnel

suspend fun collectTrayText(model: AppModel, tray: DesktopTray) {
    snapshotFlow {
        Triple(model.state.tunnel, model.state.country, model.texts) to model.tunnelLive
    }.collect { (ui, live) ->
        val (tunnel, country, t) = ui
        // First match wins: a connected tunnel names its country, falling back to the upper-cased
        // code when no name is known.
        val text = when {
            tunnel == Tunnel.On && country.isNotEmpty() ->
                t.fmt("tray.onCountry", "country" to (Texts.COUNTRIES[country] ?: country.uppercase()))
            tunnel == Tunnel.On -> t.get("tray.on")
            live -> t.get("tray.connecting")
            else -> t.get("tray.off")
        }
        tray.update(live, text, t)
    }
}
