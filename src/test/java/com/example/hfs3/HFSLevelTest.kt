/*
 * Checks the HFSLevel screen and the HFSLevelNotify service against Stub's records under
 * Robolectric. Assessments are JSON records with from, hfsLevel, date and time fields; the tests
 * add them with Stub.edit and wait for the UI to react. The cases cover which record the screen
 * shows, the case with no record, and how a newly added record reaches the user as both a
 * notification and a dialog in Main.
 */
package com.example.hfs3

import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import android.widget.Button
import android.widget.TextView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class HFSLevelTest {

    @Before
    fun setUp() {
        Stub.reset()
    }

    /**
     * Builds one record in the shape Stub stores; from holds the owner's user id.
     */
    private fun assessment(from: String, level: Int, date: String, time: String) =
        JSONObject().put("from", from).put("hfsLevel", level).put("date", date).put("time", time)

    @Test
    fun showsTheNewestOfTheUsersAssessmentsAndBackHomeClearsIt() {
        logIn(RETURNING_USER)
        // The added record is level 3 and belongs to FIRST_TIME_USER, so the level 2 text expected
        // below must come from RETURNING_USER's own data.
        Stub.edit { it.getJSONArray("assessments").put(assessment(FIRST_TIME_USER, 3, "10/12/2026", "08:00")) }
        val screen = Robolectric.buildActivity(HFSLevel::class.java).setup().get()
        val diagnosis = screen.findViewById<TextView>(R.id.diagnosisTextView)
        waitUntil("the diagnosis") { diagnosis.text.isNotEmpty() }
        assertTrue(diagnosis.text.startsWith("HFS ระดับที่ 2"))

        // Back home must clear the text, start Main and finish the screen.
        screen.findViewById<Button>(R.id.backHomeButton).performClick()
        assertEquals("", diagnosis.text.toString())
        assertEquals(Main::class.java.name, nextStarted(screen))
        assertTrue(screen.isFinishing)
    }

    @Test
    fun noAssessmentForTheUserShowsToast() {
        logIn(FIRST_TIME_USER)
        // After the reset, the test expects no record for FIRST_TIME_USER: a toast appears and the
        // text stays empty.
        val screen = Robolectric.buildActivity(HFSLevel::class.java).setup().get()
        waitUntil("the toast") { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("No matching data for the current user", ShadowToast.getTextOfLatestToast())
        assertEquals("", screen.findViewById<TextView>(R.id.diagnosisTextView).text.toString())
    }

    @Test
    fun newAssessmentRaisesNotificationAndMainsDialog() {
        logIn(FIRST_TIME_USER)
        Robolectric.buildActivity(Main::class.java).setup()
        Robolectric.buildService(HFSLevelNotify::class.java).create()
        // Waits for the service's first poll, so the record added next counts as new.
        waitUntil("the first poll") { ShadowLog.getLogsForTag("HFSLevelService").isNotEmpty() }
        val notificationManager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The first poll must not notify.
        assertTrue(shadowOf(notificationManager).allNotifications.isEmpty())

        Stub.edit { it.getJSONArray("assessments").put(assessment(FIRST_TIME_USER, 2, "12/12/2026", "09:00")) }
        // Moves the main looper's clock 30 seconds forward, so the service's delayed polls run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        waitUntil("the dialog and the notification") {
            // 1001 is the notification id the test expects from HFSLevelNotify.
            latestDialogMessage() != null && shadowOf(notificationManager).getNotification(1001) != null
        }
        assertEquals("คำวินิจฉัยมาแล้ว: 2", latestDialogMessage())
        val notification = shadowOf(notificationManager).getNotification(1001)
        // Tapping the notification opens Main.
        assertEquals(Main::class.java.name, shadowOf(notification.contentIntent).savedIntent.component?.className)

        pressOk()
        // Confirming the dialog moves on to HFSLevel.
        assertEquals(HFSLevel::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
    }
}
