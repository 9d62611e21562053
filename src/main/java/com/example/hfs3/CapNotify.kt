/*
 * Routes broadcasts by action. UPDATE_STATUS sends the patient's answer to the server with the
 * user id and stored medTime. RECURRING_NOTIFICATION only posts the reminder again. Any other
 * action is treated as the dose alarm: it stores initialTimestamp and medTime in the 'MyApp'
 * preferences, posts the reminder and starts the repeating alarm. Those preferences are the state
 * this receiver shares with Main, and updateStatus reads medTime back from them. Every reminder
 * uses NOTIFICATION_ID, so a repeat replaces the visible one rather than stacking.
 */
package com.example.hfs3

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONObject
import java.io.IOException

class CapNotify : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        Log.d("CapNotify", "Received broadcast with action: ${intent.action}")

        // A missing status extra arrives as 0.
        when (intent.action) {
            "UPDATE_STATUS" -> updateStatus(context, intent.getIntExtra("status", 0))
            "RECURRING_NOTIFICATION" -> showNotification(context)
            else -> {
                // The dose alarm set by Main.scheduleAlarm
                context.getSharedPreferences("MyApp", Context.MODE_PRIVATE).edit()
                    .putLong("initialTimestamp", System.currentTimeMillis())
                    .putString("medTime", intent.getStringExtra("medTime"))
                    .apply()
                // The preferences are written before the reminder appears, so a tap on it finds
                // this dose's medTime and timestamp.
                showNotification(context)
                // The same action, target and request code give an equal PendingIntent, so each
                // dose alarm replaces any earlier repeating alarm instead of adding a second one.
                scheduleRecurringNotification(context)
            }
        }
    }

    private fun showNotification(context: Context) {
        // Without the permission nothing is posted and no channel is created, but the caller still
        // schedules the repeats.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            Log.e("CapNotify", "Notification permission not granted")
            return
        }
        createNotificationChannel(context)

        // The extras reach Main through the tap. CapNotifyTest launches this saved intent and
        // expects Main's dialog.
        val notificationIntent = Intent(context, Main::class.java).apply {
            putExtra("showDialog", true)
            putExtra("notificationId", NOTIFICATION_ID)
        }
        // Using NOTIFICATION_ID as request code with FLAG_UPDATE_CURRENT reuses one PendingIntent
        // and refreshes its extras.
        val pendingIntent = PendingIntent.getActivity(
            context,
            NOTIFICATION_ID,
            notificationIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_med)
            .setContentTitle("การแจ้งเตือนใหม่")
            .setContentText("ถึงเวลากินยาแล้ว")
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .build()

        NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, notification)
    }

    // Repeats the reminder until the patient answers; Main cancels it with the same intent and
    // request code.
    private fun scheduleRecurringNotification(context: Context) {
        // The first repeat fires one interval after now. For example, a dose alarm at 08:00 brings
        // reminders around 08:15, 08:30 and so on, until the alarm is cancelled.
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val intent = Intent(context, CapNotify::class.java).apply {
            action = "RECURRING_NOTIFICATION"
        }
        val pendingIntent = PendingIntent.getBroadcast(
            context,
            0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        alarmManager.setRepeating(
            AlarmManager.RTC_WAKEUP,
            System.currentTimeMillis() + REPEAT_INTERVAL,
            REPEAT_INTERVAL,
            pendingIntent
        )
    }

    private fun updateStatus(context: Context, status: Int) {
        // Reloaded because the receiver can run in a new process where the field is still null.
        AppGlobals.loadUserId(context)
        val medTime = context.getSharedPreferences("MyApp", Context.MODE_PRIVATE).getString("medTime", null)
        val json = JSONObject()
            .put("userId", AppGlobals.currentUserId)
            .put("medTime", medTime)
            .put("status", status)
            .toString()

        // The post is asynchronous and its outcome is only logged, so a failed update is not
        // retried here.
        NetworkClient.post("https://hfs-server.example:4452/updateStatus", json, object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.e("CapNotify", "Failed to update status", e)
            }

            override fun onResponse(call: Call, response: Response) {
                response.use {
                    Log.d("CapNotify", "Status $status sent, response code: ${it.code}")
                }
            }
        })
    }

    private fun createNotificationChannel(context: Context) {
        // Channels exist only from Android O. Creating one with an existing id does not duplicate
        // it, so this runs before every notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH).apply {
                description = "Notifications for medication reminders"
            }
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }
    }

    companion object {
        const val CHANNEL_ID = "medication_channel"
        const val CHANNEL_NAME = "Medication Reminder"
        const val NOTIFICATION_ID = 1002
        /**
         * 900,000 ms, which is fifteen minutes.
         */
        const val REPEAT_INTERVAL = AlarmManager.INTERVAL_FIFTEEN_MINUTES
    }
}
