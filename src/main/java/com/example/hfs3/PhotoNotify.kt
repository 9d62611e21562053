/*
 * Turns a broadcast into a photo reminder notification that opens Main when tapped. onReceive
 * checks the notification permission first. After that, only the type "photoReminder" leads to
 * creating the channel and posting the notification, and any other type is just logged. The posted
 * notification carries extras that tell Main which dialog to show and which notification was
 * tapped.
 */
package com.example.hfs3

import android.Manifest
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

class PhotoNotify : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        Log.d("NotificationReceiver", "Received broadcast with notificationType: ${intent.getStringExtra("notificationType")}")

        val notificationType = intent.getStringExtra("notificationType")
        // Without the POST_NOTIFICATIONS permission granted, nothing is posted and the broadcast
        // is only logged.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
            when (notificationType) {
                "photoReminder" -> {
                    // The channel is created before every post. Creating a channel that already
                    // exists does not add a second one.
                    createNotificationChannel(context)
                    showNotification(context, "ถึงเวลาถ่ายรูปแล้ว", R.drawable.ic_camera, NOTIFICATION_ID, "showPhotoReminderDialog")
                }
                else -> Log.e("NotificationReceiver", "Unknown notification type")
            }
        } else {
            Log.e("NotificationReceiver", "Notification permission not granted")
        }
    }

    private fun createNotificationChannel(context: Context) {
        // Notification channels exist only from Android 8.0 (API 26) on, so older versions skip
        // this step.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val importance = NotificationManager.IMPORTANCE_HIGH
            val channel = NotificationChannel(CHANNEL_ID, CHANNEL_NAME, importance).apply {
                description = "Notifications for photo reminders"
            }
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }
    }

    private fun showNotification(context: Context, message: String, iconResId: Int, notificationId: Int, dialogType: String) {
        val notificationIntent = Intent(context, Main::class.java).apply {
            // The extra's key is the dialogType argument itself, with true as its value, for
            // example "showPhotoReminderDialog" set to true.
            putExtra(dialogType, true)
            putExtra("notificationId", notificationId)
        }

        // notificationId also serves as the request code. FLAG_UPDATE_CURRENT replaces the extras
        // of an existing matching PendingIntent instead of keeping the old ones.
        val pendingIntent = PendingIntent.getActivity(
            context,
            notificationId,
            notificationIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(iconResId)
            .setContentTitle("การแจ้งเตือนใหม่")
            .setContentText(message)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .build()

        // The reminder is always posted with ID 2001, so a new one replaces any reminder still
        // showing instead of stacking beside it.
        NotificationManagerCompat.from(context).notify(notificationId, notification)
    }

    companion object {
        const val CHANNEL_ID = "photo_reminder_channel"
        const val CHANNEL_NAME = "Photo Reminder Notifications"
        const val NOTIFICATION_ID = 2001
    }
}
