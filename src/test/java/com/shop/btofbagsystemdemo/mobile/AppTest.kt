/*
 * Shared base for the UI tests. Before each test it installs the keystore provider, starts a fresh
 * StubServer on a free port and points ApiClient at it; after each test it closes every launched
 * activity and then stops the server. The helpers wait on semantics nodes by text with a 10-second
 * limit and then click or type. Every node query goes through synced, which applies pending
 * snapshot writes and retries when Espresso reports that the app is not idle.
 */
package com.shop.btofbagsystemdemo.mobile

import android.content.Context
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.AppNotIdleException
import androidx.test.espresso.IdlingPolicies
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StubKeyStore
import stubs.StubServer

/**
 * admin() logs in with this phone number and password, so they have to match the administrator
 * account the server starts with.
 */
const val ADMIN_PHONE = "13800000000"
const val ADMIN_PASSWORD = "admin12345"
const val REGISTRATION_CODE = "BTOF2026"
/**
 * The tests compare these strings with exception messages and on-screen text, so they must equal
 * the server's error texts exactly.
 */
const val WRONG_PASSWORD = "手机号或密码错误"
const val WRONG_CODE = "注册码不正确"
const val DISABLED = "账号已停用"
const val OUT_OF_STOCK = "库存不足"

/** Each test gets a fresh stub server on a free port; the app is started from MainActivity. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    /**
     * The rule launches no activity itself; the tests start MainActivity through ActivityScenario,
     * so each test controls when the app starts.
     */
    @get:Rule val rule = createEmptyComposeRule()
    lateinit var server: StubServer
    // An activity left open keeps Compose from ever being idle for the next one.
    private val scenarios = mutableListOf<ActivityScenario<MainActivity>>()
    val context: Context get() = ApplicationProvider.getApplicationContext()

    @Before fun startServer() {
        // A 2-second idle limit makes AppNotIdleException arrive quickly, so synced can apply
        // pending writes and retry.
        IdlingPolicies.setMasterPolicyTimeout(2, TimeUnit.SECONDS)
        StubKeyStore.install()
        server = StubServer.start()
        // ApiClient.baseUrl is global, so every test sets it again to its own server's port.
        ApiClient.baseUrl = server.url
    }

    @After fun stopServer() {
        // Activities are closed before the server stops.
        closeAll()
        server.stop()
    }

    fun admin() = ApiClient.login(ADMIN_PHONE, ADMIN_PASSWORD)

    fun launch(): ActivityScenario<MainActivity> {
        // Closes earlier scenarios first, for the reason given on scenarios.
        closeAll()
        return ActivityScenario.launch(MainActivity::class.java).also { scenarios += it }
    }

    private fun closeAll() {
        scenarios.forEach { it.close() }
        scenarios.clear()
    }

    /** Starts the app already logged in, through the saved-session start. */
    fun launchAs(session: UserSession): ActivityScenario<MainActivity> {
        SessionStore.save(context, session)
        // Waiting for 首页 makes sure the restore and refresh have finished before the test
        // continues.
        return launch().also { waitFor("首页") }
    }

    /**
     * Under Robolectric, state written outside a frame (a click handler, an IO result) is at times
     * never applied by Compose's global snapshot manager, and Compose then never reports idle:
     * apply such writes by hand and try again.
     */
    private fun <T> synced(action: () -> T): T {
        repeat(5) {
            Snapshot.sendApplyNotifications()
            try {
                return action()
            } catch (e: AppNotIdleException) {
                // written again while waiting: apply and retry
            }
        }
        // A last attempt without the catch, so a persistent AppNotIdleException fails the test.
        return action()
    }

    fun count(matcher: SemanticsMatcher) = synced { rule.onAllNodes(matcher).fetchSemanticsNodes().size }

    /**
     * Polls the node count for up to 10 seconds and fails with a timeout if nothing matches.
     */
    fun waitFor(matcher: SemanticsMatcher) = rule.waitUntil(10_000) { count(matcher) > 0 }

    fun waitFor(text: String, substring: Boolean = false) = waitFor(hasText(text, substring))

    fun waitGone(text: String, substring: Boolean = false) = rule.waitUntil(10_000) { count(hasText(text, substring)) == 0 }

    /** Waits for, then clicks the last node matching (the button where a tab has the same text). */
    fun tap(matcher: SemanticsMatcher) {
        waitFor(matcher)
        synced { rule.onAllNodes(matcher).onLast().performSemanticsAction(SemanticsActions.OnClick) }
    }

    fun tap(text: String) = tap(hasText(text))

    /** Scrolls the field into view first, as a person would, then replaces its text. */
    fun type(label: String, text: String, index: Int = 0) = waitFor(hasText(label)).let { synced { rule.onAllNodes(hasText(label))[index].performScrollTo().performTextReplacement(text) } }

    fun tab(label: String) {
        tap(label)
        // Waits for the new tab's first composition to settle before the next query.
        synced { rule.waitForIdle() }
    }
}
