/*
 * Tests Texts built from a JSON object that the local t helper parses with protocolJson. A get
 * lookup tries the nested texts object, then the top level, then the built-in defaults, then the
 * key itself. fmt fills placeholders, faq reads remote articles with fallbacks, and link returns
 * only http URLs.
 */
package ru.veltero.app

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlinx.serialization.json.jsonObject
import ru.veltero.app.core.protocolJson

class TextsTest {
    private fun t(s: String) = Texts(protocolJson.parseToJsonElement(s).jsonObject)

    @Test
    fun `remote text wins, then the built-in default, then the key itself`() {
        val t = t("""{"texts":{"brand":"V1","down.connecting":"  ","a":{"x":1}},"a":"top","b":"top b","tabs.home":5,"down.checking":""}""")
        // Nested first, then top level; numbers and blank strings fall to the default; a nested
        // non-string still shadows the top level; an unknown key shows itself.
        assertEquals(listOf("V1", "top b", "Главная", "Проверяем…", "Подключаемся к службе Veltero…", "a", "no.such"),
            listOf("brand", "b", "tabs.home", "down.checking", "down.connecting", "a", "no.such").map { t.get(it) })
        // Texts() with no argument uses only the built-in defaults.
        assertEquals("Veltero", Texts().get("brand"))
    }

    @Test
    fun `fmt fills every placeholder and leaves unknown ones`() {
        assertEquals("Акция для новых: осталось 3 из 10 мест", Texts().fmt("home.promoLeft", "left" to "3", "total" to "10"))
        // Every occurrence of {x} is replaced, while {y}, which has no value, stays as written.
        assertEquals("1 и 1, {y}", t("""{"k":"{x} и {x}, {y}"}""").fmt("k", "x" to "1"))
    }

    @Test
    fun `faq reads remote articles and falls back to the built-in ones`() {
        // The number entry is skipped, and an article without an id is named s plus its array
        // index, so Q1 at index 1 becomes s1 and Q3 becomes s3. The icon defaults to info and the
        // empty object in steps is dropped. answer becomes a one-step list, a blank a gives no
        // steps, and a blank q drops the article.
        val faq = t("""{"faq":[1,{"q":"Q1","steps":["s1",{},"s2"]},{"id":"z","icon":"card","question":"Q2","answer":"A"},
            {"q":"Q3","a":" "},{"q":" ","a":"lost"}]}""").faq
        assertEquals(listOf(FaqItem("s1", "info", "Q1", listOf("s1", "s2")), FaqItem("z", "card", "Q2", listOf("A")),
            FaqItem("s3", "info", "Q3", emptyList())), faq)
        assertEquals(Texts.DEFAULT_FAQ, Texts().faq)
        // An empty list, or a faq that is an object rather than an array, falls back to
        // DEFAULT_FAQ.
        assertEquals(Texts.DEFAULT_FAQ, t("""{"faq":[]}""").faq)
        assertEquals(Texts.DEFAULT_FAQ, t("""{"faq":{"q":"x"}}""").faq)
    }

    @Test
    fun `links give http urls only`() {
        val t = t("""{"links":{"telegram":"https://t.me/x","offer":"ftp://x","bad":{}}}""")
        assertEquals("https://t.me/x", t.link("telegram"))
        // ftp, a non-string value, a missing key and the default Texts all give null. They are
        // chained with ?:, so any non-null among them would fail the check.
        assertNull(t.link("offer") ?: t.link("bad") ?: t.link("none") ?: Texts().link("telegram"))
    }
}
