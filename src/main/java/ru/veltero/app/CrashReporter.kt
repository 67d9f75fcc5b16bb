package ru.veltero.app

import java.io.File
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Crash reporting. When the desktop app dies with an uncaught exception it POSTs
 * a report to the local Veltero Core.
 *
 * Strictly best-effort:
 *  - It only acts when a Core token is present. Otherwise it is a no-op and the
 *    error flows to the previous handler.
 *  - {@link #install} CHAINS the previous default uncaught-exception handler so
 *    the app's own crash behaviour / stderr is kept.
 *  - Any failure while reporting is swallowed, and the HTTP call has short
 *    timeouts.
 *
 * Call {@link #install} early so even startup crashes are caught.
 */
object CrashReporter {
    /**
     * Falls back to "dev" when the jpackage launcher property is unset, so reports always carry a
     * version string.
     */
    private val version: String = System.getProperty("jpackage.app-version") ?: "dev"

    fun install() {
        // Captured before replacing the handler, so the chained call reaches the earlier handler
        // rather than this one.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            // Never propagate a reporting failure.
            try {
                send(throwable)
            } catch (_: Throwable) {
                // swallow — reporting must never make things worse
            }
            // Chain: keep the previous crash behaviour after our send.
            if (previous != null) previous.uncaughtException(thread, throwable)
            else throwable.printStackTrace()
        }
    }

    private fun send(t: Throwable) {
        // A missing or unreadable token file counts as no token, so the report is skipped.
        val token = try { File(HttpCoreApi.defaultTokenPath()).readText().trim() } catch (_: Throwable) { "" }
        if (token.isEmpty()) return // no Core token → nothing to send

        val payload = buildJsonObject {
            put("kind", t.javaClass.name)
            put("message", t.message ?: "")
            // Cap the stack so a deep trace can't bloat the body.
            put("stack", t.stackTraceToString().take(16_000))
            put("version", version)
        }.toString()

        // Connect and request timeouts keep the crash path from stalling more than about five
        // seconds before chaining.
        val client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(2)).build()
        val req = HttpRequest.newBuilder()
            .uri(URI.create("http://127.0.0.1:47394/v1/report"))
            .timeout(Duration.ofSeconds(3))
            .header("Authorization", "Bearer $token")
            .header("Content-Type", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString(payload))
            .build()
        // The response body is discarded.
        client.send(req, HttpResponse.BodyHandlers.discarding())
    }
}
