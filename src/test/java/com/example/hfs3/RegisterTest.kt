/*
 * Tests the registration form against server data reset before each test. register fills in name,
 * password and confirmation, clicks the button, and returns without waiting. A new account must
 * then log in through the form as a first-time user and reach HFSVideoForExam. Mismatched
 * passwords must be refused on the device, with no user added on the server. A name already in the
 * sample data must show the server's refusal in a toast.
 */
package com.example.hfs3

import android.app.Activity
import android.widget.Button
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class RegisterTest {

    @Before
    fun setUp() {
        Stub.reset()
    }

    private fun register(name: String, password: String, confirmPassword: String): Activity {
        val register = Robolectric.buildActivity(Register::class.java).setup().get()
        register.findViewById<EditText>(R.id.NameEditText).setText(name)
        register.findViewById<EditText>(R.id.passwordEditText).setText(password)
        register.findViewById<EditText>(R.id.confirmPasswordEditText).setText(confirmPassword)
        register.findViewById<Button>(R.id.registerButton).performClick()
        return register
    }

    @Test
    fun newAccountLogsInForTheFirstTime() {
        val register = register("somsri", "pass1", "pass1")
        // Finishing marks the server's acceptance; only after it can the login find the new
        // account.
        waitUntil("the account") { register.isFinishing }

        val login = logInThroughForm("somsri", "pass1")
        waitUntil("the login") { login.isFinishing }
        assertEquals(HFSVideoForExam::class.java.name, nextStarted(login))
    }

    @Test
    fun differentPasswordsSendNothing() {
        val register = register("somsri", "pass1", "pass2")
        assertEquals("รหัสผ่านไม่ตรงกัน", ShadowToast.getTextOfLatestToast())
        // The sleep gives a wrongly sent request time to arrive; the sample data holds two users,
        // so the count must stay at 2.
        settle()
        assertFalse(register.isFinishing)
        assertEquals(2, Stub.data().getJSONArray("users").length())
    }

    @Test
    fun takenNameShowsTheServersRefusal() {
        // This name belongs to an account in the sample data, so the server refuses it.
        val register = register("malee", "pass1", "pass1")
        waitUntil("the refusal") { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("ชื่อผู้ใช้นี้ถูกใช้แล้ว", ShadowToast.getTextOfLatestToast())
        assertFalse(register.isFinishing)
    }
}
