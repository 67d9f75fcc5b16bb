package ru.veltero.app

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.veltero.app.core.CoreApi
import ru.veltero.app.core.CoreRefused
import ru.veltero.app.ui.Ic

// Excerpt: this part of AppModel holds the actions that toggle a service or an Android app
// and that add or remove a site. Each one updates the state at once and then sends the change
// to the core API in the background, showing a toast or a site error when that fails.
// Members used here, declared in other parts:
//   var state: CoreState   (the setter is private)
//   val texts: Texts
//   private fun applyState(s: CoreState)
//   var siteError: String   (the setter is private)
//   fun showToast(text: String, icon: ImageVector)
class AppModel(
    private val core: CoreApi,
    private val scope: CoroutineScope,
) {

/* ── actions ─────────────────────────── */

    /** Instant toggle + apply; toasts on error. */
    fun toggleService(id: String) {
        // An id that is missing or off gives true, so the toggle switches it on.
        val on = state.services.find { it.id == id }?.on != true
        state = state.copy(services = state.services.map {
            if (it.id == id) it.copy(on = on) else it
        })
        scope.launch {
            // Only the changed id is sent.
            runCatching { applyState(core.settings(services = mapOf(id to on))) }
                .onFailure { showToast(texts.get("toasts.failed"), Ic.Info) }
        }
    }

    /** Instant toggle + apply; toasts on error. */
    fun toggleAndroidApp(packageName: String) {
        val on = state.androidApps.find { it.packageName == packageName }?.on != true
        state = state.copy(androidApps = state.androidApps.map {
            if (it.packageName == packageName) it.copy(on = on) else it
        })
        scope.launch {
            runCatching { applyState(core.settings(androidApps = mapOf(packageName to on))) }
                .onFailure { showToast(texts.get("toasts.failed"), Ic.Info) }
        }
    }

    /** Validate + add a site; returns true on success (caller closes its sheet). */
    fun addSite(input: String): Boolean {
        val d = normDomain(input)
        // An empty string means the input passed both checks.
        siteError = when {
            !isDomain(d) -> texts.get("mode.errInvalid")
            d in state.sites -> texts.get("mode.errDup")
            else -> ""
        }
        if (siteError.isNotEmpty()) return false
        // Kept so a failed save can put the earlier list back.
        val before = state.sites
        // The new domain goes first; the full list is sent, not just the addition.
        val list = listOf(d) + before
        state = state.copy(sites = list)
        scope.launch {
            runCatching { applyState(core.settings(sites = list)) }
                .onSuccess {
                    showToast(texts.get("toasts.siteAdded"))
                }
                .onFailure { e ->
                    state = state.copy(sites = before)
                    val refused = e as? CoreRefused
                    // Only a core refusal with code "bad_site" becomes a site error under the
                    // input; any other failure shows a toast instead.
                    if (refused?.code == "bad_site") {
                        siteError = refused.message ?: texts.get("mode.errInvalid")
                    } else {
                        showToast(texts.get("toasts.failed"), Ic.Info)
                    }
                }
        }
        // Returns true before the core answers, so a later refusal appears through siteError and
        // the restored list.
        return true
    }

    fun removeSite(d: String) {
        // Sending a domain not in the list still sends the unchanged full list.
        val list = state.sites - d
        state = state.copy(sites = list)
        scope.launch {
            runCatching { applyState(core.settings(sites = list)) }
                .onFailure { showToast(texts.get("toasts.failed"), Ic.Info) }
        }
    }
}
