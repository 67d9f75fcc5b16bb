/*
 * Test doubles for AppModel. FakeCore answers core calls and records each one as text,
 * FakePlatform records what the model asks of the desktop, and small helpers build JSON answers.
 * Env bundles both fakes with a model on one scope. modelTest runs a test on that scope's single
 * thread, and tests wait by polling, failing on timeouts or on uncaught model errors. Tests script
 * the answers by changing fields such as main, api and lines between calls.
 */
package ru.veltero.app

import kotlin.coroutines.ContinuationInterceptor
import kotlin.test.assertEquals
import kotlin.test.fail
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import ru.veltero.app.core.ApiResult
import ru.veltero.app.core.CoreApi
import ru.veltero.app.core.CoreState
import ru.veltero.app.core.Tunnel

/**
 * Parses JSON text into an object and throws if the text is not an object.
 */
fun j(s: String) = Json.parseToJsonElement(s).jsonObject
/**
 * ok carries data parsed from JSON text, or none. no carries an error code, refused by default,
 * and a message.
 */
fun ok(data: String? = null) = ApiResult(true, data?.let(Json::parseToJsonElement), "", "")
fun no(error: String = "refused", message: String = "") = ApiResult(false, null, error, message)

/** The `subscription` member of a `main` answer, ending in [days] days from now. */
fun sub(days: Double, status: String = "active", active: Boolean = true) =
    """"subscription":{"status":"$status","active":$active,"expires_at":${nowMillis() / 1000 + (days * 86_400).toLong()}}"""

/**
 * Three plans as a bare JSON member, meant to be wrapped as {$PLANS} or placed after sub(...)
 * inside braces.
 */
const val PLANS = """"plans":[{"code":"y1","days":365},{"code":"m1","days":30},{"code":"m3","days":90}]"""

/** Chat messages from "1s 2m 3u": id, then s = support, m = mine, u = unread support. */
fun msgs(spec: String) = """{"messages":[""" + spec.split(" ").joinToString(",") {
    """{"id":"${it.dropLast(1)}","mine":${it.last() == 'm'},"text":"t","unread":${it.last() == 'u'}}"""
} + "]}"

/** A core that answers like the real one and records every call in [calls]. */
class FakeCore : CoreApi {
    /**
     * Each call appends one line: the command name, then its arguments as JSON, for example main
     * {} for a bare api call.
     */
    val calls = mutableListOf<String>()
    /**
     * Starts at seq 1. Every change bumps seq, and that is what lets state() return to a waiting
     * poll.
     */
    val st = MutableStateFlow(CoreState(seq = 1))
    /** The `main` answer. */
    var main = "{}"
    /** Answers of `/v1/api` commands; others answer ok (`main` with [main]). */
    val api = mutableMapOf<String, (JsonObject) -> ApiResult>()
    /**
     * Handlers for post paths; an unknown path answers an empty object.
     */
    val post = mutableMapOf<String, () -> JsonObject>()
    /** Thrown once by the next tunnel or settings call. */
    var refuse: Exception? = null
    /**
     * Replaceable connect behaviour. The default turns the tunnel on through change, so a pending
     * refuse is thrown there too.
     */
    var onConnect: suspend () -> CoreState = { change { it.copy(tunnel = Tunnel.On) } }
    var lines = listOf<String>()

    /** The core's own state changes (seen by the model's long poll). */
    fun set(f: (CoreState) -> CoreState) { st.value = f(st.value).copy(seq = st.value.seq + 1) }
    /**
     * Counts calls by prefix, so n with transfer counts both the request and the confirm.
     */
    fun n(prefix: String) = calls.count { it.startsWith(prefix) }
    /**
     * Clears the pending refuse before throwing it, so only the next call fails. Otherwise it
     * applies f and returns the new state.
     */
    private fun change(f: (CoreState) -> CoreState): CoreState {
        refuse?.let { refuse = null; throw it }
        set(f)
        return st.value
    }

    /**
     * Suspends until seq differs from the one the caller saw. With null it returns the current
     * state at once.
     */
    override suspend fun state(waitSeq: Long?) = st.first { it.seq != waitSeq }
    override suspend fun connect(): CoreState { calls += "connect"; return onConnect() }
    override suspend fun disconnect(): CoreState { calls += "disconnect"; return change { it.copy(tunnel = Tunnel.Off) } }
    override suspend fun changeServer(): CoreState { calls += "change"; return change { it.copy(country = "nl") } }
    override suspend fun settings(mode: Int?, services: Map<String, Boolean>?, apps: Map<String, Boolean>?, sites: List<String>?): CoreState {
        // Only the parts passed are recorded, in a fixed order, for example settings mode=1
        // sites=[a]. Null parts keep their current values below.
        calls += "settings " + listOfNotNull(mode?.let { "mode=$it" }, services?.let { "services=$it" },
            apps?.let { "apps=$it" }, sites?.let { "sites=$it" }).joinToString(" ")
        return change { s ->
            s.copy(mode = mode ?: s.mode, sites = sites ?: s.sites,
                services = s.services.map { it.copy(on = services?.get(it.id) ?: it.on) },
                androidApps = s.androidApps.map { it.copy(on = apps?.get(it.packageName) ?: it.on) })
        }
    }
    override suspend fun api(cmd: String, args: JsonObject): ApiResult {
        calls += "$cmd $args"
        // A scripted handler wins. Otherwise main answers with the main text, and every other
        // command with an empty ok.
        return api[cmd]?.invoke(args) ?: if (cmd == "main") ok(main) else ok()
    }
    override suspend fun logs(): List<String> { calls += "logs"; return lines }
    override suspend fun post(path: String, body: JsonObject): JsonObject {
        calls += "post $path $body"
        return post[path]?.invoke() ?: JsonObject(emptyMap())
    }
}

/** The desktop platform as the model sees it, recording what the model asks of it. */
class FakePlatform : Platform {
    val urls = mutableListOf<String>()
    val copies = mutableListOf<String>()
    val prefs = mutableMapOf<String, String>()
    val notes = mutableListOf<String>()
    val ends = mutableListOf<Pair<Long, Boolean>>()
    val payUrls = mutableListOf<String>()
    /**
     * openUrl records the url and returns this flag, so a test can make the browser fail.
     */
    var browserOk = true
    var quits = 0
    /**
     * The payment view's result. A test can swap in one that awaits a deferred to hold the view
     * open.
     */
    var pay: suspend () -> PayResult = { PayResult.Closed }

    override fun openUrl(url: String): Boolean { urls += url; return browserOk }
    override fun copy(text: String) { copies += text }
    override fun paste(): String? = null
    override fun loadPref(key: String) = prefs[key]
    override fun savePref(key: String, value: String) { prefs[key] = value }
    override fun systemDark() = false
    override fun reduceMotion() = false
    /**
     * This label heads the logs message the model sends.
     */
    override val osLabel = "Linux · x64"
    override val coreInstallsUpdates = true
    override fun quit() { quits++ }
    /**
     * Only the title is recorded.
     */
    override suspend fun notify(title: String, text: String) { notes += title }
    override suspend fun payInApp(url: String, title: String, okUrls: List<String>, failUrls: List<String>): PayResult {
        payUrls += url
        return pay()
    }
    override fun rememberSubscriptionEnd(expiresAt: Long, trial: Boolean) { ends += expiresAt to trial }
}

class Env(scope: CoroutineScope) {
    val core = FakeCore()
    val pf = FakePlatform()
    /**
     * The model gets both fakes and the test's scope, so its coroutines run only while the test is
     * suspended.
     */
    val m = AppModel(core, pf, scope)

    /** Starts the model; returns once the link is up and `main` has been answered. */
    suspend fun started() {
        m.start()
        // Waits for the link, at least one main call and the end of loading, then settles so
        // trailing work can finish.
        until { m.link == CoreLink.Ok && core.n("main") > 0 && !m.mainLoading }
        settle()
    }
    suspend fun until(ms: Long = 5_000, what: () -> Boolean) {
        // Polls every 5 ms. withTimeoutOrNull gives null on timeout, which becomes a test failure.
        withTimeoutOrNull(ms) { while (!what()) delay(5) } ?: fail("not reached in $ms ms")
    }
    /**
     * A fixed 60 ms pause that lets queued model coroutines run.
     */
    suspend fun settle() = delay(60)
    /**
     * Reads texts through the model, so assertions compare against whatever strings the model
     * uses.
     */
    fun t(key: String) = m.texts.get(key)
}

/** Runs [block] with a model whose coroutines share the test's thread; fails on any uncaught model error. */
fun modelTest(block: suspend Env.() -> Unit): Unit = runBlocking {
    val errors = mutableListOf<Throwable>()
    val job = SupervisorJob()
    // Uses runBlocking's own dispatcher, so model work interleaves with the test on one thread.
    // The SupervisorJob stops one failing child from cancelling the rest, and the handler collects
    // what fails.
    val env = Env(CoroutineScope(coroutineContext[ContinuationInterceptor]!! + job + CoroutineExceptionHandler { _, e -> errors += e }))
    // Cancelling the job stops whatever the model is still running, so runBlocking can return.
    try { env.block() } finally { job.cancelAndJoin() }
    // This check runs only after a normal end; a failing block propagates its own error instead.
    assertEquals(emptyList<Throwable>(), errors, "uncaught in the model")
}
