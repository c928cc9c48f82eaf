package com.shop.btofbagsystemdemo.mobile

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun LoginScreen(onLoggedIn: (UserSession) -> Unit) {
    val announcements = remember { mutableStateOf(emptyList<Announcement>()) }
    val factories = remember { mutableStateOf(emptyList<FactoryOption>()) }
    LaunchedEffect(Unit) {
        announcements.value = runCatching { withContext(Dispatchers.IO) { ApiClient.announcements() } }.getOrDefault(emptyList())
        factories.value = runCatching { withContext(Dispatchers.IO) { ApiClient.factories() } }.getOrDefault(emptyList())
    }
    Box(Modifier.fillMaxSize()) {
        Image(painterResource(R.drawable.nuoda_background), null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
            Text("物料库存", Modifier.padding(start = 20.dp, top = 24.dp), UiTokens.ink, style = MaterialTheme.typography.headlineMedium)
            LoginScreenColumnContent(
                rememberCoroutineScope(), onLoggedIn,
                registerMode = remember { mutableStateOf(false) },
                error = remember { mutableStateOf("") },
                announcements = announcements,
                phone = remember { mutableStateOf("") },
                password = remember { mutableStateOf("") },
                code = remember { mutableStateOf("") },
                name = remember { mutableStateOf("") },
                role = remember { mutableStateOf("BUSINESS") },
                factoryId = remember { mutableStateOf<Long?>(null) },
                factories = factories,
                loading = remember { mutableStateOf(false) },
            )
        }
    }
}

@Composable
internal fun LoginScreenTabContent(registerMode: MutableState<Boolean>, error: MutableState<String>) {
    listOf("登录", "注册").forEachIndexed { index, title ->
        Tab(selected = registerMode.value == (index == 1), onClick = { registerMode.value = index == 1; error.value = "" }, text = { Text(title) })
    }
}

@Composable
internal fun LoginScreenButtonContent(loading: MutableState<Boolean>, registerMode: MutableState<Boolean>) {
    if (loading.value) CircularProgressIndicator(Modifier.size(22.dp), color = Color.White, strokeWidth = 2.dp)
    else Text(if (registerMode.value) "注册" else "登录")
}

@Composable
fun AnnouncementCard(announcement: Announcement) {
    Card(colors = CardDefaults.cardColors(containerColor = UiTokens.amberSoft)) {
        Column(Modifier.padding(14.dp)) {
            Text(
                announcement.title + if (announcement.mandatory) " · 重要" else "",
                color = UiTokens.ink,
                fontWeight = FontWeight.Bold,
            )
            Text(announcement.content, color = UiTokens.ink, style = MaterialTheme.typography.bodySmall)
            announcement.versionName?.let { name ->
                Text("版本 $name" + announcement.versionCode?.let { " ($it)" }.orEmpty(), color = UiTokens.muted, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}
