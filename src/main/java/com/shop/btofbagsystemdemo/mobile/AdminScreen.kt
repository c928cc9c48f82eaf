package com.shop.btofbagsystemdemo.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.isTraversalGroup
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
private fun SectionTitle(title: String) {
    Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 12.dp))
}

/** An item's text with its action buttons beside it, one group for accessibility services. */
@Composable
private fun ItemRow(text: String, vararg actions: Pair<String, () -> Unit>) {
    Row(Modifier.fillMaxWidth().semantics { isTraversalGroup = true }, verticalAlignment = Alignment.CenterVertically) {
        Text(text, Modifier.weight(1f))
        actions.forEach { (label, action) -> TextButton(action) { Text(label) } }
    }
}

/** The admin's tab: users, factories, settings, the audit log and log out. */
@Composable
fun AdminScreen(
    session: UserSession,
    refreshKey: Int,
    onLogout: () -> Unit,
    onRefresh: () -> Unit,
    warningThreshold: String,
    onWarningThresholdChange: (String) -> Unit,
) {
    val scope = rememberCoroutineScope()
    var error by remember { mutableStateOf("") }
    var notice by remember { mutableStateOf("") }
    var users by remember { mutableStateOf(emptyList<UserRow>()) }
    var factories by remember { mutableStateOf(emptyList<FactoryOption>()) }
    var audits by remember { mutableStateOf(emptyList<AdminAuditRow>()) }
    LaunchedEffect(refreshKey) {
        runCatching {
            withContext(Dispatchers.IO) {
                Triple(ApiClient.users(session), ApiClient.factories(session.token, admin = true), ApiClient.adminAuditLogs(session))
            }
        }.onSuccess {
            users = it.first
            factories = it.second
            audits = it.third
        }.onFailure { if (it !is CancellationException) error = it.message ?: "加载失败" }
    }
    // Runs one change on the IO dispatcher, then refreshes and shows the outcome.
    fun act(done: String, call: () -> Unit, after: () -> Unit = {}) {
        error = ""
        notice = ""
        scope.launch {
            runCatching { withContext(Dispatchers.IO) { call() } }
                .onSuccess { notice = done; onRefresh(); after() }
                .onFailure { error = it.message ?: "操作失败" }
        }
    }
    fun refuse(message: String) {
        notice = ""
        error = message
    }

    var editingUser by remember { mutableStateOf<UserRow?>(null) }
    var phone by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var name by remember { mutableStateOf("") }
    var role by remember { mutableStateOf("BUSINESS") }
    var userFactoryId by remember { mutableStateOf<Long?>(null) }
    var enabled by remember { mutableStateOf(true) }
    fun editUser(user: UserRow?) {
        editingUser = user
        phone = user?.phone.orEmpty()
        password = ""
        name = user?.name.orEmpty()
        role = user?.role ?: "BUSINESS"
        userFactoryId = user?.factoryId
        enabled = user?.enabled ?: true
    }
    var editingFactory by remember { mutableStateOf<FactoryOption?>(null) }
    var factoryName by remember { mutableStateOf("") }
    var factoryCode by remember { mutableStateOf("") }
    var contactName by remember { mutableStateOf("") }
    var contactPhone by remember { mutableStateOf("") }
    fun editFactory(factory: FactoryOption?) {
        editingFactory = factory
        factoryName = factory?.name.orEmpty()
        factoryCode = factory?.code.orEmpty()
        contactName = factory?.contactName.orEmpty()
        contactPhone = factory?.contactPhone.orEmpty()
    }
    var registrationCode by remember { mutableStateOf("") }
    var threshold by remember(warningThreshold) { mutableStateOf(warningThreshold) }

    Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text("${session.name} · ${roleLabel(session.role)}", style = MaterialTheme.typography.titleLarge)
        if (error.isNotBlank()) StatusBanner(error, true) else if (notice.isNotBlank()) StatusBanner(notice, false)

        SectionTitle("账号管理")
        users.forEach { user ->
            val factory = factories.find { it.id == user.factoryId }?.name?.let { " · $it" }.orEmpty()
            ItemRow(
                "${user.name} ${user.phone} · ${roleLabel(user.role)}$factory · ${if (user.enabled) "启用" else "停用"}",
                "编辑" to { editUser(user) },
                "停用" to { act("已停用 ${user.name}", { ApiClient.disableUser(session, user.id) }) },
                "删除" to { act("已删除 ${user.name}", { ApiClient.deleteUser(session, user.id) }) },
            )
        }
        Text(if (editingUser == null) "新建账号" else "编辑账号 ${editingUser?.name}", fontWeight = FontWeight.Bold)
        FormTextRow("手机号", phone, "11 位手机号") { phone = it }
        FormTextRow("密码", password, if (editingUser == null) "至少 8 位" else "留空则不修改") { password = it }
        FormTextRow("姓名", name, "") { name = it }
        RolePicker(role, listOf("ADMIN", "BUSINESS", "FACTORY")) { role = it }
        if (role == "FACTORY") FactoryPicker(factories, userFactoryId) { userFactoryId = it }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(enabled, { enabled = it })
            Text("启用")
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button({
                act("已保存账号 ${name.trim()}", {
                    ApiClient.saveUser(session, editingUser, phone, password, name, role, userFactoryId, enabled)
                }) { editUser(null) }
            }) { Text("保存账号") }
            OutlinedButton({ editUser(null) }) { Text("新建") }
        }

        SectionTitle("工厂管理")
        factories.forEach { factory ->
            ItemRow(
                "${factory.name} (${factory.code})" + factory.contactName?.let { " · $it ${factory.contactPhone.orEmpty()}" }.orEmpty(),
                "编辑" to { editFactory(factory) },
                "删除" to { act("已删除 ${factory.name}", { ApiClient.deleteFactory(session, factory.id) }) },
            )
        }
        FormTextRow("工厂名称", factoryName, "") { factoryName = it }
        FormTextRow("工厂编码", factoryCode, "") { factoryCode = it }
        FormTextRow("联系人", contactName, "可选") { contactName = it }
        FormTextRow("联系电话", contactPhone, "可选") { contactPhone = it }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button({
                act("已保存工厂 ${factoryName.trim()}", {
                    ApiClient.saveFactory(session, editingFactory, factoryName, factoryCode, contactName, contactPhone)
                }) { editFactory(null) }
            }) { Text("保存工厂") }
            OutlinedButton({ editFactory(null) }) { Text("新建") }
        }

        SectionTitle("系统设置")
        FormTextRow("新注册码", registrationCode, "") { registrationCode = it }
        Button({
            if (registrationCode.isBlank()) refuse("请输入新注册码")
            else act("注册码已更新", { ApiClient.rotateRegistrationCode(session, registrationCode.trim()) }) { registrationCode = "" }
        }) { Text("更新注册码") }
        FormTextRow("库存预警值", threshold, "") { threshold = it }
        Button({
            val value = threshold.trim()
            if (value.toBigDecimalOrNull() == null) refuse("预警值必须是数字")
            else act("预警值已保存", { ApiClient.saveInventoryWarningThreshold(session, value) }) { onWarningThresholdChange(value) }
        }) { Text("保存预警值") }

        SectionTitle("操作日志")
        audits.forEach { audit ->
            Text(
                "${audit.actorName} · ${audit.action} · ${audit.targetType}" + audit.detail?.let { " · $it" }.orEmpty() + "  ${formatTime(audit.createdAt)}",
                style = MaterialTheme.typography.bodySmall,
            )
        }
        OutlinedButton(onLogout, Modifier.fillMaxWidth().padding(top = 12.dp)) { Text("退出登录") }
    }
}

/** The profile tab of BUSINESS and FACTORY users. */
@Composable
fun ProfileScreen(session: UserSession, onLogout: () -> Unit) {
    var factories by remember { mutableStateOf(emptyList<FactoryOption>()) }
    LaunchedEffect(Unit) {
        factories = runCatching { withContext(Dispatchers.IO) { ApiClient.factories() } }.getOrDefault(emptyList())
    }
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(session.name, style = MaterialTheme.typography.titleLarge)
        Text("手机号 ${session.phone}")
        Text("角色 ${roleLabel(session.role)}")
        session.factoryId?.let { id -> Text("工厂 ${factories.find { it.id == id }?.name ?: id}") }
        OutlinedButton(onLogout, Modifier.fillMaxWidth()) { Text("退出登录") }
    }
}
