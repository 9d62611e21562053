/*
 * Drives the dose reminder end to end under Robolectric. Main schedules the dose alarms; firing
 * one posts the reminder and a repeating alarm; answering through Main's dialog sends a status
 * that Stub records. Each test starts from Stub.reset() with FIRST_TIME_USER logged in. The two
 * tests check the status recorded for a prompt answer and for an answer seven hours late.
 */
package com.example.hfs3

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CapNotifyTest {

    @Before
    fun setUp() {
        Stub.reset()
        logIn(FIRST_TIME_USER)
    }

    /**
     * Keeps only the CapNotify alarms whose intent carries the repeat action, leaving out the dose
     * alarms.
     */
    private fun recurringAlarms() = alarmsFor(CapNotify::class.java)
        .filter { shadowOf(it.operation).savedIntent.action == "RECURRING_NOTIFICATION" }

    private fun recordedStatus(): Int {
        // Waits for exactly one stored status, since the upload is asynchronous, then checks that
        // it belongs to this user.
        waitUntil("the status on the server") { Stub.data().getJSONArray("statuses").length() == 1 }
        val status = Stub.data().getJSONArray("statuses").getJSONObject(0)
        assertEquals(FIRST_TIME_USER, status.getString("userId"))
        return status.getInt("status")
    }

    @Test
    fun doseAlarmToAnswerRecordsTakenAndStopsTheRepeats() {
        Robolectric.buildActivity(Main::class.java).setup()
        // Two CapNotify alarms are expected after Main starts; the test uses the one for 08:00.
        waitUntil("the dose alarms") { alarmsFor(CapNotify::class.java).size == 2 }
        val morning = alarmsFor(CapNotify::class.java)
            .first { shadowOf(it.operation).savedIntent.getStringExtra("medTime") == "08:00" }
        morning.operation!!.send()
        // Idling the main looper delivers the broadcast before the checks below.
        shadowOf(Looper.getMainLooper()).idle()

        val notificationManager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val notification = shadowOf(notificationManager).getNotification(CapNotify.NOTIFICATION_ID)
        assertEquals("ถึงเวลากินยาแล้ว", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals(1, recurringAlarms().size)

        // Until the patient answers, the reminder comes again
        notificationManager.cancelAll()
        recurringAlarms()[0].operation!!.send()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, shadowOf(notificationManager).allNotifications.size)

        // Opens Main with the same intent a tap on the notification would use.
        shadowOf(notification.contentIntent).savedIntent.launch()
        assertEquals("ถึงเวลากินยาแล้ว", latestDialogMessage())
        pressOk()
        // A prompt answer is recorded as status 2 with the dose's medTime, and the repeating alarm
        // is gone afterwards.
        assertEquals(2, recordedStatus())
        assertEquals("08:00", Stub.data().getJSONArray("statuses").getJSONObject(0).getString("medTime"))
        assertTrue(recurringAlarms().isEmpty())
    }

    @Test
    fun answerAfterSixHoursRecordsMissed() {
        // Sets initialTimestamp seven hours back (25,200,000 ms) with no alarm fired; the test
        // expects status 0 for this answer.
        app.getSharedPreferences("MyApp", Context.MODE_PRIVATE).edit()
            .putLong("initialTimestamp", System.currentTimeMillis() - 7 * 60 * 60 * 1000)
            .putString("medTime", "20:00")
            .apply()
        Intent(app, Main::class.java).putExtra("showDialog", true).launch()
        pressOk()
        assertEquals(0, recordedStatus())
    }
}
