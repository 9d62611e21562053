/*
 * Drives the login form of the launcher activity against server data reset before every test. The
 * first test logs in a never-logged-in account and expects HFSVideoForExam and a stored id. It
 * then clears the id and logs in again to reach Main, so the server's record of the first login
 * decides the route. The other tests cover a wrong password, a stored id that skips the form, and
 * the register button.
 */
package com.example.hfs3

import android.widget.Button
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LoginTest {

    @Before
    fun setUp() {
        Stub.reset()
    }

    @Test
    fun firstLoginOpensTheVideoAndLaterLoginsOpenMain() {
        val first = logInThroughForm("somchai", "1234")
        waitUntil("the first login") { first.isFinishing }
        assertEquals(HFSVideoForExam::class.java.name, nextStarted(first))
        // Nulling the in-memory id forces loadUserId to read it back from storage, which shows
        // that the login persisted it.
        AppGlobals.currentUserId = null
        AppGlobals.loadUserId(app)
        assertEquals(FIRST_TIME_USER, AppGlobals.currentUserId)

        // With the stored id removed, launchApp shows the form again instead of jumping straight
        // to Main.
        AppGlobals.clearUserId(app)
        val second = logInThroughForm("somchai", "1234")
        waitUntil("the second login") { second.isFinishing }
        assertEquals(Main::class.java.name, nextStarted(second))
    }

    @Test
    fun wrongPasswordShowsToastAndOpensNothing() {
        val login = logInThroughForm("somchai", "4321")
        waitUntil("the toast") { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("ชื่อหรือรหัสผ่านไม่ถูกต้อง", ShadowToast.getTextOfLatestToast())
        // nextStarted gives null when the activity started nothing.
        assertNull(nextStarted(login))
        assertFalse(login.isFinishing)
        assertNull(AppGlobals.currentUserId)
    }

    @Test
    fun storedIdSkipsTheForm() {
        // With an id already saved, the launcher activity finishes and starts Main during setup,
        // so no waiting is needed.
        AppGlobals.saveUserId(app, RETURNING_USER)
        val login = launchApp()
        assertTrue(login.isFinishing)
        assertEquals(Main::class.java.name, nextStarted(login))
    }

    @Test
    fun registerButtonOpensRegister() {
        val login = launchApp()
        login.findViewById<Button>(R.id.registerButton).performClick()
        assertEquals(Register::class.java.name, shadowOf(login).nextStartedActivity.component?.className)
    }
}
