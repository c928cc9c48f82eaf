/*
 * Drives the admin tab through the UI and then checks the results through ApiClient: account
 * create, edit, disable and delete; factory create, edit and delete; rotating the registration
 * code; changing the warning threshold; the audit log; and the profile and logout. Each test seeds
 * data over the API, starts the app already logged in, and waits for on-screen text before each
 * next step.
 */
package com.shop.btofbagsystemdemo.mobile

import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class AdminTest : AppTest() {
    /**
     * Clicks the action button whose sibling contains the item's text, so 编辑 or 删除 hits the row of
     * that user or factory and not another row.
     */
    private fun tapBeside(action: String, item: String) = tap(hasText(action) and hasAnySibling(hasText(item, substring = true)))

    /**
     * Creates 一厂 before launch so that pickers and the audit log contain it. It returns the
     * session held in the store, because the start refreshed it and the server then refuses the
     * old token.
     */
    private fun openAdmin(): UserSession {
        val admin = admin()
        ApiClient.saveFactory(admin, null, "一厂", "F1", "", "")
        launchAs(admin)
        tab("管理")
        return SessionStore.restore(context)!!
    }

    @Test fun usersAreCreatedEditedDisabledAndDeleted() {
        val admin = openAdmin()
        type("手机号", "13900000001")
        type("密码", "password1")
        type("姓名", "王工")
        tap("工厂")
        tap("一厂")
        tap("保存账号")
        waitFor("已保存账号 王工")
        tapBeside("编辑", "王工")
        type("姓名", "王工二")
        tap("保存账号")
        waitFor("已保存账号 王工二")
        tapBeside("停用", "王工二")
        waitFor("已停用 王工二")
        // Once disabled, the account's login fails with the DISABLED message.
        assertEquals(DISABLED, runCatching { ApiClient.login("13900000001", "password1") }.exceptionOrNull()?.message)
        tapBeside("删除", "王工二")
        waitFor("已删除 王工二")
        // After the deletion, only the seeded admin account remains.
        assertEquals(listOf("ADMIN"), ApiClient.users(admin).map { it.role })
    }

    @Test fun factoriesAreCreatedEditedAndDeleted() {
        val admin = openAdmin()
        type("工厂名称", "二厂")
        type("工厂编码", "F2")
        type("联系人", "赵")
        tap("保存工厂")
        waitFor("二厂 (F2) · 赵", substring = true)
        tapBeside("编辑", "二厂")
        type("工厂名称", "二分厂")
        tap("保存工厂")
        waitFor("二分厂 (F2)", substring = true)
        tapBeside("删除", "二分厂")
        waitFor("已删除 二分厂")
        assertEquals(listOf("一厂"), ApiClient.factories(admin.token, admin = true).map { it.name })
    }

    /**
     * The style holds 50 pieces. It first becomes low on the home screen when the threshold is
     * raised to 60; the non-numeric 六十 must be refused before that.
     */
    @Test fun codeRotatesAndThresholdChangesWhatHomeCountsAsLow() {
        val admin = openAdmin()
        ApiClient.saveStyle(admin, null, ApiClient.factories().single().id, "S1", listOf(ColorEntry(color = "红", quantity = "50")), null)
        tap("更新注册码")
        waitFor("请输入新注册码")
        type("新注册码", "NEWCODE1")
        tap("更新注册码")
        waitFor("注册码已更新")
        // After the rotation, the original code is refused and only NEWCODE1 registers.
        assertEquals(WRONG_CODE, runCatching { ApiClient.register("13900000003", "password1", REGISTRATION_CODE, "甲", "BUSINESS", null) }.exceptionOrNull()?.message)
        ApiClient.register("13900000003", "password1", "NEWCODE1", "甲", "BUSINESS", null)
        type("库存预警值", "六十")
        tap("保存预警值")
        waitFor("预警值必须是数字")
        type("库存预警值", "60")
        tap("保存预警值")
        waitFor("预警值已保存")
        tab("首页")
        waitFor("S1 · 红 · 50 件")
    }

    @Test fun auditLogShowsAdminChanges() {
        openAdmin()
        // The factory created in openAdmin shows up in the audit log as CREATE_FACTORY.
        waitFor("管理员 · CREATE_FACTORY · FACTORY", substring = true)
    }

    @Test fun profileShowsTheUserAndLogOutReturnsToLogin() {
        val admin = admin()
        ApiClient.saveFactory(admin, null, "一厂", "F1", "", "")
        ApiClient.saveUser(admin, null, "13900000001", "password1", "王工", "FACTORY", ApiClient.factories().single().id, true)
        launchAs(ApiClient.login("13900000001", "password1"))
        tab("我的")
        waitFor("王工")
        waitFor("手机号 13900000001")
        waitFor("角色 工厂")
        waitFor("工厂 一厂")
        // The token is taken before logout so that the test can check afterwards that the server
        // no longer accepts it.
        val token = SessionStore.restore(context)!!.token
        tap("退出登录")
        waitFor("手机号")
        assertNull(SessionStore.restore(context))
        assertTrue(runCatching { ApiClient.refresh(token) }.isFailure)
    }
}
