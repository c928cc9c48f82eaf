/*
 * Shows one message as a column with a sender label, the message text and its time, plus a button
 * to mark it read when it is still unread. The constructor supplies the message, a coroutine
 * scope, the session, a refresh callback and a status state shared with the caller. The button
 * launches a coroutine that calls ApiClient on the IO dispatcher, then calls onRefresh on success
 * or writes the error text into status on failure.
 */
package com.shop.btofbagsystemdemo.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class MessageRowColumnContent(
    private val message: MessageRow,
    private val scope: CoroutineScope,
    private val session: UserSession,
    private val onRefresh: () -> Unit,
    private val status: MutableState<String>
) {
    @Composable
    fun ColumnScope.MessageRowContent() {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = roleLabel(message.senderRole) + message.senderFactoryId?.let { " · 工厂 $it" }.orEmpty(),
                style = MaterialTheme.typography.labelLarge,
                color = UiTokens.blue,
                fontWeight = FontWeight.SemiBold
            )
            Text(message.content, modifier = Modifier.padding(vertical = 5.dp))
            Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
                Text(formatTime(message.createdAt), color = MaterialTheme.colorScheme.onSurfaceVariant)
                // message is a val and nothing here changes its read flag, so the button stays
                // until the caller supplies a new row.
                if (!message.read) {
                    TextButton(
                        onClick = {
                            scope.launch {
                                // runCatching turns any thrown error into the failure branch; an
                                // exception with no message shows "操作失败".
                                runCatching { withContext(Dispatchers.IO) { ApiClient.markMessageRead(session, message.id) } }
                                    .onSuccess { onRefresh() }
                                    .onFailure { status.value = it.message ?: "操作失败" }
                            }
                        },
                        content = { Text("标记已读") }
                    )
                }
            }
        }
    }
}
