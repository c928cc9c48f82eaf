// Stand-in for the phone: runs the app's start, MainActivity, under Robolectric against the
// stub server, prints the texts of the first screen and writes target/start.png.
// Run: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
package stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import com.shop.btofbagsystemdemo.mobile.ApiClient
import com.shop.btofbagsystemdemo.mobile.MainActivity
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Order matters here: the key store stub and ApiClient.baseUrl are set before the activity
 * launches, and the wait of up to 10 seconds for the newest announcement's text, or a fixed
 * fallback, comes before the text dump and screenshot.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun start() {
        StubKeyStore.install()
        val server = StubServer.start()
        ApiClient.baseUrl = server.url
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        val newest = ApiClient.announcements().firstOrNull()?.content ?: "手机号"
        rule.waitUntil(10_000) { rule.onAllNodes(hasText(newest)).fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true).fetchSemanticsNodes()
            .flatMap { it.config[SemanticsProperties.Text] }.forEach { println(it.text) }
        scenario.onActivity { activity ->
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        println("wrote target/start.png; server was ${server.url}")
        server.stop()
    }
}
