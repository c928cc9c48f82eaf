/*
 * Renders the editable fields of a material editor page, writing each edit straight into
 * caller-owned MutableState holders so the caller can read the chosen factory id and style number.
 */
package com.shop.btofbagsystemdemo.mobile

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Divider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal class MaterialEditorPageContent(
    private val session: UserSession,
    private val factories: List<FactoryOption>,
    private val factoryId: MutableState<Long?>,
    private val styleNumber: MutableState<String>,
) {
    /**
     * Declared as a ColumnScope operator extension, so inside a Column the instance is invoked
     * like a composable call.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        Column(Modifier.padding(horizontal = 16.dp)) {
            // Only admins may choose the factory
            if (session.role == "ADMIN") {
                // For non-admins the picker is skipped, so factoryId keeps whatever the caller
                // set, possibly null.
                FactoryPicker(factories, factoryId.value) { factoryId.value = it }
                Divider(color = Color(0xFFEDF0F5))
            }
            // Each keystroke replaces styleNumber.value, which recomposes this row with the new
            // text.
            FormTextRow("款式编号", styleNumber.value, "请输入款式编号") { styleNumber.value = it }
        }
    }
}
