/*
 * Covers the inventory screens end to end: home totals and low-stock colours, searching and
 * editing styles, a new style with two colours and a picture, and stock in and out.
 * adminWithStyles seeds a factory and styles over the API before the app is launched. After the UI
 * steps, results are checked either on screen or through ApiClient.materials.
 */
package com.shop.btofbagsystemdemo.mobile

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelected
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class InventoryTest : AppTest() {
    /**
     * Creates 一厂 and one style per pair, each colour with its quantity given as a string.
     */
    private fun adminWithStyles(vararg styles: Pair<String, Map<String, String>>): UserSession {
        val admin = admin()
        ApiClient.saveFactory(admin, null, "一厂", "F1", "", "")
        val factoryId = ApiClient.factories().single().id
        styles.forEach { (number, colors) ->
            ApiClient.saveStyle(admin, null, factoryId, number, colors.map { ColorEntry(color = it.key, quantity = it.value) }, null)
        }
        return admin
    }

    @Test fun homeCountsStylesPiecesAndLowColours() {
        launchAs(adminWithStyles("S1" to mapOf("红" to "5", "蓝" to "50")))
        waitFor("款式 1 个")
        waitFor("库存合计 55 件")
        // The styles sum to 5 + 50 = 55 pieces. Only red at 5 is listed as low; blue at 50 is not.
        assertEquals(0, count(hasText("S1 · 蓝", substring = true)))
        tap("S1 · 红 · 5 件")
        // Tapping a low row switches to the styles view with the 库存预警 filter selected.
        waitFor(hasText("库存预警") and isSelected())
        waitFor("S1")
    }

    @Test fun stylesAreSearchedEditedInPlaceAndDeleted() {
        launchAs(adminWithStyles("A1" to mapOf("红" to "5"), "B2" to mapOf("蓝" to "20")))
        tab("款式")
        waitFor("B2")
        type("关键词", "A1")
        // The keyword A1 filters out B2.
        waitGone("B2")
        tap("编辑")
        waitFor("编辑款式")
        // The editor hides the tab bar, so 首页 is no longer on screen until 返回 is pressed.
        assertEquals(0, count(hasText("首页")))
        tap("返回")
        waitFor("首页")
        tap("删除")
        waitFor("已删除 A1")
        // After the delete, only B2 is left on the server.
        assertEquals(listOf("B2"), ApiClient.materials(admin(), MaterialFilters()).map { it.styleNumber })
    }

    @Test fun newStyleWithTwoColoursAndAPictureIsSaved() {
        val scenario = launchAs(adminWithStyles())
        tab("新增")
        tap("保存款式")
        // Saving the empty form shows a validation error first.
        waitFor("请填写款式编号")
        tap("一厂")
        type("款式编号", "N1")
        type("颜色", "黑")
        type("数量", "7")
        // 多颜色 adds a second colour row, whose fields are then typed through index 1.
        tap("多颜色")
        waitFor("颜色")
        type("颜色", "白", 1)
        type("数量", "3", 1)
        val picture = File(context.cacheDir, "pick.png")
        picture.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        tap("上传款式图")
        scenario.onActivity {
            val started = shadowOf(it).nextStartedActivityForResult
            // Answers the picker intent that Robolectric recorded with the Uri of an 8×8 PNG
            // written to the cache, as a real picker would.
            shadowOf(it).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))
        }
        waitFor(hasContentDescription("图片"))
        tap("保存款式")
        waitFor("已保存 N1")
        val rows = ApiClient.materials(admin(), MaterialFilters(styleNumber = "N1"))
        assertEquals(mapOf("黑" to "7", "白" to "3"), rows.associate { it.color to it.quantity })
        // The uploaded picture gives the style a representative image URL.
        assertNotNull(rows.first().representativeImageUrl)
    }

    @Test fun stockInAndOutChangeTheQuantityAndListMovements() {
        launchAs(adminWithStyles("S1" to mapOf("红" to "5")))
        tab("出入库")
        tap("S1")
        tap("红")
        type("数量", "3")
        tap("提交")
        waitFor("入库成功")
        tap("出库")
        type("数量", "2")
        tap("提交")
        waitFor("出库成功")
        // 5 + 3 − 2 = 6, and the movement list shows the balances 8 and 6.
        waitFor("当前库存 6 件")
        waitFor("入库 3 · 结存 8", substring = true)
        waitFor("出库 2 · 结存 6", substring = true)
        // 100 is more than the 6 in stock, so the outbound is refused with OUT_OF_STOCK.
        type("数量", "100")
        tap("提交")
        waitFor(OUT_OF_STOCK)
    }
}
