/*
 * Res is the root for resource access: readBytes and getUri prefix a relative path with the
 * package resource directory. Its empty nested objects serve as receivers for the resource
 * extension properties.
 */
package ru.veltero.app.res

import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.getResourceUri
import org.jetbrains.compose.resources.readResourceBytes

@OptIn(InternalResourceApi::class)
internal object Res {
  internal suspend fun readBytes(path: String): ByteArray = readResourceBytes("composeResources/ru.veltero.app.res/$path")

  internal fun getUri(path: String): String = getResourceUri("composeResources/ru.veltero.app.res/$path")

  internal object drawable

  internal object string

  internal object array

  internal object plurals

  internal object font
}
