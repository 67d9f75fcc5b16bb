package ru.veltero.app

/** An open paywall: the chosen [plan], the current [step], the payment [url] and [error] text.
 *  [baseExpiry] is the expiry the purchase builds on. [browserFailed]/[viewOpen]/[viewFailed] track
 *  opening the payment page in the browser or the in-app view; [returnedOk] marks a successful
 *  return from the payment page. */
data class PaywallState(
    val plan: String,
    val step: Step = Step.Choose,
    val url: String = "",
    val error: String = "",
    val baseExpiry: Long = 0L,
    val browserFailed: Boolean = false,
    val viewOpen: Boolean = false,
    val viewFailed: Boolean = false,
    val returnedOk: Boolean = false,
) {
    /**
     * A fresh state starts at Choose; moving to another step keeps the other fields unless they
     * are changed too.
     */
    enum class Step { Choose, Loading, Waiting, Success }
}
