package com.shop.btofbagsystemdemo.mobile

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private fun statusLabel(status: String) = if (status == "IN_PRODUCTION") "生产中" else "现货"

private fun formatQuantity(value: Double) = if (value % 1 == 0.0) value.toLong().toString() else value.toString()

/**
 * The four inventory tabs: HOME (counts, low colours, recent movements), STYLES (search, list,
 * delete, edit in place), ADD (the style editor) and STOCK (in and out of one colour).
 */
@Composable
fun InventoryScreen(
    session: UserSession,
    refreshKey: Int,
    onRefresh: () -> Unit,
    mode: String,
    onImmersiveChange: (Boolean) -> Unit,
    onTabChange: (Int) -> Unit,
    styleCategory: String,
    onStyleCategoryChange: (String) -> Unit,
    warningThreshold: String,
) {
    val scope = rememberCoroutineScope()
    val error = remember { mutableStateOf("") }
    var notice by remember { mutableStateOf("") }
    var filters by remember { mutableStateOf(MaterialFilters()) }
    var rows by remember { mutableStateOf(emptyList<MaterialRow>()) }
    var factories by remember { mutableStateOf(emptyList<FactoryOption>()) }
    var editing by remember { mutableStateOf<MaterialStyle?>(null) }
    LaunchedEffect(refreshKey, filters) {
        runCatching { withContext(Dispatchers.IO) { loadMaterials(session, filters) } }
            .onSuccess { rows = it }.onFailure { if (it !is CancellationException) error.value = it.message ?: "加载失败" }
    }
    LaunchedEffect(Unit) {
        factories = runCatching { withContext(Dispatchers.IO) { ApiClient.factories(session.token) } }.getOrDefault(emptyList())
    }
    val styles = rows.groupBy { "${it.factoryId}|${it.styleNumber}" }.map { (key, variants) ->
        val first = variants.first()
        MaterialStyle(key, first.factoryId, first.factoryName, first.styleNumber, first.representativeImageUrl, variants)
    }
    val threshold = warningThreshold.toDoubleOrNull() ?: 10.0
    fun isLow(row: MaterialRow) = (row.quantity.toDoubleOrNull() ?: 0.0) < threshold
    // Runs one change on the IO dispatcher, then refreshes and shows the outcome.
    fun act(done: String, call: () -> Unit, after: () -> Unit = {}) {
        error.value = ""
        notice = ""
        scope.launch {
            runCatching { withContext(Dispatchers.IO) { call() } }
                .onSuccess { notice = done; onRefresh(); after() }
                .onFailure { error.value = it.message ?: "操作失败" }
        }
    }

    Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        if (error.value.isNotBlank()) StatusBanner(error.value, true) else if (notice.isNotBlank()) StatusBanner(notice, false)
        val edited = editing
        when {
            mode == "HOME" -> {
                var movements by remember { mutableStateOf(emptyList<InventoryTransactionRow>()) }
                LaunchedEffect(refreshKey) {
                    runCatching { withContext(Dispatchers.IO) { loadInventoryTransactions(session, null) } }.onSuccess { movements = it }
                }
                Text("款式 ${styles.size} 个", style = MaterialTheme.typography.titleLarge)
                Text("库存合计 ${formatQuantity(styles.sumOf { it.total })} 件", style = MaterialTheme.typography.titleLarge)
                Text("低于预警值 $warningThreshold 的颜色", fontWeight = FontWeight.Bold)
                rows.filter(::isLow).forEach { row ->
                    Text(
                        "${row.styleNumber} · ${row.color} · ${row.quantity} ${row.unit}",
                        Modifier.fillMaxWidth().clickable { onStyleCategoryChange("WARNING"); onTabChange(1) },
                        UiTokens.amber,
                    )
                }
                Text("最近出入库", fontWeight = FontWeight.Bold)
                movements.take(10).forEach { MovementLine(it) }
            }
            edited != null || mode == "ADD" -> StyleEditor(session, factories, edited, error, ::act) {
                editing = null
                onImmersiveChange(false)
            }
            mode == "STYLES" -> {
                FormTextRow("关键词", filters.keyword, "款式、颜色或工厂") { filters = filters.copy(keyword = it) }
                FormTextRow("款式编号", filters.styleNumber, "") { filters = filters.copy(styleNumber = it) }
                FormTextRow("颜色", filters.color, "") { filters = filters.copy(color = it) }
                FormTextRow("最少数量", filters.minQuantity, "") { filters = filters.copy(minQuantity = it) }
                FormTextRow("最多数量", filters.maxQuantity, "") { filters = filters.copy(maxQuantity = it) }
                if (session.role != "FACTORY") {
                    val options = listOf("" to "全部工厂") + factories.map { it.id.toString() to it.name }
                    StringPicker("工厂", "", options, filters.factoryId?.toString().orEmpty()) { filters = filters.copy(factoryId = it.toLongOrNull()) }
                }
                StringPicker("分类", "", listOf("ALL" to "全部", "WARNING" to "库存预警"), styleCategory, onStyleCategoryChange)
                styles.filter { styleCategory != "WARNING" || it.variants.any(::isLow) }.forEach { style ->
                    StyleCard(style, onEdit = { editing = style; onImmersiveChange(true) }) {
                        act("已删除 ${style.styleNumber}", { ApiClient.deleteStyle(session, style) })
                    }
                }
            }
            else -> StockPanel(session, rows, refreshKey, error, ::act)
        }
    }
}

@Composable
private fun MovementLine(row: InventoryTransactionRow) {
    Text(
        "${row.styleNumber} ${row.color} · ${if (row.type == "IN") "入库" else "出库"} ${row.quantity} · 结存 ${row.balanceAfter} · " +
            "${row.operatorName.orEmpty()} ${formatTime(row.createdAt)}" + row.remark?.let { " · $it" }.orEmpty(),
        style = MaterialTheme.typography.bodySmall,
    )
}

@Composable
private fun StyleCard(style: MaterialStyle, onEdit: () -> Unit, onDelete: () -> Unit) {
    Card(Modifier.fillMaxWidth()) {
        Row(Modifier.padding(12.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            style.imageUrl?.let { RemoteImage(it, 72.dp) }
            Column(Modifier.weight(1f)) {
                Text(style.styleNumber, fontWeight = FontWeight.Bold)
                Text("${style.factoryName} · 合计 ${formatQuantity(style.total)} 件", color = UiTokens.muted)
                style.variants.forEach { Text("${it.color}  ${it.quantity} ${it.unit} · ${statusLabel(it.productionStatus)}") }
                Row {
                    TextButton(onEdit) { Text("编辑") }
                    TextButton(onDelete) { Text("删除") }
                }
            }
        }
    }
}

/** Adds a style (existing == null) or edits one; onClose leaves the editor after a save or back. */
@Composable
private fun StyleEditor(
    session: UserSession,
    factories: List<FactoryOption>,
    existing: MaterialStyle?,
    error: MutableState<String>,
    act: (String, () -> Unit, () -> Unit) -> Unit,
    onClose: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val factoryId = remember { mutableStateOf(existing?.factoryId ?: session.factoryId) }
    val styleNumber = remember { mutableStateOf(existing?.styleNumber.orEmpty()) }
    var imageUrl by remember { mutableStateOf(existing?.imageUrl) }
    val colors = remember {
        mutableStateOf(existing?.variants?.map { ColorEntry(it.id, it.color, it.quantity, it.imageUrl, it.productionStatus) } ?: listOf(ColorEntry()))
    }
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch {
            runCatching { withContext(Dispatchers.IO) { uploadRepresentativeImage(context, session, uri) } }
                .onSuccess { imageUrl = it }.onFailure { error.value = it.message ?: "上传失败" }
        }
    }
    Card(Modifier.fillMaxWidth()) {
        Column {
            Row(Modifier.fillMaxWidth().padding(16.dp), Arrangement.SpaceBetween, Alignment.CenterVertically) {
                Text(if (existing == null) "新增款式" else "编辑款式", style = MaterialTheme.typography.titleMedium)
                if (existing != null) TextButton(onClose) { Text("返回") }
            }
            with(MaterialEditorPageContent(session, factories, factoryId, styleNumber)) { invoke() }
            Row(Modifier.padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                imageUrl?.let { RemoteImage(it, 72.dp) }
                TextButton({ picker.launch("image/*") }) { Text("上传款式图") }
            }
            MaterialEditorCardContent(colors, session, error)
            Button(
                onClick = {
                    error.value = when {
                        styleNumber.value.isBlank() -> "请填写款式编号"
                        colors.value.any { it.color.isBlank() } -> "请填写颜色"
                        colors.value.any { it.quantity.toBigDecimalOrNull() == null } -> "数量必须是数字"
                        else -> ""
                    }
                    if (error.value.isEmpty()) {
                        act("已保存 ${styleNumber.value.trim()}", {
                            ApiClient.saveStyle(session, existing, factoryId.value, styleNumber.value, colors.value, imageUrl)
                        }, if (existing != null) onClose else ({}))
                    }
                },
                modifier = Modifier.fillMaxWidth().padding(16.dp),
            ) { Text("保存款式") }
        }
    }
}

@Composable
fun ColorEditorRow(
    session: UserSession,
    entry: ColorEntry,
    canRemove: Boolean,
    onChange: (ColorEntry) -> Unit,
    onRemove: () -> Unit,
    onStatusChange: (String) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch {
            runCatching { withContext(Dispatchers.IO) { uploadRepresentativeImage(context, session, uri) } }
                .onSuccess { onChange(entry.copy(imageUrl = it)) }.onFailure { onStatusChange(it.message ?: "上传失败") }
        }
    }
    Column(Modifier.padding(vertical = 6.dp)) {
        FormTextRow("颜色", entry.color, "如 黑色") { onChange(entry.copy(color = it)) }
        FormTextRow("数量", entry.quantity, "件数") { onChange(entry.copy(quantity = it)) }
        StringPicker("生产状态", "", listOf("AVAILABLE" to "现货", "IN_PRODUCTION" to "生产中"), entry.productionStatus) {
            onChange(entry.copy(productionStatus = it))
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            entry.imageUrl?.let { RemoteImage(it, 48.dp) }
            TextButton({ picker.launch("image/*") }) { Text("上传颜色图") }
            if (canRemove) TextButton(onRemove) { Text("移除颜色") }
        }
    }
}

@Composable
private fun StockPanel(
    session: UserSession,
    rows: List<MaterialRow>,
    refreshKey: Int,
    error: MutableState<String>,
    act: (String, () -> Unit, () -> Unit) -> Unit,
) {
    val styleNumber = remember { mutableStateOf<String?>(null) }
    val materialId = remember { mutableStateOf<Long?>(null) }
    var type by remember { mutableStateOf("IN") }
    var quantity by remember { mutableStateOf("") }
    var remark by remember { mutableStateOf("") }
    var movements by remember { mutableStateOf(emptyList<InventoryTransactionRow>()) }
    LaunchedEffect(materialId.value, refreshKey) {
        val id = materialId.value
        movements = if (id == null) emptyList() else runCatching { withContext(Dispatchers.IO) { loadInventoryTransactions(session, id) } }.getOrDefault(emptyList())
    }
    Card(Modifier.fillMaxWidth()) {
        with(StockOperationCardContent(rows.map { it.styleNumber }.distinct(), rows.filter { it.styleNumber == styleNumber.value }, styleNumber, materialId)) {
            Render()
        }
        Column(Modifier.padding(horizontal = 18.dp)) {
            rows.find { it.id == materialId.value }?.let { Text("当前库存 ${it.quantity} ${it.unit}", fontWeight = FontWeight.Bold) }
            StringPicker("类型", "", listOf("IN" to "入库", "OUT" to "出库"), type) { type = it }
            FormTextRow("数量", quantity, "件数") { quantity = it }
            FormTextRow("备注", remark, "可选") { remark = it }
            Button(
                onClick = {
                    val id = materialId.value
                    error.value = when {
                        id == null -> "请选择款式与颜色"
                        quantity.toBigDecimalOrNull() == null -> "数量必须是数字"
                        else -> ""
                    }
                    if (id != null && error.value.isEmpty()) {
                        act(if (type == "IN") "入库成功" else "出库成功", { ApiClient.changeStock(session, id, type, quantity, remark) }) { quantity = "" }
                    }
                },
                modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp),
            ) { Text("提交") }
        }
    }
    movements.forEach { MovementLine(it) }
}
