/*
 * Shows a two-step selection: one picker offers existing style numbers and another lists the given
 * variants by color. Both picks are written into MutableState objects passed in by the caller.
 */
package com.shop.btofbagsystemdemo.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal class StockOperationCardContent(
    private val styles: List<String>,
    private val variants: List<MaterialRow>,
    private val styleNumber: MutableState<String?>,
    private val materialId: MutableState<Long?>
) {
    @Composable
    fun ColumnScope.Render() = Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(13.dp)) {
        Text("选择款式与颜色", color = UiTokens.ink, style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold))
        Text("只能选择系统中已经存在的款式", color = UiTokens.muted, style = MaterialTheme.typography.bodySmall)
        // Choosing a style also clears materialId, so a color chosen under an earlier style is
        // dropped.
        StringPicker("款式编号", "请选择已有款式", styles.map { it to it }, styleNumber.value) { styleNumber.value = it; materialId.value = null }
        // Variant ids become string keys (id 42 becomes "42") and are parsed back with toLong; the
        // placeholder text depends on whether a style is set.
        StringPicker("颜色", if (styleNumber.value == null) "请先选择款式" else "请选择颜色", variants.map { it.id.toString() to it.color }, materialId.value?.toString()) {
            materialId.value = it.toLong()
        }
    }
}
