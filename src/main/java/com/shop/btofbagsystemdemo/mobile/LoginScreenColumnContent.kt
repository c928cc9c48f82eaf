/*
 * Renders the phone login and registration form and sends it to ApiClient. Every value lives in a
 * MutableState owned by the caller, so this composable only reads and writes those holders.
 * registerMode picks the selected tab, whether the extra registration fields appear, and which
 * ApiClient call submit makes. submit clears the error, validates the inputs, sets loading, then
 * launches a coroutine in the caller's scope whose result goes either to onLoggedIn or into error.
 * The submit button stays disabled while loading is true.
 */
package com.shop.btofbagsystemdemo.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * An extension on ColumnScope, so the caller places it inside its own Column; all state is passed
 * in and none is remembered here.
 */
@Composable
internal fun ColumnScope.LoginScreenColumnContent(
    scope: CoroutineScope,
    onLoggedIn: (UserSession) -> Unit,
    registerMode: MutableState<Boolean>,
    error: MutableState<String>,
    announcements: MutableState<List<Announcement>>,
    phone: MutableState<String>,
    password: MutableState<String>,
    code: MutableState<String>,
    name: MutableState<String>,
    role: MutableState<String>,
    factoryId: MutableState<Long?>,
    factories: MutableState<List<FactoryOption>>,
    loading: MutableState<Boolean>,
) {
    // Validates the form before starting the login / registration request
    fun submit() {
        // Cleared first so an old message disappears once a new attempt passes validation.
        error.value = ""
        // The phone filter caps input at 11 digits, so length 11 means exactly 11 digits; for
        // example, a 10-digit phone or a 7-character password stops here.
        if (phone.value.length != 11 || password.value.length < 8) {
            error.value = "请输入有效手机号和至少 8 位密码"
            return
        }
        // A null factoryId fails only for the FACTORY role; a BUSINESS registration may go ahead
        // without a factory.
        if (registerMode.value && (name.value.isBlank() || code.value.isBlank() || (role.value == "FACTORY" && factoryId.value == null))) {
            error.value = "请完整填写注册信息"
            return
        }
        // Set before launching, so the button's enabled check turns false on the next
        // recomposition and blocks a second submit.
        loading.value = true
        // The request runs on the IO dispatcher; loading is reset inside the coroutine in both
        // outcomes, so the button is enabled again once it finishes.
        scope.launch {
            // Any exception thrown by the API call becomes a failure, and its message is shown, or
            // the default text when the message is null.
            runCatching {
                withContext(Dispatchers.IO) {
                    // The state values are read when the IO block runs, not when the button was
                    // clicked.
                    if (registerMode.value) {
                        ApiClient.register(phone.value, password.value, code.value, name.value, role.value, factoryId.value)
                    } else {
                        ApiClient.login(phone.value, password.value)
                    }
                }
            }.onSuccess(onLoggedIn).onFailure { error.value = it.message ?: "登录失败" }
            loading.value = false
        }
    }

    Column(
        modifier = Modifier.padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(13.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // Index 1 marks the registration tab and index 0 the login tab.
        TabRow(selectedTabIndex = if (registerMode.value) 1 else 0) {
            LoginScreenTabContent(registerMode, error)
        }
        Text("使用手机号登录，系统会按账号角色匹配库存权限。", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        // Only the first announcement is shown, and no card appears when the list is empty.
        announcements.value.firstOrNull()?.let { AnnouncementCard(it) }
        OutlinedTextField(
            value = phone.value,
            // Keep digits only, at most 11 of them
            onValueChange = { phone.value = it.filter { char -> char.isDigit() }.take(11) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("手机号") },
            singleLine = true
        )
        OutlinedTextField(
            value = password.value,
            onValueChange = { password.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("密码") },
            visualTransformation = PasswordVisualTransformation(),
            singleLine = true
        )
        if (registerMode.value) {
            OutlinedTextField(
                value = code.value,
                onValueChange = { code.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("注册码") },
                visualTransformation = PasswordVisualTransformation(),
                singleLine = true
            )
            OutlinedTextField(
                value = name.value,
                onValueChange = { name.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("姓名") },
                singleLine = true
            )
            // A factory can only be chosen for factory accounts
            RolePicker(role.value, listOf("BUSINESS", "FACTORY")) { role.value = it; if (it != "FACTORY") factoryId.value = null }
            Text(
                if (role.value == "FACTORY") "工厂账号只能维护所属工厂库存。" else "业务账号可跨工厂搜索库存并发送消息。",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
            // The chosen id goes into factoryId, which submit checks for FACTORY registrations.
            if (role.value == "FACTORY") FactoryPicker(factories.value, factoryId.value) { factoryId.value = it }
        }
        // One banner shows both validation messages and request failures, since both write to
        // error.
        if (error.value.isNotBlank()) StatusBanner(error.value, true)
        Button(
            onClick = { submit() },
            modifier = Modifier.fillMaxWidth().height(50.dp),
            enabled = !loading.value,
            shape = RoundedCornerShape(14.dp)
        ) {
            // The button content reads loading and registerMode, so its label follows the current
            // mode and request state.
            LoginScreenButtonContent(loading, registerMode)
        }
    }
}
