/*
 * Builds a MainInfo snapshot from a subscriber JSON object in a single parse call, which maps
 * nested objects into Subscription, Promo, Plan and Payment records. Absent optional sections
 * become null or empty, and several numbers get fallbacks.
 */
package ru.veltero.app.core

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

data class MainInfo(
    val subscription: Subscription?,
    val trialAvailable: Boolean,
    val trialDays: Int,
    val promo: Promo?,
    val plans: List<Plan>,
    val content: Map<String, JsonElement>,
    val supportUnread: Int,
    val transferCode: String,
    val payments: List<Payment>?,
) {
    companion object {
        /** Разбор основного ответа абонента. */
        fun parse(o: JsonObject): MainInfo {
            // Subscription is built only when obj returns a non-null object for "subscription";
            // otherwise sub stays null.
            val sub = obj(o, "subscription")?.let {
                Subscription(
                    status = str(it, "status"),
                    plan = str(it, "plan"),
                    expiresAt = parseTime(it["expires_at"]),
                    autoRenew = bool(it, "autorenew"),
                    active = bool(it, "active"),
                    nextPriceRub = long(it, "next_price").toInt(),
                )
            }
            // Promo is dropped unless both left and total are positive, so left 0, total 5 gives
            // promo null.
            val promo = obj(o, "promo")?.let {
                Promo(long(it, "days").toInt(), long(it, "left").toInt(), long(it, "total").toInt())
            }?.takeIf { it.left > 0 && it.total > 0 }

            // trialDays falls back to 3 when trial_days is zero or negative, and plans becomes an
            // empty list when "plans" is not an array.
            return MainInfo(
                subscription = sub,
                trialAvailable = bool(o, "trial_available"),
                trialDays = long(o, "trial_days").toInt().let { if (it > 0) it else 3 },
                promo = promo,
                plans = ((o["plans"] as? JsonArray) ?: emptyList<JsonElement>()).mapNotNull {
                    // Non-object array elements are skipped rather than failing the whole list.
                    val p = it as? JsonObject ?: return@mapNotNull null
                    Plan(str(p, "code"), str(p, "title"), long(p, "days").toInt(), long(p, "price_rub").toInt())
                },
                content = obj(o, "content") ?: emptyMap(),
                supportUnread = long(o, "support_unread").toInt(),
                transferCode = str(o, "transfer_code"),
                // История оплат: ключ даты может называться по-разному, берём что пришло.
                // Если сервер не присылает — null.
                payments = (o["payments"] as? JsonArray)?.mapNotNull { el ->
                    val p = el as? JsonObject ?: return@mapNotNull null
                    // Title falls back to period when empty; amount uses price_rub when amount_rub
                    // is not positive, so amount_rub 0 with price_rub 299 gives 299.
                    Payment(
                        at = parseTime(p["at"] ?: p["date"] ?: p["created_at"]),
                        title = str(p, "title").ifEmpty { str(p, "period") },
                        amountRub = long(p, "amount_rub").let { if (it > 0) it else long(p, "price_rub") }.toInt(),
                    )
                },
            )
        }
    }
}
