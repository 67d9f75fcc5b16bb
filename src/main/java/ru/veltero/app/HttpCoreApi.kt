/*
 * Implements CoreApi by sending JSON requests over HTTP/1.1 to the core, authenticated by a bearer
 * token that is read lazily from a file and then cached. Every public method goes through call,
 * which builds the request, turns transport failures into CoreUnavailable or IOException, and
 * retries once after a 401 or 403 with a freshly read token. The reply text is then parsed into a
 * JsonObject. Endpoints that return state also pass through stateCall, which turns an ok=false
 * reply into CoreRefused before CoreState.parse. Each public method does its blocking work under
 * Dispatchers.IO.
 */
package ru.veltero.app

import java.io.File
import java.io.IOException
import java.net.ConnectException
import java.net.InetSocketAddress
import java.net.ProxySelector
import java.net.Socket
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.net.http.HttpTimeoutException
import java.time.Duration
import java.util.concurrent.CancellationException
import java.util.concurrent.CompletionException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.future.await
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import ru.veltero.app.core.ApiResult
import ru.veltero.app.core.CoreApi
import ru.veltero.app.core.CoreRefused
import ru.veltero.app.core.CoreState
import ru.veltero.app.core.CoreUnavailable
import ru.veltero.app.core.protocolJson

/**
 * Talks to the core over HTTP through the JDK [HttpClient].
 *
 * Address and token path arrive through the constructor.
 *
 * Token: read from [tokenFile] and sent as a bearer token.
 */
class HttpCoreApi(
    /** Core address without a trailing slash, e.g. `http://127.0.0.1:47394`. */
    private val base: String = System.getenv("VELTERO_CORE_URL") ?: "http://127.0.0.1:47394",
    /** The file the core keeps the bearer token in. */
    private val tokenFile: File = File(System.getenv("VELTERO_UI_TOKEN") ?: defaultTokenPath()),
) : CoreApi {

    /**
     * ProxySelector.of(null) makes every request go direct, so any system proxy settings are
     * ignored. The 3-second connect timeout makes a dead core fail fast.
     */
    private val http: HttpClient = HttpClient.newBuilder()
        .version(HttpClient.Version.HTTP_1_1)
        .connectTimeout(Duration.ofSeconds(3))
        .proxy(ProxySelector.of(null))
        .build()

    /**
     * Shared by concurrent calls. Volatile makes a token cached or cleared on one thread visible
     * to the others. Null means the file is read again on the next call.
     */
    @Volatile
    private var token: String? = null

    /**
     * Returns the cached token if there is one. Otherwise it reads and trims the file, and an I/O
     * or security failure counts as an empty token. Only a non-empty result is cached, so a
     * missing file is tried again on every call.
     */
    private fun readToken(): String {
        token?.let { return it }
        val t = try {
            tokenFile.readText().trim()
        } catch (_: IOException) {
            ""
        } catch (_: SecurityException) {
            ""
        }
        if (t.isEmpty()) throw CoreUnavailable(
            CoreUnavailable.Reason.NoToken,
            "token file ${tokenFile.path} is missing or unreadable",
        )
        token = t
        return t
    }

    private suspend fun call(
        method: String,
        path: String,
        body: JsonObject? = null,
        timeoutSec: Long = 15,
    ): String {
        // Allows exactly one retry after an auth refusal: the first 401 sets it, and a second 401
        // throws Unauthorized.
        var retried = false
        while (true) {
            // With no token, the port probe tells apart two cases: nothing is listening
            // (NotRunning), or the core runs but its token can't be read (NoToken, rethrown).
            val tok = try {
                readToken()
            } catch (e: CoreUnavailable) {
                // No token: if nothing listens on the core port, report it as not running.
                if (!portOpen()) {
                    throw CoreUnavailable(CoreUnavailable.Reason.NotRunning, "core is not running")
                }
                throw e
            }
            val req = HttpRequest.newBuilder(URI.create("$base$path"))
                .timeout(Duration.ofSeconds(timeoutSec))
                .header("Authorization", "Bearer $tok")
                .header("Accept", "application/json")
            if (method == "POST") {
                req.header("Content-Type", "application/json")
                // A POST with no body still sends an empty JSON object "{}".
                req.POST(HttpRequest.BodyPublishers.ofString(body?.toString() ?: "{}"))
            } else {
                req.GET()
            }
            val resp: HttpResponse<String> = try {
                http.sendAsync(req.build(), HttpResponse.BodyHandlers.ofString(Charsets.UTF_8))
                    .await()
            } catch (e: CancellationException) {
                // The caller was cancelled: that is no sign of the core being down.
                throw e
            } catch (e: Exception) {
                // Cancellation was already rethrown above, so only real send failures reach
                // mapFailure.
                throw mapFailure(e)
            }
            when (resp.statusCode()) {
                in 200..299 -> return resp.body()
                // The cached token is cleared before the retry check. After a second refusal, the
                // next call still rereads the file.
                401, 403 -> {
                    // Drop the cached token and retry once with a freshly read one.
                    token = null
                    if (retried) throw CoreUnavailable(
                        CoreUnavailable.Reason.Unauthorized,
                        "core refused the token",
                    )
                    retried = true
                    continue
                }
                else -> throw IOException("core answered ${resp.statusCode()}")
            }
        }
    }

    /**
     * sendAsync failures may arrive wrapped in CompletionException, so the cause is unwrapped
     * first. A timeout becomes a plain IOException. Any other failure, including a refused
     * connection, is reported as NotRunning.
     */
    private fun mapFailure(e: Throwable): Throwable {
        val cause = (e as? CompletionException)?.cause ?: e
        return when (cause) {
            is ConnectException -> CoreUnavailable(CoreUnavailable.Reason.NotRunning, "core is not running")
            is HttpTimeoutException -> IOException("timeout", cause)
            else -> CoreUnavailable(
                CoreUnavailable.Reason.NotRunning,
                cause.message ?: "connection failed",
            )
        }
    }

    /** A plain TCP probe of the core port: "is someone listening", nothing more. */
    private fun portOpen(): Boolean = try {
        val u = URI.create(base)
        // Uses port 80 when the base URI has no port, and waits at most 500 ms. A bad URI or any
        // other throwable gives false.
        Socket().use { it.connect(InetSocketAddress(u.host, if (u.port > 0) u.port else 80), 500) }
        true
    } catch (_: Throwable) {
        false
    }

    private fun parseObject(s: String): JsonObject = try {
        protocolJson.parseToJsonElement(s).jsonObject
    } catch (_: Exception) {
        throw CoreUnavailable(CoreUnavailable.Reason.Protocol, "bad JSON from core")
    }

    /**
     * Returns "" when the key is missing or its value is an object or array.
     */
    private fun JsonObject.str(k: String): String = (this[k] as? JsonPrimitive)?.content ?: ""

    private suspend fun stateCall(
        method: String,
        path: String,
        body: JsonObject? = null,
        timeoutSec: Long = 15,
    ): CoreState = withContext(Dispatchers.IO) {
        val o = parseObject(call(method, path, body, timeoutSec))
        // Only an "ok" whose content is "false" counts as refusal. A reply without "ok" is parsed
        // as state.
        if ((o["ok"] as? JsonPrimitive)?.content == "false") {
            throw CoreRefused(o.str("error"), o.str("message"))
        }
        CoreState.parse(o)
    }

    /**
     * A wait request gets a 40-second timeout instead of the default 15, since the core may take
     * longer to answer it.
     */
    override suspend fun state(waitSeq: Long?): CoreState =
        if (waitSeq == null) stateCall("GET", "/v1/state")
        else stateCall("GET", "/v1/state?wait=$waitSeq", timeoutSec = 40)

    override suspend fun connect(): CoreState = stateCall("POST", "/v1/connect", timeoutSec = 60)

    override suspend fun disconnect(): CoreState = stateCall("POST", "/v1/disconnect", timeoutSec = 30)

    override suspend fun changeServer(): CoreState =
        stateCall("POST", "/v1/change_server", timeoutSec = 60)

    override suspend fun settings(
        mode: Int?,
        services: Map<String, Boolean>?,
        apps: Map<String, Boolean>?,
        sites: List<String>?,
    ): CoreState = stateCall(
        "POST",
        "/v1/settings",
        body = buildJsonObject {
            // Only non-null arguments are written, so a null parameter leaves its key out of the
            // body entirely.
            mode?.let { put("mode", it) }
            services?.let { m -> put("services", buildJsonObject { for ((k, v) in m) put(k, v) }) }
            apps?.let { m -> put("apps", buildJsonObject { for ((k, v) in m) put(k, v) }) }
            sites?.let { put("sites", JsonArray(it.map { s -> JsonPrimitive(s) })) }
        },
    )

    override suspend fun api(cmd: String, args: JsonObject): ApiResult =
        withContext(Dispatchers.IO) {
            val body = buildJsonObject {
                put("cmd", cmd)
                put("args", args)
            }
            // Unlike stateCall, this does not check "ok" here; the whole reply goes to
            // ApiResult.parse.
            ApiResult.parse(parseObject(call("POST", "/v1/api", body, timeoutSec = 45)))
        }

    override suspend fun logs(): List<String> = withContext(Dispatchers.IO) {
        // A missing or non-array "lines" gives an empty list. Entries that are objects or arrays
        // are dropped.
        val o = parseObject(call("GET", "/v1/logs"))
        (o["lines"] as? JsonArray)
            ?.mapNotNull { (it as? JsonPrimitive)?.content } ?: emptyList()
    }

    /**
     * The path is sent as given after base, with the same auth and retry handling as the other
     * calls.
     */
    override suspend fun post(path: String, body: JsonObject): JsonObject =
        withContext(Dispatchers.IO) { parseObject(call("POST", path, body, timeoutSec = 45)) }

    companion object {
        /** Where the core keeps the token per OS. */
        fun defaultTokenPath(): String {
            // "mac" is checked before "windows". On Windows the ProgramData variable is used,
            // falling back to C:\ProgramData. Any other OS gets a fixed Unix path.
            val os = System.getProperty("os.name").lowercase()
            return when {
                os.contains("mac") -> "/Library/Application Support/VelteroV2/ui.token"
                os.contains("windows") -> {
                    val pd = System.getenv("ProgramData") ?: "C:\\ProgramData"
                    "$pd\\Veltero\\ui.token"
                }
                else -> "/var/lib/inarviv2/ui.token"
            }
        }
    }
}
