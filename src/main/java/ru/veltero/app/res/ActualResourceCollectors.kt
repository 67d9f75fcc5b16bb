/*
 * Builds one name-keyed map per resource kind on Res, each created only on first access. The
 * drawable and font maps are filled by their collector functions, while the string, string-array
 * and plural maps get no entries.
 */
@file:OptIn(InternalResourceApi::class)

package ru.veltero.app.res

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.PluralStringResource
import org.jetbrains.compose.resources.StringArrayResource
import org.jetbrains.compose.resources.StringResource

/**
 * Filled once by the drawable collector on first read; later reads return the same map.
 */
internal val Res.allDrawableResources: Map<String, DrawableResource> by lazy {
  mutableMapOf<String, DrawableResource>().also {
    _collectCommonMainDrawable0Resources(it)
  }
}

/**
 * No collector is called, so this map and the next two stay empty.
 */
internal val Res.allStringResources: Map<String, StringResource> by lazy {
  mutableMapOf<String, StringResource>()
}

internal val Res.allStringArrayResources: Map<String, StringArrayResource> by lazy {
  mutableMapOf<String, StringArrayResource>()
}

internal val Res.allPluralStringResources: Map<String, PluralStringResource> by lazy {
  mutableMapOf<String, PluralStringResource>()
}

/**
 * Keys come from _collectCommonMainFont0Resources, which uses each font's file name without the
 * .ttf extension.
 */
internal val Res.allFontResources: Map<String, FontResource> by lazy {
  mutableMapOf<String, FontResource>().also {
    _collectCommonMainFont0Resources(it)
  }
}
