package ru.veltero.app

/** Everything the shared UI needs from the host platform that is not Compose. Each target implements this. */
interface Platform {
    /** True when running on Android (vs a desktop JVM). */
    val isAndroid: Boolean get() = false

    /** Whether the floating tab bar keeps a bottom margin. True by default. */
    val useTabBarBottomMargin: Boolean get() = true

    /** Open [url] in the default browser. Returns false if nothing could handle it. */
    fun openUrl(url: String): Boolean

    /** Copy to the system clipboard. */
    fun copy(text: String)

    /** Read text from the system clipboard; null when nothing readable is there. */
    fun paste(): String?

    /** Read/write a small UI preference. */
    fun loadPref(key: String): String?
    fun savePref(key: String, value: String)

    /** Whether the OS is in dark mode. */
    fun systemDark(): Boolean

    /** Whether the OS asks for reduced motion. */
    fun reduceMotion(): Boolean

    /** Pre-formatted OS label for display ("macOS · arm64"). */
    val osLabel: String

    /** True when this build fetches and installs new core versions itself. False by default. */
    val coreInstallsUpdates: Boolean get() = false

    /** Install a downloaded package at [path]. Returns null on success, or a short error key. */
    suspend fun installPackage(path: String): String? = "failed"

    /** Open the system setting that lets this app install packages. False when unsupported. */
    fun openInstallPermission(): Boolean = false

    /** Exit the app. */
    fun quit() {}

    /** Show a native system notification. Best-effort; the default does nothing. */
    suspend fun notify(title: String, text: String) {}

    /** Opens the payment page [url] inside the app in a window titled [title]. Completes when the window
     *  closes, with the outcome: [PayResult.Ok]/[PayResult.Fail] when the page navigated to one of
     *  [okUrls]/[failUrls], [PayResult.Closed] on a manual close, or [PayResult.Unavailable] when it
     *  can't open at all. The default is [PayResult.Unavailable]. */
    suspend fun payInApp(
        url: String,
        title: String,
        okUrls: List<String>,
        failUrls: List<String>,
    ): PayResult = PayResult.Unavailable

    /** Record the subscription end [expiresAt] (a trial when [trial]) for an OS-level reminder.
     *  The default does nothing. */
    fun rememberSubscriptionEnd(expiresAt: Long, trial: Boolean) {}
}
