/*
 * Declares one lazily built DrawableResource per image in the package's drawable folder, each
 * reached as an extension property on Res.drawable, plus a function that copies all of them into a
 * caller's map keyed by bare name. Each property pairs an id of the form "drawable:<name>" with a
 * single ResourceItem whose path is MD plus "drawable/<name>.png". Nothing is built until a
 * property is first read or the collector runs. The collector reads every property, so calling it
 * creates all 58 objects at once. The file-level opt-in lets these declarations use the
 * InternalResourceApi types.
 */
@file:OptIn(InternalResourceApi::class)

package ru.veltero.app.res

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceContentHash
import org.jetbrains.compose.resources.ResourceItem

/**
 * Every path below is built from this prefix. For example, "${MD}drawable/flag_ae.png" becomes
 * "composeResources/ru.veltero.app.res/drawable/flag_ae.png". If the package folder changes, this
 * one value changes and the files must move with it.
 */
private const val MD: String = "composeResources/ru.veltero.app.res/"

@delegate:ResourceContentHash(-814290047)
internal val Res.drawable.flag_ae: DrawableResource by lazy { DrawableResource(
      "drawable:flag_ae",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/flag_ae.png", -1, -1),
    )
) }

/**
 * Three spellings of the name must stay in step: the id after "drawable:", the file name before
 * ".png" in the path, and the map key the collector below uses. For this entry all three are
 * flag_am. Renaming only the property leaves the id and the path on the old name.
 */
@delegate:ResourceContentHash(-1361619747)
internal val Res.drawable.flag_am: DrawableResource by lazy { DrawableResource(
      "drawable:flag_am",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/flag_am.png", -1, -1),
    )
) }

@delegate:ResourceContentHash(1799897449)
internal val Res.drawable.flag_ar: DrawableResource by lazy { DrawableResource(
      "drawable:flag_ar",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/flag_ar.png", -1, -1),
    )
) }

@delegate:ResourceContentHash(2094075914)
internal val Res.drawable.flag_at: DrawableResource by lazy { DrawableResource(
      "drawable:flag_at",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/flag_at.png", -1, -1),
    )
) }

@delegate:ResourceContentHash(1002413110)
internal val Res.drawable.flag_au: DrawableResource by lazy { DrawableResource(
      "drawable:flag_au",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/flag_au.png", -1, -1),
    )
) }

/**
 * Every entry in this file passes the same two trailing -1 arguments to ResourceItem, so entries
 * differ only by name and path. A new drawable can be declared by copying one block and changing
 * the name in its three places.
 */
@delegate:ResourceContentHash(236100203)
internal val Res.drawable.flag_be: DrawableResource by lazy { DrawableResource(
      "drawable:flag_be",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/flag_be.png", -1, -1),
    )
) }

@delegate:ResourceContentHash(-550419879)
internal val Res.drawable.flag_bg: DrawableResource by lazy { DrawableResource(
      "drawable:flag_bg",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/flag_bg.png", -1, -1),
    )
) }

@delegate:ResourceContentHash(-1509518648)
internal val Res.drawable.flag_br: DrawableResource by lazy { DrawableResource(
      "drawable:flag_br",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/flag_br.png", -1, -1),
    )
) }

@delegate:ResourceContentHash(-1567232221)
internal val Res.drawable.flag_by: DrawableResource by lazy { DrawableResource(
      "drawable:flag_by",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/flag_by.png", -1, -1),
    )
) }

@delegate:ResourceContentHash(1036373561)
internal val Res.drawable.flag_ca: DrawableResource by lazy { DrawableResource(
      "drawable:flag_ca",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/flag_ca.png", -1, -1),
    )
) }

@delegate:ResourceContentHash(-73437784)
internal val Res.drawable.flag_ch: DrawableResource by lazy { DrawableResource(
      "drawable:flag_ch",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/flag_ch.png", -1, -1),
    )
) }

@delegate:ResourceContentHash(-16105422)
internal val Res.drawable.flag_cz: DrawableResource by lazy { DrawableResource(
      "drawable:flag_cz",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/flag_cz.png", -1, -1),
    )
) }

/**
 * Each lazy block is independent. Reading flag_de creates only this object, and the others stay
 * unbuilt until they are read themselves or the collector runs.
 */
@delegate:ResourceContentHash(966388654)
internal val Res.drawable.flag_de: DrawableResource by lazy { DrawableResource(
      "drawable:flag_de",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/flag_de.png", -1, -1),
    )
) }

@delegate:ResourceContentHash(-1204981508)
internal val Res.drawable.flag_dk: DrawableResource by lazy { DrawableResource(
      "drawable:flag_dk",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/flag_dk.png", -1, -1),
    )
) }

@delegate:ResourceContentHash(615177784)
internal val Res.drawable.flag_ee: DrawableResource by lazy { DrawableResource(
      "drawable:flag_ee",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/flag_ee.png", -1, -1),
    )
) }

@delegate:ResourceContentHash(1684992311)
internal val Res.drawable.flag_eg: DrawableResource by lazy { DrawableResource(
      "drawable:flag_eg",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/flag_eg.png", -1, -1),
    )
) }

@delegate:ResourceContentHash(-1713898199)
internal val Res.drawable.flag_es: DrawableResource by lazy { DrawableResource(
      "drawable:flag_es",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/flag_es.png", -1, -1),
    )
) }

@delegate:ResourceContentHash(730223473)
internal val Res.drawable.flag_fi: DrawableResource by lazy { DrawableResource(
      "drawable:flag_fi",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/flag_fi.png", -1, -1),
    )
) }

@delegate:ResourceContentHash(-1740286150)
internal val Res.drawable.flag_fr: DrawableResource by lazy { DrawableResource(
      "drawable:flag_fr",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/flag_fr.png", -1, -1),
    )
) }

/**
 * Properties are declared in alphabetical order of name, and the collector lists them in the same
 * order, which makes it easy to check that each declaration has exactly one matching put.
 */
@delegate:ResourceContentHash(885080397)
internal val Res.drawable.flag_gb: DrawableResource by lazy { DrawableResource(
      "drawable:flag_gb",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/flag_gb.png", -1, -1),
    )
) }

@delegate:ResourceContentHash(-2009213622)
internal val Res.drawable.flag_ge: DrawableResource by lazy { DrawableResource(
      "drawable:flag_ge",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/flag_ge.png", -1, -1),
    )
) }

@delegate:ResourceContentHash(-753642959)
internal val Res.drawable.flag_gr: DrawableResource by lazy { DrawableResource(
      "drawable:flag_gr",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/flag_gr.png", -1, -1),
    )
) }

@delegate:ResourceContentHash(-1255518665)
internal val Res.drawable.flag_hk: DrawableResource by lazy { DrawableResource(
      "drawable:flag_hk",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/flag_hk.png", -1, -1),
    )
) }

@delegate:ResourceContentHash(-754486666)
internal val Res.drawable.flag_hu: DrawableResource by lazy { DrawableResource(
      "drawable:flag_hu",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/flag_hu.png", -1, -1),
    )
) }

@delegate:ResourceContentHash(994772690)
internal val Res.drawable.flag_id: DrawableResource by lazy { DrawableResource(
      "drawable:flag_id",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/flag_id.png", -1, -1),
    )
) }

@delegate:ResourceContentHash(1251380904)
internal val Res.drawable.flag_ie: DrawableResource by lazy { DrawableResource(
      "drawable:flag_ie",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/flag_ie.png", -1, -1),
    )
) }

@delegate:ResourceContentHash(-461008143)
internal val Res.drawable.flag_il: DrawableResource by lazy { DrawableResource(
      "drawable:flag_il",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/flag_il.png", -1, -1),
    )
) }

@delegate:ResourceContentHash(-2096896188)
internal val Res.drawable.flag_in: DrawableResource by lazy { DrawableResource(
      "drawable:flag_in",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/flag_in.png", -1, -1),
    )
) }

@delegate:ResourceContentHash(-1024439090)
internal val Res.drawable.flag_is: DrawableResource by lazy { DrawableResource(
      "drawable:flag_is",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/flag_is.png", -1, -1),
    )
) }

@delegate:ResourceContentHash(-1503831020)
internal val Res.drawable.flag_it: DrawableResource by lazy { DrawableResource(
      "drawable:flag_it",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/flag_it.png", -1, -1),
    )
) }

@delegate:ResourceContentHash(1171066338)
internal val Res.drawable.flag_jp: DrawableResource by lazy { DrawableResource(
      "drawable:flag_jp",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/flag_jp.png", -1, -1),
    )
) }

@delegate:ResourceContentHash(1046934532)
internal val Res.drawable.flag_ke: DrawableResource by lazy { DrawableResource(
      "drawable:flag_ke",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/flag_ke.png", -1, -1),
    )
) }

@delegate:ResourceContentHash(1940996390)
internal val Res.drawable.flag_kr: DrawableResource by lazy { DrawableResource(
      "drawable:flag_kr",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/flag_kr.png", -1, -1),
    )
) }

@delegate:ResourceContentHash(-1855011249)
internal val Res.drawable.flag_kz: DrawableResource by lazy { DrawableResource(
      "drawable:flag_kz",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/flag_kz.png", -1, -1),
    )
) }

/**
 * Reading Res.drawable.flag_lt from several places shares this one lazy instance, so those reads
 * see the same object rather than equal copies.
 */
@delegate:ResourceContentHash(620390008)
internal val Res.drawable.flag_lt: DrawableResource by lazy { DrawableResource(
      "drawable:flag_lt",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/flag_lt.png", -1, -1),
    )
) }

@delegate:ResourceContentHash(-304730727)
internal val Res.drawable.flag_lu: DrawableResource by lazy { DrawableResource(
      "drawable:flag_lu",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/flag_lu.png", -1, -1),
    )
) }

@delegate:ResourceContentHash(673742031)
internal val Res.drawable.flag_lv: DrawableResource by lazy { DrawableResource(
      "drawable:flag_lv",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/flag_lv.png", -1, -1),
    )
) }

@delegate:ResourceContentHash(-2119702086)
internal val Res.drawable.flag_md: DrawableResource by lazy { DrawableResource(
      "drawable:flag_md",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/flag_md.png", -1, -1),
    )
) }

@delegate:ResourceContentHash(1947940529)
internal val Res.drawable.flag_mx: DrawableResource by lazy { DrawableResource(
      "drawable:flag_mx",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/flag_mx.png", -1, -1),
    )
) }

@delegate:ResourceContentHash(-1562318666)
internal val Res.drawable.flag_my: DrawableResource by lazy { DrawableResource(
      "drawable:flag_my",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/flag_my.png", -1, -1),
    )
) }

@delegate:ResourceContentHash(-1557986513)
internal val Res.drawable.flag_nl: DrawableResource by lazy { DrawableResource(
      "drawable:flag_nl",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/flag_nl.png", -1, -1),
    )
) }

/**
 * Because the extension property is top-level, its lazy delegate exists once for the whole program
 * rather than once per receiver, and every access through Res.drawable returns the same value.
 */
@delegate:ResourceContentHash(-375059926)
internal val Res.drawable.flag_no: DrawableResource by lazy { DrawableResource(
      "drawable:flag_no",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/flag_no.png", -1, -1),
    )
) }

@delegate:ResourceContentHash(-1683221124)
internal val Res.drawable.flag_ph: DrawableResource by lazy { DrawableResource(
      "drawable:flag_ph",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/flag_ph.png", -1, -1),
    )
) }

@delegate:ResourceContentHash(1084759047)
internal val Res.drawable.flag_pl: DrawableResource by lazy { DrawableResource(
      "drawable:flag_pl",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/flag_pl.png", -1, -1),
    )
) }

@delegate:ResourceContentHash(1105853572)
internal val Res.drawable.flag_pt: DrawableResource by lazy { DrawableResource(
      "drawable:flag_pt",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/flag_pt.png", -1, -1),
    )
) }

@delegate:ResourceContentHash(-2139432963)
internal val Res.drawable.flag_ro: DrawableResource by lazy { DrawableResource(
      "drawable:flag_ro",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/flag_ro.png", -1, -1),
    )
) }

@delegate:ResourceContentHash(1414105025)
internal val Res.drawable.flag_rs: DrawableResource by lazy { DrawableResource(
      "drawable:flag_rs",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/flag_rs.png", -1, -1),
    )
) }

@delegate:ResourceContentHash(21370686)
internal val Res.drawable.flag_se: DrawableResource by lazy { DrawableResource(
      "drawable:flag_se",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/flag_se.png", -1, -1),
    )
) }

/**
 * internal limits this property to the same module, so code in another module cannot name it
 * directly.
 */
@delegate:ResourceContentHash(1315906321)
internal val Res.drawable.flag_sg: DrawableResource by lazy { DrawableResource(
      "drawable:flag_sg",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/flag_sg.png", -1, -1),
    )
) }

@delegate:ResourceContentHash(1087202886)
internal val Res.drawable.flag_th: DrawableResource by lazy { DrawableResource(
      "drawable:flag_th",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/flag_th.png", -1, -1),
    )
) }

@delegate:ResourceContentHash(-1648758718)
internal val Res.drawable.flag_tr: DrawableResource by lazy { DrawableResource(
      "drawable:flag_tr",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/flag_tr.png", -1, -1),
    )
) }

@delegate:ResourceContentHash(1144043090)
internal val Res.drawable.flag_tw: DrawableResource by lazy { DrawableResource(
      "drawable:flag_tw",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/flag_tw.png", -1, -1),
    )
) }

@delegate:ResourceContentHash(2089301262)
internal val Res.drawable.flag_ua: DrawableResource by lazy { DrawableResource(
      "drawable:flag_ua",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/flag_ua.png", -1, -1),
    )
) }

@delegate:ResourceContentHash(337784558)
internal val Res.drawable.flag_us: DrawableResource by lazy { DrawableResource(
      "drawable:flag_us",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/flag_us.png", -1, -1),
    )
) }

@delegate:ResourceContentHash(-1075185117)
internal val Res.drawable.flag_vn: DrawableResource by lazy { DrawableResource(
      "drawable:flag_vn",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/flag_vn.png", -1, -1),
    )
) }

/**
 * This is the last flag entry. The logo and world_dots entries that follow have the same shape but
 * names without the flag_ prefix, so a prefix test on "flag_" separates the 56 flag entries from
 * these two.
 */
@delegate:ResourceContentHash(-1933860962)
internal val Res.drawable.flag_za: DrawableResource by lazy { DrawableResource(
      "drawable:flag_za",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/flag_za.png", -1, -1),
    )
) }

/**
 * logo keeps the same id, path and key pattern as the flags: id "drawable:logo", path MD plus
 * "drawable/logo.png", and key "logo" in the collector.
 */
@delegate:ResourceContentHash(-1105035896)
internal val Res.drawable.logo: DrawableResource by lazy { DrawableResource(
      "drawable:logo",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/logo.png", -1, -1),
    )
) }

/**
 * world_dots keeps its underscore in all three places: the id is "drawable:world_dots", and the
 * file must be named world_dots.png for the path to match.
 */
@delegate:ResourceContentHash(-1798665578)
internal val Res.drawable.world_dots: DrawableResource by lazy { DrawableResource(
      "drawable:world_dots",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/world_dots.png", -1, -1),
    )
) }

/**
 * Fills the caller's map with one entry per drawable in this file, keyed by the name without the
 * "drawable:" prefix, for example "flag_ae" mapped to the object whose id is "drawable:flag_ae".
 * Each put reads a lazy property, so this call creates every DrawableResource not yet created. put
 * replaces any value already under the same key, so after a repeat call, or after another writer
 * used the same key, the last value stays. The 58 keys written here are all distinct, and the map
 * is only added to, never cleared.
 */
@InternalResourceApi
internal fun _collectCommonMainDrawable0Resources(map: MutableMap<String, DrawableResource>) {
  // Each key must equal the text after "drawable:" in the matching property's id. A mismatch would
  // store the resource under a name that differs from its own id.
  map.put("flag_ae", Res.drawable.flag_ae)
  map.put("flag_am", Res.drawable.flag_am)
  map.put("flag_ar", Res.drawable.flag_ar)
  map.put("flag_at", Res.drawable.flag_at)
  map.put("flag_au", Res.drawable.flag_au)
  map.put("flag_be", Res.drawable.flag_be)
  map.put("flag_bg", Res.drawable.flag_bg)
  map.put("flag_br", Res.drawable.flag_br)
  map.put("flag_by", Res.drawable.flag_by)
  map.put("flag_ca", Res.drawable.flag_ca)
  map.put("flag_ch", Res.drawable.flag_ch)
  map.put("flag_cz", Res.drawable.flag_cz)
  map.put("flag_de", Res.drawable.flag_de)
  map.put("flag_dk", Res.drawable.flag_dk)
  map.put("flag_ee", Res.drawable.flag_ee)
  map.put("flag_eg", Res.drawable.flag_eg)
  map.put("flag_es", Res.drawable.flag_es)
  map.put("flag_fi", Res.drawable.flag_fi)
  map.put("flag_fr", Res.drawable.flag_fr)
  // A drawable declared above but left out of this list still works through its property. It never
  // appears in the map, though, so code that looks drawables up by name here would not find it.
  map.put("flag_gb", Res.drawable.flag_gb)
  map.put("flag_ge", Res.drawable.flag_ge)
  map.put("flag_gr", Res.drawable.flag_gr)
  map.put("flag_hk", Res.drawable.flag_hk)
  map.put("flag_hu", Res.drawable.flag_hu)
  map.put("flag_id", Res.drawable.flag_id)
  map.put("flag_ie", Res.drawable.flag_ie)
  map.put("flag_il", Res.drawable.flag_il)
  map.put("flag_in", Res.drawable.flag_in)
  map.put("flag_is", Res.drawable.flag_is)
  map.put("flag_it", Res.drawable.flag_it)
  map.put("flag_jp", Res.drawable.flag_jp)
  map.put("flag_ke", Res.drawable.flag_ke)
  map.put("flag_kr", Res.drawable.flag_kr)
  map.put("flag_kz", Res.drawable.flag_kz)
  map.put("flag_lt", Res.drawable.flag_lt)
  map.put("flag_lu", Res.drawable.flag_lu)
  map.put("flag_lv", Res.drawable.flag_lv)
  map.put("flag_md", Res.drawable.flag_md)
  map.put("flag_mx", Res.drawable.flag_mx)
  map.put("flag_my", Res.drawable.flag_my)
  map.put("flag_nl", Res.drawable.flag_nl)
  map.put("flag_no", Res.drawable.flag_no)
  map.put("flag_ph", Res.drawable.flag_ph)
  map.put("flag_pl", Res.drawable.flag_pl)
  map.put("flag_pt", Res.drawable.flag_pt)
  map.put("flag_ro", Res.drawable.flag_ro)
  map.put("flag_rs", Res.drawable.flag_rs)
  map.put("flag_se", Res.drawable.flag_se)
  map.put("flag_sg", Res.drawable.flag_sg)
  map.put("flag_th", Res.drawable.flag_th)
  map.put("flag_tr", Res.drawable.flag_tr)
  map.put("flag_tw", Res.drawable.flag_tw)
  map.put("flag_ua", Res.drawable.flag_ua)
  map.put("flag_us", Res.drawable.flag_us)
  map.put("flag_vn", Res.drawable.flag_vn)
  // The flag entries end here: 56 puts from flag_ae to flag_za, matching the 56 flag properties
  // declared above.
  map.put("flag_za", Res.drawable.flag_za)
  // Entries that are not flags come after the flags. Because every key is distinct, the order of
  // puts has no effect on which value each key holds.
  map.put("logo", Res.drawable.logo)
  // After this line the function has written 58 entries, one for each property declared in this
  // file.
  map.put("world_dots", Res.drawable.world_dots)
}
