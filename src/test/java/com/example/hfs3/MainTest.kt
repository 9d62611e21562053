/*
 * Exercises the home screen with FIRST_TIME_USER logged in and the server data reset. Main fetches
 * the user's dose times, shows them and schedules one CapNotify alarm per time. medTimes reads
 * those alarms back from the shadow AlarmManager. The tests edit the data file and advance the
 * looper clock to reach the next poll. They also check the notification permission request, the
 * redirect to Login without a stored id, and the drawer menu. The last follows a PhotoNotify alarm
 * through its notification back to Main and on to HFSPhoto.
 */
package com.example.hfs3

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import android.widget.TextView
import com.google.android.material.navigation.NavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainTest {

    @Before
    fun setUp() {
        Stub.reset()
        logIn(FIRST_TIME_USER)
    }

    private fun text(main: Main, id: Int) = main.findViewById<TextView>(id).text.toString()

    /**
     * Collects the "medTime" extras saved in the pending intents of the alarms aimed at CapNotify;
     * as a set, a time scheduled twice counts once.
     */
    private fun medTimes() = alarmsFor(CapNotify::class.java).map { shadowOf(it.operation).savedIntent.getStringExtra("medTime") }.toSet()

    @Test
    fun homeShowsDoseTimesFromTheServerAndSchedulesBothAlarms() {
        val main = Robolectric.buildActivity(Main::class.java).setup().get()
        // Main shows the times, then sets the alarms on its network thread
        waitUntil("the dose times and their alarms") {
            text(main, R.id.morningMedTextView) == "ยาเช้า: 08:00 น." && medTimes() == setOf("08:00", "20:00")
        }
        assertEquals("ยาเย็น: 20:00 น.", text(main, R.id.eveningMedTextView))
        assertTrue(text(main, R.id.dateTextView).startsWith("วันที่ "))

        // Staff change a dose time: it shows at the next poll
        Stub.edit { it.getJSONArray("users").getJSONObject(0).put("morningTime", "09:15") }
        // Moves the main looper's clock five seconds so the next poll runs; its answer comes back
        // on a network thread, hence the waitUntil.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        waitUntil("the new time and its alarm") { text(main, R.id.morningMedTextView) == "ยาเช้า: 09:15 น." && "09:15" in medTimes() }
    }

    @Test
    fun aDoseWithoutTimeSetsNoAlarmAndTheOtherStillDoes() {
        // With morningTime removed, only the 20:00 evening alarm may be set.
        Stub.edit { it.getJSONArray("users").getJSONObject(0).remove("morningTime") }
        Robolectric.buildActivity(Main::class.java).setup()
        waitUntil("the evening alarm") { medTimes() == setOf("20:00") }
    }

    @Test
    fun asksForTheNotificationPermission() {
        // The permission is denied first, so Main has reason to request it during setup.
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val main = Robolectric.buildActivity(Main::class.java).setup().get()
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), shadowOf(main).lastRequestedPermission.requestedPermissions.toList())
    }

    @Test
    fun withoutStoredIdMainGoesToLogin() {
        AppGlobals.clearUserId(app)
        val main = Robolectric.buildActivity(Main::class.java).setup().get()
        assertEquals(Login::class.java.name, nextStarted(main))
        assertTrue(main.isFinishing)
    }

    @Test
    fun drawerItemsOpenTheirScreensAndLogoutClearsTheId() {
        val main = Robolectric.buildActivity(Main::class.java).setup().get()
        val menu = main.findViewById<NavigationView>(R.id.navigationView).menu
        // Each drawer item is fired through the menu; nextStarted removes the intent it reads from
        // Robolectric's queue, so each check sees only its own screen.
        mapOf(
            R.id.nav_hfs to HFSPhoto::class.java,
            R.id.nav_hfslv to HFSLevel::class.java,
            R.id.video to HFSVideo::class.java,
            R.id.ebook to HFSManual::class.java
        ).forEach { (item, screen) ->
            menu.performIdentifierAction(item, 0)
            assertEquals(screen.name, nextStarted(main))
        }

        menu.performIdentifierAction(R.id.nav_logout, 0)
        assertEquals(Login::class.java.name, nextStarted(main))
        assertTrue(main.isFinishing)
        // Reloading from storage shows that logout removed the stored id, not only the in-memory
        // copy.
        AppGlobals.loadUserId(app)
        assertNull(AppGlobals.currentUserId)
    }

    @Test
    fun photoReminderGoesFromAlarmToHFSPhoto() {
        Robolectric.buildActivity(Main::class.java).setup()
        // Sorted by trigger time so that index 0 is the earliest reminder; the first two must be
        // exactly 8 whole days apart.
        val reminders = alarmsFor(PhotoNotify::class.java).sortedBy { it.triggerAtMs }
        assertEquals(3, reminders.size) // days 0, 8 and 14
        assertEquals(8, Duration.ofMillis(reminders[1].triggerAtMs - reminders[0].triggerAtMs).toDays())

        // Sending the earliest alarm's pending intent delivers it to PhotoNotify, and idling lets
        // it post its notification under PhotoNotify.NOTIFICATION_ID.
        reminders[0].operation!!.send()
        shadowOf(Looper.getMainLooper()).idle()
        val notificationManager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val notification = shadowOf(notificationManager).getNotification(PhotoNotify.NOTIFICATION_ID)
        // Main is rebuilt with the intent saved in the notification's content intent, as a tap
        // would deliver it, and must show the reminder dialog.
        val main = Robolectric.buildActivity(Main::class.java, shadowOf(notification.contentIntent).savedIntent).setup()
        assertEquals("ถึงเวลาถ่ายรูปแล้ว", latestDialogMessage())
        pressOk()
        assertEquals(HFSPhoto::class.java.name, nextStarted(main.get()))

        // Back from HFSPhoto, the reminder is not shown again
        main.pause().resume()
        // After a pause and resume, the latest dialog must not be showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }
}
