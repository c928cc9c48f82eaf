/*
 * Decides what the app shows at start and swaps between the login screen and the dashboard. On
 * first composition it reads the saved session and sends its token to ApiClient.refresh on the IO
 * dispatcher. A refreshed session replaces the stored one and opens the dashboard; a refused one
 * is cleared, which leaves the login screen. A login saves its session and switches to the
 * dashboard. Logout tells the server, then always clears the store and returns to login. The
 * dashboard keeps the selected tab, immersive flag and warning threshold as state that both its
 * tab bar and DashboardContent read and write.
 */
package com.shop.btofbagsystemdemo.mobile

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The start: restores a saved session (refreshed on the server) or shows the login screen. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { MaterialTheme { App() } }
    }
}

@Composable
private fun App() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Starts true so that neither screen is drawn before the saved session has been checked; it
    // turns false only after the refresh attempt ends, whether it succeeded or failed.
    var restoring by remember { mutableStateOf(true) }
    var session by remember { mutableStateOf<UserSession?>(null) }
    LaunchedEffect(Unit) {
        SessionStore.restore(context)?.let { saved ->
            runCatching { withContext(Dispatchers.IO) { ApiClient.refresh(saved.token) } }
                .onSuccess { SessionStore.save(context, it); session = it }
                .onFailure { SessionStore.clear(context) }
        }
        restoring = false
    }
    // A delegated var cannot be smart-cast, so this local copy lets the else branch and the logout
    // lambda use a non-null session.
    val current = session
    when {
        restoring -> Unit
        current == null -> LoginScreen { SessionStore.save(context, it); session = it }
        else -> DashboardScreen(current) {
            scope.launch {
                // A failed logout call is swallowed, so the session is still cleared locally when
                // the server cannot be reached.
                runCatching { withContext(Dispatchers.IO) { ApiClient.logout(current) } }
                SessionStore.clear(context)
                session = null
            }
        }
    }
}

@Composable
private fun DashboardScreen(session: UserSession, onLogout: () -> Unit) {
    val tab = remember { mutableStateOf(0) }
    val immersive = remember { mutableStateOf(false) }
    val threshold = remember { mutableStateOf("10") }
    LaunchedEffect(Unit) {
        // Shows "10" until the server answers, and keeps "10" if the call fails.
        threshold.value = runCatching { withContext(Dispatchers.IO) { ApiClient.inventoryWarningThreshold(session) } }.getOrDefault("10")
    }
    val content = remember {
        // Built once without keys, so the same state objects stay shared between the tab bar and
        // the content, and onLogout stays the one from the first composition.
        DashboardContent(session, onLogout, tab, mutableStateOf(0), immersive, mutableStateOf("ALL"), threshold)
    }
    // The fifth tab reads 管理 for ADMIN and 我的 for every other role; the tests find tabs by these
    // labels.
    val labels = listOf("首页", "款式", "新增", "出入库", if (session.role == "ADMIN") "管理" else "我的", "消息")
    // The bar is left out entirely while immersive is true, so its labels are absent from the
    // screen.
    Scaffold(bottomBar = {
        if (!immersive.value) {
            TabRow(selectedTabIndex = tab.value) {
                labels.forEachIndexed { index, label -> Tab(tab.value == index, { tab.value = index }, text = { Text(label) }) }
            }
        }
    }) { content(it) }
}
