/*
 * Checks the JSON parsers for the core state, the main answer, the update state and the API
 * result, parsing input with protocolJson through the local j helper. Full inputs pin every field
 * mapping. Sparse or mistyped inputs pin the defaults, clamps and fallbacks the parsers apply
 * instead of failing.
 */
package ru.veltero.app.core

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

class ParseTest {
    private fun j(s: String) = protocolJson.parseToJsonElement(s).jsonObject

    @Test
    fun `a full core state parses`() {
        // NL is lowercased to nl, device short_id and registered become flat fields, and the
        // unknown extra key is ignored.
        val st = CoreState.parse(j("""{"seq":12,"tunnel":"connecting","error":"e","error_code":"c","connected_at":100,
            "mode":2,"country":"NL","rx":5,"tx":6,"device":{"short_id":"AB12","registered":true},"api_ok":false,
            "want_on":true,"services":[{"id":"yt","name":"YouTube","desc":"d","color":"#f00","glyph":"Y","on":true}],
            "android_apps":[{"name":"Tg","package":"org.tg","on":true}],"sites":["a.ru"],
            "update":{"available":true,"latest":"2.0","error_code":"disk"},"extra":1}"""))
        assertEquals(CoreState(12, Tunnel.Connecting, "e", "c", 100, 2, "nl", 5, 6, "AB12", true, false,
            listOf(ServiceItem("yt", "YouTube", "d", "#f00", "Y", true)), listOf(AndroidAppItem("Tg", "org.tg", true)),
            listOf("a.ru"), UpdateState(available = true, latest = "2.0", errorCode = "disk"), wantOn = true), st)
    }

    @Test
    fun `missing or mistyped state fields give defaults, mode clamps, unknown tunnel is Off`() {
        assertEquals(CoreState(), CoreState.parse(j("{}")))
        // seq x, device 5, api_ok yes and an array update give defaults. A non-array android_apps
        // and a string sites give empty lists, the number inside services is skipped, and mode 5
        // clamps to 2.
        assertEquals(CoreState(mode = 2, services = listOf(ServiceItem("a", "", "", "", "", false))),
            CoreState.parse(j("""{"seq":"x","tunnel":"weird","mode":5,"services":[1,{"id":"a"}],"android_apps":{},
                "sites":"a.ru","device":5,"api_ok":"yes","update":[]}""")))
        // Mode -1 clamps up to 0, so mode stays within 0..2.
        assertEquals(0, CoreState.parse(j("""{"mode":-1}""")).mode)
        assertEquals(listOf(Tunnel.On, Tunnel.Connecting, Tunnel.Error, Tunnel.Off),
            listOf("on", "connecting", "error", "off").map { CoreState.parse(j("""{"tunnel":"$it"}""")).tunnel })
        // want_on: absent → null; present but false or null → false.
        assertEquals(listOf(null, false, false),
            listOf("{}", """{"want_on":false}""", """{"want_on":null}""").map { CoreState.parse(j(it)).wantOn })
    }

    @Test
    fun `a full main answer parses`() {
        // An ISO expires_at becomes epoch seconds, so 1970-01-02T00:00:00Z gives 86400. content is
        // kept as raw JSON, and the plain 5 in plans is dropped.
        val m = MainInfo.parse(j("""{"subscription":{"status":"active","plan":"m1","expires_at":"1970-01-02T00:00:00Z",
            "autorenew":false,"active":true,"next_price":299},"trial_available":true,"trial_days":5,
            "promo":{"days":7,"left":3,"total":10},"plans":[{"code":"m1","title":"Месяц","days":30,"price_rub":299},5],
            "content":{"brand":"V"},"support_unread":2,"transfer_code":"T1","payments":[{"at":100,"title":"Месяц","amount_rub":299}]}"""))
        assertEquals(MainInfo(Subscription("active", "m1", 86_400, false, true, 299), true, 5, Promo(7, 3, 10),
            listOf(Plan("m1", "Месяц", 30, 299)), mapOf("brand" to JsonPrimitive("V")), 2, "T1",
            listOf(Payment(100, "Месяц", 299))), m)
    }

    @Test
    fun `main answer fallbacks - promo dropped, trial days, payments keys`() {
        val empty = MainInfo.parse(j("{}"))
        assertEquals(MainInfo(null, false, 3, null, emptyList(), emptyMap(), 0, "", null), empty)
        // trial_days below zero falls back to 3, the same as when it is absent.
        assertEquals(3, MainInfo.parse(j("""{"trial_days":-2}""")).trialDays)
        // A promo with left 0 or total 0 is dropped to null.
        assertNull(MainInfo.parse(j("""{"promo":{"days":7,"left":0,"total":10}}""")).promo)
        assertNull(MainInfo.parse(j("""{"promo":{"days":7,"left":3,"total":0}}""")).promo)
        // Payments accept other key names. The date string 1970-01-02 gives 86400 and the numeric
        // string 5 for created_at gives 5. amount_rub 1990 wins over price_rub 1, the string entry
        // is skipped, and an unparsable at gives 0 with an empty title and amount.
        assertEquals(listOf(Payment(86_400, "3 месяца", 799), Payment(5, "Год", 1990), Payment(0, "", 0)),
            MainInfo.parse(j("""{"payments":[{"date":"1970-01-02","period":"3 месяца","price_rub":799},
                {"created_at":"5","title":"Год","amount_rub":1990,"price_rub":1},"x",{"at":"soon"}]}""")).payments)
    }

    @Test
    fun `update state maps error_code and computes a clamped percent`() {
        val u = UpdateState.parse(j("""{"state":"downloading","size":2048,"done":512,"error_code":"disk","error":"full","file":"/f"}"""))
        assertEquals(listOf("downloading", "disk", "full", "/f"), listOf(u.state, u.errorCode, u.error, u.file))
        // percent is done*100/size, so 512 of 2048 gives 25. Size 0 gives 0, and done above size
        // clamps to 100.
        assertEquals(listOf(25, 0, 100), listOf(u.percent, UpdateState(done = 5).percent, UpdateState(size = 10, done = 50).percent))
    }

    @Test
    fun `api result keeps data, and a null or missing data or ok reads as absent`() {
        // data is kept as an object. A missing ok reads as false and a null data as null, while
        // error and message are carried through.
        assertEquals(ApiResult(true, j("""{"a":1}"""), "", ""), ApiResult.parse(j("""{"ok":true,"data":{"a":1}}""")))
        assertEquals(ApiResult(false, null, "no_subscription", "m"),
            ApiResult.parse(j("""{"data":null,"error":"no_subscription","message":"m"}""")))
    }
}
