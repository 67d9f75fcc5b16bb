package ru.veltero.app

import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import javax.swing.SwingUtilities

/**
 * Один запущенный экземпляр. Первый открывает локальный TCP-порт (bind + слушаем),
 * второй запуск это видит — подключается и говорит «покажи окно».
 * Порт строго loopback — наружу не торчит.
 */
object SingleInstance {

    private const val PORT = 47_395
    private const val MAGIC = 1_229_870_641

    /** Коллбэк показа окна — вызывается в EDT, когда пришёл сигнал от второго запуска. */
    @Volatile var onShow: () -> Unit = {}

    /**
     * @param signalShow true — основное приложение: если уже запущено, разбудить то окно.
     *                   false — быстрая проверка: если запущено, просто выйти тихо.
     * @return true, если можно продолжать запуск; false, если уже запущен другой экземпляр.
     */
    fun claim(signalShow: Boolean = true): Boolean {
        val lo = InetAddress.getLoopbackAddress()
        // A failed bind means the port is already held, which is taken as another running
        // instance. Binding only the loopback address keeps the port local.
        val server = runCatching { ServerSocket().apply { bind(InetSocketAddress(lo, PORT), 4) } }.getOrNull()
        if (server == null) {
            // Порт занят — кто-то запущен. Подключимся и попросим показать окно.
            // Быстрая проверка (signalShow=false) окно не трогает — только убеждается, что запуск есть.
            if (!signalShow) return false
            // Connect and read each wait at most 1500 ms, so a silent port holder cannot stall
            // startup for long.
            val told = runCatching {
                Socket().use { s ->
                    s.connect(InetSocketAddress(lo, PORT), 1500); s.soTimeout = 1500
                    DataOutputStream(s.getOutputStream()).writeInt(MAGIC)
                    val ack = DataInputStream(s.getInputStream()).readInt()
                    ack == MAGIC
                }
            }.getOrDefault(false)
            // Only an echoed MAGIC counts as a reply. Silence, an error or any other value lets
            // this launch proceed.
            return !told // не удалось связаться — продолжаем запуск
        }
        // Мы первые: слушаем и обслуживаем переключалки в фоне.
        Thread({
            while (true) {
                // A failed accept is retried. The loop never ends, and the daemon flag keeps this
                // thread from holding the JVM open.
                val c = runCatching { server.accept() }.getOrNull() ?: continue
                runCatching {
                    c.use { s ->
                        s.soTimeout = 1500
                        val got = DataInputStream(s.getInputStream()).readInt()
                        if (got == MAGIC) {
                            DataOutputStream(s.getOutputStream()).writeInt(MAGIC)
                            SwingUtilities.invokeLater { onShow() }
                        }
                    }
                }
            }
        }, "veltero-single-instance").apply { isDaemon = true; start() }
        return true
    }
}
