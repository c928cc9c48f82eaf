/*
 * Sends a message from the admin to the users of one factory and checks that only they receive it
 * unread, then logs in as that user and marks it read.
 */
package com.shop.btofbagsystemdemo.mobile

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class MessageTest : AppTest() {
    @Test fun messageReachesTheChosenRoleAndFactoryAndIsMarkedRead() {
        val admin = admin()
        ApiClient.saveFactory(admin, null, "一厂", "F1", "", "")
        val factoryId = ApiClient.factories().single().id
        ApiClient.saveUser(admin, null, "13900000001", "password1", "工厂甲", "FACTORY", factoryId, true)
        ApiClient.saveUser(admin, null, "13900000002", "password1", "业务乙", "BUSINESS", null, true)
        launchAs(admin)
        tab("消息")
        tap("发送")
        waitFor("请先填写消息内容")
        // The role stays at the default FACTORY and 一厂 is chosen, so the business user must
        // receive nothing.
        tap("一厂")
        type("内容", "请盘点库存")
        tap("发送")
        waitFor("发送成功")
        assertTrue(ApiClient.messages(ApiClient.login("13900000002", "password1")).isEmpty())
        val factoryUser = ApiClient.login("13900000001", "password1")
        // The factory user holds exactly one message, and it is unread.
        assertEquals(listOf(false), ApiClient.messages(factoryUser).map { it.read })

        launchAs(factoryUser)
        tab("消息")
        waitFor("请盘点库存")
        waitFor("管理员")
        tap("标记已读")
        // The 标记已读 button disappears once the message is read.
        waitGone("标记已读")
    }
}
