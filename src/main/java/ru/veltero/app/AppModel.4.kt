package ru.veltero.app

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import ru.veltero.app.core.CoreApi
import ru.veltero.app.core.Tunnel
import ru.veltero.app.core.UpdateState
import ru.veltero.app.core.str
import ru.veltero.app.ui.Ic

class AppModel(private val scope: CoroutineScope, val platform: Platform) {
    val core = CoreApi(platform)

    // Запоминаем конец подписи и напоминаем о нём не чаще раза в день.
    private suspend fun remindIfEnding() {
        val trial = sub == SubKind.Trial
        platform.rememberSubscriptionEnd(
            if (hasAccess) main?.subscription?.expiresAt ?: 0L else 0L,
            trial,
        )
        val left = endingSoon ?: return
        val (y, mo, d) = localDate(nowMillis() / 1000)
        val day = "$y-$mo-$d"
        // The day is saved before notifying, so a failed notification is not retried that day.
        if (platform.loadPref("remind.day") == day) return
        platform.savePref("remind.day", day)
        val (title, text) = reminderTexts(texts, left, trial)
        runCatching { platform.notify(title, text) }
    }

    // ===== Обновление клиента =====

    private var updateCheckedAt = 0L
    private suspend fun checkUpdate() {
        // The time is recorded before the request, so a failed check also counts as a check.
        updateCheckedAt = nowMillis()
        val r = corePost(
            "/v1/update/check",
            buildJsonObject { put("version", "1.1.29") },
        ) ?: return
        (r["update"] as? JsonObject)?.let { state = state.copy(update = UpdateState.parse(it)) }
    }

    // null — запрос к ядру не удался; отмена корутины пробрасывается дальше.
    private suspend fun corePost(path: String, body: JsonObject = JsonObject(emptyMap())): JsonObject? =
        try { core.post(path, body) } catch (e: CancellationException) { throw e }
        catch (e: Exception) { null }

    fun openUpdate() {
        if (update.available) {
            dialog = Dialog.Update
        }
    }

    // ===== Выход =====

    // Туннель ещё идёт или вот-вот начнётся.
    val tunnelLive get() = connectPending
        || state.tunnel == Tunnel.On || state.tunnel == Tunnel.Connecting

    // Спрашиваем перед выходом, если туннель жив или должен быть включён.
    val quitAsks get() = tunnelLive || (state.wantOn ?: (state.tunnel != Tunnel.Off))

    fun requestQuit() {
        if (quitAsks) dialog = Dialog.Quit
        else platform.quit()
    }

    // Ждём ядро не дольше 8 с и выходим в любом случае.
    fun confirmQuit() {
        dialog = null
        connectCancelled = true
        scope.launch {
            runCatching {
                // Errors and the 8-second timeout from core.quit are both absorbed, so
                // platform.quit always runs afterwards.
                withTimeoutOrNull(8_000) {
                    core.quit()
                }
            }
            platform.quit()
        }
    }

    // Кнопка обновления. Не-auto — только открываем ссылку на загрузку.
    fun startUpdate() {
        dialog = null
        val u = update
        if (!u.available) return

        if (!u.auto) {
            if (!platform.openUrl(u.url)) showToast(texts.get("update.noLink"), Ic.Info)
            return
        }
        // Уже идёт загрузка или установка, или выход уже начат — второй раз не запускаем.
        if (u.state == "downloading" || u.state == "installing" || updateQuitting) return
        // Set before launching so applyUpdate, called from here or elsewhere, installs once the
        // file is ready.
        updateRequested = true
        scope.launch {
            // Файл уже скачан — сразу к установке.
            if (update.state == "ready") { installUpdate(); return@launch }
            // `null` — ядро не ответило.
            val r = corePost("/v1/update/download")
            // Clearing the flag stops a later "ready" state from installing without a new request.
            if (r == null) {
                updateRequested = false
                showToast(texts.get("update.errNetwork"), Ic.Info)
                return@launch
            }
            // No return here: an "update" object in the same answer is still applied below.
            if ((r["ok"] as? JsonPrimitive)?.content == "false") {
                updateRequested = false
                showToast(str(r, "message").ifEmpty { texts.get("update.errGeneric") }, Ic.Info)
            }
            // Сразу отсюда — не ждём тик.
            (r["update"] as? JsonObject)?.let { applyUpdate(UpdateState.parse(it)) }
        }
    }

    // Запрошенное пользователем обновление ставим, как только файл стал готов.
    private fun applyUpdate(u: UpdateState) {
        val prev = state.update.state
        state = state.copy(update = u)
        // Install only on the change into "ready", so repeated updates that are already "ready" do
        // not launch a second install.
        if (updateRequested && u.state == "ready" && prev != "ready") {
            scope.launch { installUpdate() }
        }
    }
}
