/*
 * Runs HttpCoreApi against a real HttpServer on loopback and checks its wire behaviour. The token
 * is read from a file and sent as a bearer header. Failures map to CoreUnavailable reasons, ok
 * false maps to CoreRefused, and a cancelled long poll ends as cancellation. Each core() call
 * starts a server whose handler logs the request in seen and picks a reply by request index, and
 * stop() shuts all servers after each test. token() writes or deletes ui.token in the temp dir, so
 * a test can change the token between requests.
 */
package ru.veltero.app.core

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.nio.file.Path
import java.util.concurrent.CancellationException
import java.util.concurrent.CountDownLatch
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertIs
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.io.TempDir
import ru.veltero.app.HttpCoreApi

class HttpCoreApiTest {
    @TempDir
    lateinit var dir: Path
    private val servers = mutableListOf<HttpServer>()
    /** Requests the peer saw: "METHOD path|Authorization|body". */
    private val seen = mutableListOf<String>()
    private val lo = InetAddress.getLoopbackAddress()

    /**
     * A null token deletes the file, so the client finds no token file at all.
     */
    private fun token(t: String?) = File(dir.toFile(), "ui.token").apply { if (t == null) delete() else writeText(t) }

    /** A core peer on a free loopback port; [answer] gives status and body per request index. */
    private fun core(answer: (Int) -> Pair<Int, String>): String {
        val s = HttpServer.create(InetSocketAddress(lo, 0), 0)
        s.createContext("/") { ex ->
            val body = ex.requestBody.readBytes().decodeToString()
            // The request is logged and its answer chosen under one lock, which keeps the index
            // equal to the request's position in seen.
            val (code, out) = synchronized(seen) {
                seen += "${ex.requestMethod} ${ex.requestURI}|${ex.requestHeaders.getFirst("Authorization")}|$body"
                answer(seen.size - 1)
            }
            val b = out.toByteArray()
            // An empty body is sent with length -1, which HttpServer treats as no response body.
            ex.sendResponseHeaders(code, if (b.isEmpty()) -1 else b.size.toLong())
            ex.responseBody.use { it.write(b) }
        }
        s.start()
        servers += s
        return "http://${lo.hostAddress}:${s.address.port}"
    }

    @AfterTest
    fun stop() = servers.forEach { it.stop(0) }

    /**
     * Runs block, requires it to throw CoreUnavailable, and returns that exception's reason.
     */
    private fun reason(block: suspend () -> Unit) =
        assertFailsWith<CoreUnavailable> { runBlocking { block() } }.reason

    @Test
    fun `state is fetched with the bearer token and parsed`() = runBlocking {
        // The trailing newline in tok1\n is dropped, so the header reads Bearer tok1.
        val api = HttpCoreApi(core { 200 to """{"seq":7,"tunnel":"on","mode":1}""" }, token("tok1\n"))
        val st = api.state()
        assertEquals(Triple(7L, Tunnel.On, 1), Triple(st.seq, st.tunnel, st.mode))
        assertEquals(listOf("GET /v1/state|Bearer tok1|"), seen)
    }

    @Test
    fun `nothing listening is NotRunning, with or without a token`() {
        // Binding port 0 and closing the socket gives a port with nothing listening. The result is
        // NotRunning even when the token file is missing.
        val port = ServerSocket(0, 1, lo).use { it.localPort }
        val base = "http://${lo.hostAddress}:$port"
        assertEquals(CoreUnavailable.Reason.NotRunning, reason { HttpCoreApi(base, token("tok")).state() })
        assertEquals(CoreUnavailable.Reason.NotRunning, reason { HttpCoreApi(base, token(null)).connect() })
    }

    @Test
    fun `missing or blank token with the port open is NoToken and sends nothing`() {
        val base = core { 200 to "{}" }
        assertEquals(CoreUnavailable.Reason.NoToken, reason { HttpCoreApi(base, token(null)).state() })
        // A blank token counts as missing, and seen stays empty, so no request was sent.
        assertEquals(CoreUnavailable.Reason.NoToken, reason { HttpCoreApi(base, token(" \n")).state() })
        assertEquals(emptyList<String>(), seen)
    }

    @Test
    fun `refused token is re-read and retried once`() = runBlocking {
        val file = token("old")
        // The first reply rewrites the file and returns 401. The client re-reads the token,
        // retries once and gets seq 2.
        val api = HttpCoreApi(core { i -> if (i == 0) { file.writeText("new"); 401 to "" } else 200 to """{"seq":2}""" }, file)
        assertEquals(2L, api.state().seq)
        assertEquals(listOf("Bearer old", "Bearer new"), seen.map { it.split('|')[1] })

        seen.clear()
        // A 403 on both attempts gives Unauthorized after exactly two requests.
        val refused = HttpCoreApi(core { 403 to "" }, token("bad"))
        assertEquals(CoreUnavailable.Reason.Unauthorized, reason { refused.state() })
        assertEquals(2, seen.size)
    }

    @Test
    fun `ok false is CoreRefused with the core's code and message`() {
        val api = HttpCoreApi(core { 200 to """{"ok":false,"error":"bad_site","message":"Сайт не подходит"}""" }, token("t"))
        val e = assertFailsWith<CoreRefused> { runBlocking { api.settings(sites = listOf("x")) } }
        assertEquals("bad_site" to "Сайт не подходит", e.code to e.message)
        // Only the settings passed go into the body.
        assertEquals("""POST /v1/settings|Bearer t|{"sites":["x"]}""", seen.single())
    }

    @Test
    fun `a cancelled long poll ends as cancellation, not as the core being down`() = runBlocking<Unit> {
        val arrived = CountDownLatch(1)
        val release = CountDownLatch(1)
        // The handler blocks on release, so the poll stays in flight while it is cancelled.
        val api = HttpCoreApi(core { arrived.countDown(); release.await(); 200 to "{}" }, token("t"))
        val failure = CompletableDeferred<Throwable>()
        val poll = launch(Dispatchers.IO) { try { api.state(1) } catch (e: Throwable) { failure.complete(e) } }
        arrived.await()
        poll.cancel()
        // The server answers only after the cancel, and the caught exception must be a
        // CancellationException rather than CoreUnavailable.
        release.countDown()
        assertIs<CancellationException>(failure.await())
    }
}
