/*
 * Checks the start: a saved session is refreshed into a new token, and a saved session with a
 * refused token is cleared and leads to the login screen.
 */
package com.shop.btofbagsystemdemo.mobile

import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test

class StartTest : AppTest() {
    @Test fun savedSessionIsRefreshedAndRefusedOneShowsLogin() {
        val saved = admin()
        launchAs(saved)
        // The refresh at start stored a different token from the one saved before launch.
        assertNotEquals(saved.token, SessionStore.restore(context)!!.token)
        // The refresh dropped the old token, so a store still holding it is refused and cleared.
        SessionStore.save(context, saved)
        launch()
        waitFor("手机号")
        assertNull(SessionStore.restore(context))
    }
}
