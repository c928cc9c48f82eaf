/*
 * Edits a list of color entries kept in one shared MutableState, which the caller owns. Each add,
 * edit or remove writes a new list into that state rather than changing the old one. Every row
 * gets index-bound callbacks, and any message a row reports goes into the shared status text.
 */
package com.shop.btofbagsystemdemo.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Divider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Card content of the material editor: header with "add" button, then one editor row per color.
@Composable
internal fun ColumnScope.MaterialEditorCardContent(
    colors: MutableState<List<ColorEntry>>,
    session: UserSession,
    status: MutableState<String>,
) {
    Column(
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(vertical = 10.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            Text(
                "颜色与库存",
                style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.Bold),
            )
            // Adds a default ColorEntry at the end by building a new list, so readers of the state
            // are told of the change.
            TextButton(onClick = remember(colors) { { colors.value = colors.value + ColorEntry() } }) { Text("多颜色") }
        }
        colors.value.forEachIndexed { index, entry ->
            val canRemove = colors.value.size > 1
            // Each call reads colors.value at that moment and replaces only the element at index.
            // For example, changing index 1 of [a, b, c] gives [a, changed, c].
            val onChange = remember(colors, index) {
                { changed: ColorEntry -> colors.value = colors.value.mapIndexed { i, e -> if (i == index) changed else e } }
            }
            // Removing index 0 from [a, b, c] leaves [b, c], and the later entries move down one
            // index. The callbacks are remembered per index, so each stays tied to a position
            // rather than to an entry.
            val onRemove = remember(colors, index) {
                { colors.value = colors.value.filterIndexed { i, _ -> i != index } }
            }
            // Forwards a row's message into the shared status state.
            val onStatusChange = remember { { message: String -> status.value = message } }
            ColorEditorRow(session, entry, canRemove, onChange, onRemove, onStatusChange)
            // Dividers go only between rows. With three entries, one follows index 0 and one
            // follows index 1, and none follows the last.
            if (index < colors.value.lastIndex) Divider(color = Color(0xFFEDF0F5))
        }
    }
}
