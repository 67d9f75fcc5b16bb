package ru.veltero.app

import java.io.File
import java.nio.file.Files
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext

object PayWindow {

    /**
     * Read once when the object initializes; on a host matching neither, no data folder and no
     * icon are passed.
     */
    private val isMac = System.getProperty("os.name").lowercase().contains("mac")
    private val isWindows = System.getProperty("os.name").lowercase().contains("windows")

    // Prefix of each per-window data folder created under the temp dir on Windows.
    private const val PREFIX = "veltero-pay-"

    // The helper ships as an executable next to the app resources, found via the compose resources dir.
    private fun helper(): File? {
        val dir = System.getProperty("compose.application.resources.dir") ?: return null
        val f = File(dir, if (isWindows) "veltero-pay.exe" else "veltero-pay")
        if (!f.isFile) return null
        // Restore a lost exec bit; not needed on Windows.
        if (!isWindows && !f.canExecute()) runCatching { f.setExecutable(true) }
        // On Windows the file is returned without any exec check.
        return if (isWindows || f.canExecute()) f else null
    }

    /**
     * Opens [url] in the in-app window titled [title] and returns how it ended.
     *
     * [okUrls] / [failUrls] are passed to the helper as the callback URLs; its exit code tells which one
     * was reached ([PayResult.Ok] / [PayResult.Fail]), or [PayResult.Closed] on a manual close.
     *
     * Blocks on the helper process ([runInterruptible]). Returns [PayResult.Unavailable] when there is
     * no helper, the page URL is not https, the process can't be started or exits with another code.
     */
    suspend fun show(
        url: String,
        title: String,
        okUrls: List<String>,
        failUrls: List<String>,
    ): PayResult = withContext(Dispatchers.IO) {
        // Only an https payment page may enter the in-app window — refuse anything else before spawning.
        if (!url.startsWith("https://")) return@withContext PayResult.Unavailable
        val exe = helper() ?: return@withContext PayResult.Unavailable
        // Sweep leftover data folders from earlier runs before creating ours.
        if (isWindows) wipeStale()
        // Windows: a fresh data folder for this window; null if it can't be created (no --data then).
        val data = if (isWindows) runCatching { Files.createTempDirectory(PREFIX).toFile() }.getOrNull() else null
        // Options come before the page URL, which is always the last argument. Each callback URL
        // gets its own flag, e.g. two okUrls give --ok a --ok b.
        val cmd = mutableListOf(exe.path, "--title", title)
        okUrls.forEach { cmd += listOf("--ok", it) }
        failUrls.forEach { cmd += listOf("--fail", it) }
        data?.let { cmd += listOf("--data", it.path) }
        if (isMac) macIcon(exe)?.let { cmd += listOf("--icon", it.path) }
        cmd += url
        val p = try {
            ProcessBuilder(cmd)
                .redirectErrorStream(true)
                // Discard the output so a full pipe can't block the helper (we never read it).
                .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .start()
        } catch (e: Exception) {
            // The finally below is never entered when start fails, so the fresh folder is wiped
            // here.
            data?.let(::wipe); return@withContext PayResult.Unavailable
        }
        try {
            // Cancelling the coroutine interrupts waitFor, so the finally runs and stops the
            // helper.
            when (runInterruptible { p.waitFor() }) {
                0 -> PayResult.Closed
                10 -> PayResult.Ok
                11 -> PayResult.Fail
                else -> PayResult.Unavailable  // any other exit code → the caller falls back
            }
        } finally {
            // Cancellation or an early exit must never strand the window; the folder is wiped with retries.
            if (p.isAlive) { p.destroy(); runCatching { p.waitFor(3, TimeUnit.SECONDS) }; p.destroyForcibly() }
            data?.let(::wipe)
        }
    }

    // The app icon three levels above the helper: <parent³>/Resources/Veltero.icns.
    // Null when the file is missing, so --icon is skipped and the default icon is used.
    private fun macIcon(exe: File): File? = exe.parentFile?.parentFile?.parentFile
        ?.let { File(it, "Resources/Veltero.icns") }
        ?.takeIf { it.isFile }

    private fun wipe(dir: File) {
        // Retries for up to 30 s: a child process may still hold files under the folder.
        // A daemon thread so it can't keep the JVM alive.
        Thread {
            repeat(30) {
                // A missing folder counts as done. A partial delete returns false and is retried a
                // second later, 30 tries at most.
                if (!dir.exists() || dir.deleteRecursively()) return@Thread
                Thread.sleep(1_000)
            }
        }.apply { isDaemon = true }.start()
    }

    // Deletes every prefixed data folder under the temp dir, e.g. ones left behind by a hard kill.
    private fun wipeStale() {
        val tmp = File(System.getProperty("java.io.tmpdir") ?: return)
        // listFiles gives null when the temp dir can't be read; nothing is deleted then.
        tmp.listFiles { f -> f.isDirectory && f.name.startsWith(PREFIX) }
            ?.forEach { it.deleteRecursively() }
    }
}
