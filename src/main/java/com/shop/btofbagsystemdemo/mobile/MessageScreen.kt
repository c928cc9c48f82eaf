/*
 * Lets a user send a message to a role, optionally narrowed to one factory or one user, and lists
 * the messages that user has received. Three effects load data independently: the inbox reloads
 * whenever refreshKey changes, the factory list loads once, and the recipient list reloads
 * whenever the chosen role changes. A successful send clears the text, shows a notice and calls
 * onRefresh. Each received message is drawn by MessageRowColumnContent, which gets the same scope,
 * session, onRefresh and status holder, so its actions report errors into this screen's banner.
 */
package com.shop.btofbagsystemdemo.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The received messages, each markable read, above a form that sends one to a role. */
@Composable
fun MessageScreen(session: UserSession, refreshKey: Int, onRefresh: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Kept as a MutableState object rather than a delegated var so that it can be handed to
    // MessageRowColumnContent, which writes into the same banner.
    val status = remember { mutableStateOf("") }
    var notice by remember { mutableStateOf("") }
    var messages by remember { mutableStateOf(emptyList<MessageRow>()) }
    var factories by remember { mutableStateOf(emptyList<FactoryOption>()) }
    var recipients by remember { mutableStateOf(emptyList<UserRow>()) }
    var role by remember { mutableStateOf("FACTORY") }
    var factoryId by remember { mutableStateOf<Long?>(null) }
    var userId by remember { mutableStateOf<Long?>(null) }
    var content by remember { mutableStateOf("") }
    LaunchedEffect(refreshKey) {
        // Cancellation is not reported, because a refreshKey change or leaving the screen cancels
        // the running load; any other failure shows its message, or 加载失败 when it has none.
        runCatching { withContext(Dispatchers.IO) { ApiClient.messages(session) } }
            .onSuccess { messages = it }.onFailure { if (it !is CancellationException) status.value = it.message ?: "加载失败" }
    }
    LaunchedEffect(Unit) {
        factories = runCatching { withContext(Dispatchers.IO) { ApiClient.factories(session.token) } }.getOrDefault(emptyList())
    }
    LaunchedEffect(role) {
        // Cleared before loading, because a user picked under the previous role is not in the new
        // list.
        userId = null
        recipients = runCatching { withContext(Dispatchers.IO) { ApiClient.messageRecipients(session, role) } }.getOrDefault(emptyList())
    }

    Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("发送消息", style = MaterialTheme.typography.titleMedium)
        // Changing the role also drops the factory choice; the factory picker appears only for
        // FACTORY.
        RolePicker(role, listOf("ADMIN", "BUSINESS", "FACTORY")) { role = it; factoryId = null }
        if (role == "FACTORY") FactoryPicker(factories, factoryId) { factoryId = it; userId = null }
        // With no factory chosen, every recipient of the role is offered; otherwise only those
        // whose factoryId matches.
        val users = recipients.filter { factoryId == null || it.factoryId == factoryId }
        // The "" entry stands for everyone: it maps back to null through toLongOrNull, so a null
        // userId sends to every recipient matching the role and factory.
        StringPicker("接收人", "", listOf("" to "全部") + users.map { it.id.toString() to it.name }, userId?.toString().orEmpty()) { userId = it.toLongOrNull() }
        FormTextRow("内容", content, "请输入消息内容") { content = it }
        // Both banners are reset on each press, and blank content is rejected here without a
        // server call.
        Button(
            onClick = {
                notice = ""
                status.value = if (content.isBlank()) "请先填写消息内容" else ""
                if (content.isNotBlank()) scope.launch {
                    runCatching { withContext(Dispatchers.IO) { ApiClient.sendMessage(session, role, factoryId, userId, content) } }
                        .onSuccess { notice = "发送成功"; content = ""; onRefresh() }
                        .onFailure { status.value = it.message ?: "发送失败" }
                }
            },
            modifier = Modifier.fillMaxWidth(),
        ) { Text("发送") }
        // An error takes precedence over the success notice, so at most one banner is shown.
        if (status.value.isNotBlank()) StatusBanner(status.value, true) else if (notice.isNotBlank()) StatusBanner(notice, false)
        Text("收到的消息", style = MaterialTheme.typography.titleMedium)
        if (messages.isEmpty()) Text("暂无消息", color = UiTokens.muted)
        messages.forEach { message ->
            Card(Modifier.fillMaxWidth()) {
                with(MessageRowColumnContent(message, scope, session, onRefresh, status)) { MessageRowContent() }
            }
        }
    }
}
