/*
 * Starts the given model by delegating straight to its start method.
 */
package ru.veltero.app

fun startModel(model: AppModel) = model.start()
