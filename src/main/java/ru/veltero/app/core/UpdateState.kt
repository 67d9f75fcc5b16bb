/*
 * Holds one snapshot of update status read from a JSON object: parse copies each field by key, and
 * percent derives download progress from done and size.
 */
package ru.veltero.app.core

import kotlinx.serialization.json.JsonObject

data class UpdateState(
    val available: Boolean = false,
    val latest: String = "",
    val mandatory: Boolean = false,
    val notes: String = "",
    val url: String = "",
    val auto: Boolean = false,
    val size: Long = 0,
    val state: String = "",
    val done: Long = 0,
    val errorCode: String = "",
    val error: String = "",
    val file: String = "",
) {
    /**
     * Whole-number progress, clamped to 0..100: done 250 of size 1000 gives 25, and a size of 0
     * gives 0 instead of dividing by zero.
     */
    val percent: Int
        get() = if (size > 0) ((done * 100) / size).toInt().coerceIn(0, 100) else 0

    companion object {
        /**
         * Reads each field through bool, str or long by key; errorCode comes from the JSON key
         * error_code.
         */
        fun parse(o: JsonObject) = UpdateState(
            available = bool(o, "available"),
            latest = str(o, "latest"),
            mandatory = bool(o, "mandatory"),
            notes = str(o, "notes"),
            url = str(o, "url"),
            auto = bool(o, "auto"),
            size = long(o, "size"),
            state = str(o, "state"),
            done = long(o, "done"),
            errorCode = str(o, "error_code"),
            error = str(o, "error"),
            file = str(o, "file"),
        )
    }
}
