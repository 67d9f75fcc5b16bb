/*
 * Declares eight fonts as lazy extension properties on Res.font, each a FontResource with a single
 * .ttf item under the package resource directory. _collectCommonMainFont0Resources puts all eight
 * into a map keyed by name, and allFontResources is built from that map. Reading a property
 * creates its FontResource on first use and returns the same instance afterwards.
 */
@file:OptIn(InternalResourceApi::class)

package ru.veltero.app.res

import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceContentHash
import org.jetbrains.compose.resources.ResourceItem

/**
 * Path prefix shared by every item; it equals the prefix that Res.readBytes and Res.getUri add, so
 * font paths and those calls point into the same directory.
 */
private const val MD: String = "composeResources/ru.veltero.app.res/"

@delegate:ResourceContentHash(hash = -357491855)
internal val Res.font.exo2_bold: FontResource by lazy {
    // The empty qualifier set means this one file serves every variant, with no locale- or
    // theme-specific alternative to choose between.
    FontResource(
    id = "font:exo2_bold",
    items = setOf(
        ResourceItem(setOf(), "${MD}font/exo2_bold.ttf", -1, -1),
    )
  )
}

@delegate:ResourceContentHash(hash = 1626074940)
internal val Res.font.exo2_semibold: FontResource by lazy {
    FontResource(
    id = "font:exo2_semibold",
    items = setOf(
        ResourceItem(setOf(), "${MD}font/exo2_semibold.ttf", -1, -1),
    )
  )
}

@delegate:ResourceContentHash(hash = 1029215226)
internal val Res.font.jetbrainsmono_regular: FontResource by lazy {
    FontResource(
    id = "font:jetbrainsmono_regular",
    items = setOf(
        ResourceItem(setOf(), "${MD}font/jetbrainsmono_regular.ttf", -1, -1),
    )
  )
}

@delegate:ResourceContentHash(hash = -735599118)
internal val Res.font.michroma_regular: FontResource by lazy {
    FontResource(
    id = "font:michroma_regular",
    items = setOf(
        ResourceItem(setOf(), "${MD}font/michroma_regular.ttf", -1, -1),
    )
  )
}

@delegate:ResourceContentHash(hash = -502288390)
internal val Res.font.onest_bold: FontResource by lazy {
    FontResource(
    id = "font:onest_bold",
    items = setOf(
        ResourceItem(setOf(), "${MD}font/onest_bold.ttf", -1, -1),
    )
  )
}

@delegate:ResourceContentHash(hash = -446688545)
internal val Res.font.onest_medium: FontResource by lazy {
    FontResource(
    id = "font:onest_medium",
    items = setOf(
        ResourceItem(setOf(), "${MD}font/onest_medium.ttf", -1, -1),
    )
  )
}

@delegate:ResourceContentHash(hash = -1308884426)
internal val Res.font.onest_regular: FontResource by lazy {
    FontResource(
    id = "font:onest_regular",
    items = setOf(
        ResourceItem(setOf(), "${MD}font/onest_regular.ttf", -1, -1),
    )
  )
}

@delegate:ResourceContentHash(hash = -271416411)
internal val Res.font.onest_semibold: FontResource by lazy {
    FontResource(
    id = "font:onest_semibold",
    items = setOf(
        ResourceItem(setOf(), "${MD}font/onest_semibold.ttf", -1, -1),
    )
  )
}

/**
 * Adds every font to the given map under its name, replacing any entry that already has that key.
 * Each Res.font access in this function also triggers that property's lazy creation, so calling it
 * builds all eight FontResource objects.
 */
@InternalResourceApi
internal fun _collectCommonMainFont0Resources(map: MutableMap<String, FontResource>) {
  map.put("exo2_bold", Res.font.exo2_bold)
  map.put("exo2_semibold", Res.font.exo2_semibold)
  map.put("jetbrainsmono_regular", Res.font.jetbrainsmono_regular)
  map.put("michroma_regular", Res.font.michroma_regular)
  map.put("onest_bold", Res.font.onest_bold)
  map.put("onest_medium", Res.font.onest_medium)
  map.put("onest_regular", Res.font.onest_regular)
  map.put("onest_semibold", Res.font.onest_semibold)
}
