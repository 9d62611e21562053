/*
 * Shared helpers for the Robolectric tests. Stub keeps a Node server running for the whole run on
 * a copy of the sample data. Tests read that copy to see what the app sent, or edit it to change
 * what the app will fetch. App requests run on network threads and post their results back to the
 * main looper, so waitUntil and settle idle the looper between real-time sleeps. The other helpers
 * launch activities as the system would, log a user in by storing an id, and read started
 * activities, alarms and dialogs from Robolectric's shadows.
 */
package com.example.hfs3

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.app.Application
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.io.IOException
import java.net.Socket
import java.nio.file.Files
import java.nio.file.StandardCopyOption

const val FIRST_TIME_USER = "6650a1b2c3d4e5f601234567" // somchai / 1234, never logged in
const val RETURNING_USER = "6650a1b2c3d4e5f601234568" // malee / 5678, two assessments, one staff message

/**
 * A getter, so each test gets the application Robolectric built for it.
 */
val app: Application get() = RuntimeEnvironment.getApplication()

// The stand-in in stubs/, started once for the whole run on a copy of its sample data
object Stub {
    // The server is started on this working copy, so the sample file in stubs/ is only ever read.
    private val dataFile = File("target/stub-data.json")

    fun reset() {
        // The data is restored on every call, but a process starts only when the two ports do not
        // both answer, so a server from an earlier test is reused.
        write(File("stubs/data.json").readText())
        if (listening()) return
        val process = ProcessBuilder("node", "stubs/server.js", dataFile.path).inheritIO().start()
        // The shutdown hook ends the server when the JVM exits.
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        // Polls every 50 ms for up to 10 s, failing at once if the process has died.
        val end = System.currentTimeMillis() + 10_000
        while (!listening()) {
            check(process.isAlive && System.currentTimeMillis() < end) { "the stand-in did not start" }
            Thread.sleep(50)
        }
    }

    // Opens and closes a connection on each of the two ports; any IOException, such as a refused
    // connection, counts as not ready.
    private fun listening() = try {
        Socket("app-server.example", 4451).close()
        Socket("hfs-server.example", 4452).close()
        true
    } catch (e: IOException) {
        false
    }

    fun data() = JSONObject(dataFile.readText())

    // The change runs on a fresh parse of the file, which is then written back whole.
    fun edit(change: (JSONObject) -> Unit) {
        val data = data()
        change(data)
        write(data.toString())
    }

    // Aside and renamed, as the stand-in writes, so that neither reads a half-written file
    private fun write(text: String) {
        val aside = File(dataFile.path + ".test")
        aside.writeText(text)
        // The text goes to a side file first and then replaces the data file in one move, so a
        // reader sees either the old file or the new one.
        Files.move(aside.toPath(), dataFile.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
    }
}

fun logIn(userId: String) {
    // Saves the id through AppGlobals and grants POST_NOTIFICATIONS, so screens start as for a
    // logged-in user who already allowed notifications.
    AppGlobals.saveUserId(app, userId)
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
}

// Runs what the network threads handed to the main thread until the condition holds
fun waitUntil(what: String, condition: () -> Boolean) {
    // Each round runs everything queued on the main looper and then checks, so a condition that
    // already holds returns after one idle; otherwise it sleeps 20 ms, for up to 10 s of real
    // time.
    val end = System.currentTimeMillis() + 10_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
        Thread.sleep(20)
    }
}

// Gives a request that should not have been sent the time to arrive
fun settle() {
    // Unlike waitUntil there is nothing to wait for: it allows a fixed 300 ms and then runs
    // whatever arrived.
    Thread.sleep(300)
    shadowOf(Looper.getMainLooper()).idle()
}

// The activity that the manifest's launcher entry names, as the system starts it
fun launchApp(): Activity {
    // Takes the package manager's launch intent, so the activity is whatever the manifest marks as
    // launcher.
    val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    @Suppress("UNCHECKED_CAST")
    val type = Class.forName(intent.component!!.className) as Class<Activity>
    return Robolectric.buildActivity(type, intent).setup().get()
}

fun logInThroughForm(name: String, password: String): Activity {
    val login = launchApp()
    login.findViewById<EditText>(R.id.NameEditText).setText(name)
    login.findViewById<EditText>(R.id.passwordEditText).setText(password)
    login.findViewById<Button>(R.id.loginButton).performClick()
    return login
}

/**
 * Null when nothing was started; Robolectric removes the intent it returns, so a second call gives
 * the next one.
 */
fun nextStarted(activity: Activity): String? = shadowOf(activity).nextStartedActivity?.component?.className

/**
 * Keeps only the scheduled alarms whose pending intent names the given receiver class.
 */
fun alarmsFor(receiver: Class<*>): List<ShadowAlarmManager.ScheduledAlarm> =
    shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager).scheduledAlarms
        .filter { shadowOf(it.operation).savedIntent.component?.className == receiver.name }

/**
 * Builds the activity named by this intent's component and passes the intent, so its extras reach
 * the activity; the component must be set.
 */
fun Intent.launch(): Activity {
    @Suppress("UNCHECKED_CAST")
    val type = Class.forName(component!!.className) as Class<Activity>
    return Robolectric.buildActivity(type, this).setup().get()
}

/**
 * Reads the standard message view of the latest dialog; null when there is no dialog or no such
 * view.
 */
fun latestDialogMessage(): String? =
    ShadowDialog.getLatestDialog()?.findViewById<TextView>(android.R.id.message)?.text?.toString()

fun pressOk() {
    // The cast throws unless the latest dialog is an AppCompat AlertDialog; idling afterwards runs
    // what the click posted.
    val dialog = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
    dialog.getButton(Dialog.BUTTON_POSITIVE).performClick()
    shadowOf(Looper.getMainLooper()).idle()
}
