/*
 * Lists third-party components with their licence notes as rows inside one group. group wraps
 * rows, so a caller in a column places the whole block with one call.
 */
package ru.veltero.app.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import ru.veltero.app.ui.Group
import ru.veltero.app.ui.ListRow

internal object LicenseList {

    // Third-party components and their licences
    val rows: @Composable () -> Unit = @Composable {
        // Rows appear in the order of this list; each pair maps a component name to its licence
        // note.
        val pairs: List<Pair<String, String>> = listOf(
            "Phosphor Icons" to "MIT License · phosphoricons.com",
            "circle-flags" to "MIT License · HatScripts",
            "Onest" to "SIL Open Font License 1.1",
            "Exo 2" to "SIL Open Font License 1.1",
            "Michroma" to "SIL Open Font License 1.1",
            "JetBrains Mono" to "SIL Open Font License 1.1",
            "Compose Multiplatform, Kotlin, kotlinx" to "Apache License 2.0 · JetBrains",
            "Карта мира" to "Natural Earth · public domain"
        )
        // Only rows after the first get a separator, so the list starts without one.
        pairs.forEachIndexed { i: Int, pair: Pair<String, String> ->
            val (name, lic) = pair
            // The licence note goes in as the row's description, under the component name.
            ListRow(
                name,
                desc = lic,
                border = i > 0,
            )
        }
    }

    /**
     * Receives ColumnScope only so it can be placed in a column. rows takes no receiver and is
     * handed to Group as its content.
     */
    val group: @Composable ColumnScope.() -> Unit = @Composable {
        // All licence rows share one Group.
        Group(
            content = rows,
        )
    }
}
