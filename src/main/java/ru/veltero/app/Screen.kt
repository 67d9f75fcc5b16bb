/*
 * Declares a fixed set of six screen identifiers, from Chat to Licenses.
 */
package ru.veltero.app

enum class Screen { Chat, Subscription, Transfer, About, Logs, Licenses }
