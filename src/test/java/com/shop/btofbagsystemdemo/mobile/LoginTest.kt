/*
 * Checks the login screen: the form check, a wrong password, a successful login that stores an
 * ADMIN session, registration with the code and a chosen factory, and that the newest announcement
 * is shown.
 */
package com.shop.btofbagsystemdemo.mobile

import org.junit.Assert.assertEquals
import org.junit.Test

class LoginTest : AppTest() {
    @Test fun loginChecksTheFormThenTheServerThenOpensTheDashboard() {
        launch()
        waitFor("手机号")
        // A ten-digit phone number fails the app's own form check; that message does not come from
        // the server.
        type("手机号", "1380000000")
        type("密码", ADMIN_PASSWORD)
        tap("登录")
        waitFor("请输入有效手机号和至少 8 位密码")
        type("手机号", ADMIN_PHONE)
        type("密码", "wrong-password")
        tap("登录")
        waitFor(WRONG_PASSWORD)
        type("密码", ADMIN_PASSWORD)
        tap("登录")
        waitFor("首页")
        assertEquals("ADMIN", SessionStore.restore(context)!!.role)
    }

    @Test fun factoryUserRegistersWithTheCodeAndAFactory() {
        ApiClient.saveFactory(admin(), null, "一厂", "F1", "", "")
        launch()
        waitFor("手机号")
        // The first 注册 switches to the registration form; later presses submit it.
        tap("注册")
        type("手机号", "13900000002")
        type("密码", "password1")
        type("注册码", "WRONG")
        type("姓名", "李工")
        tap("工厂")
        tap("一厂")
        tap("注册")
        waitFor(WRONG_CODE)
        type("注册码", REGISTRATION_CODE)
        tap("注册")
        waitFor("首页")
        val session = SessionStore.restore(context)!!
        assertEquals("FACTORY", session.role)
        // The registered session carries the id of the factory chosen in the form.
        assertEquals(ApiClient.factories().single().id, session.factoryId)
    }

    @Test fun newestAnnouncementIsShown() {
        // The list from ApiClient.announcements comes newest first, so its first entry is the one
        // the login screen must show.
        val newest = ApiClient.announcements().first()
        launch()
        waitFor(newest.title, substring = true)
        waitFor(newest.content)
    }
}
