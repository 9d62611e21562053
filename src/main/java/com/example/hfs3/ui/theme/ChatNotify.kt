/*
 * Runs as a started background service that polls the message endpoint every ten seconds for the
 * logged-in user. It counts the messages whose sender is not that user and posts a notification
 * when the count rises. The first poll only records the count, so messages already present do not
 * notify. Each later poll compares against the previous count. With no stored user id, the service
 * stops itself in onCreate. The handler loop starts in onCreate and is removed in onDestroy.
 */
package com.example.hfs3.ui.theme

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.example.hfs3.AppGlobals
import com.example.hfs3.R
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

class ChatNotify : Service() {

    /**
     * Its own OkHttpClient, separate from the NetworkClient the screens use.
     */
    private val client = OkHttpClient()
    private val handler = Handler(Looper.getMainLooper())
    private val fetchInterval: Long = 10 * 1000 // 10 seconds
    /**
     * Null until the first successful parse; afterwards, the staff-message count seen on the last
     * poll.
     */
    private var lastStaffMessageCount: Int? = null

    private val CHANNEL_ID = "chat_channel"
    /**
     * One id for every chat notification, so a newer one replaces the older.
     */
    private val NOTIFICATION_ID = 3001

    override fun onCreate() {
        super.onCreate()
        // The channel is created before the id check, so it exists even when the service stops at
        // once.
        createNotificationChannel()
        AppGlobals.loadUserId(this)

        if (AppGlobals.currentUserId == null) {
            // Returning after stopSelf keeps the polling loop from starting.
            stopSelf()
            return
        }
        handler.post(fetchMessagesRunnable)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops further polls; a request already in flight still completes.
        handler.removeCallbacks(fetchMessagesRunnable)
    }

    override fun onBind(intent: Intent?): IBinder? {
        // With no binder, the service can only be started, not bound.
        return null
    }

    private val fetchMessagesRunnable = object : Runnable {
        override fun run() {
            fetchMessages()
            handler.postDelayed(this, fetchInterval)
        }
    }

    private fun fetchMessages() {
        // Read once per poll, so the filter below uses the same id as the request.
        val userId = AppGlobals.currentUserId ?: return
        val requestBody = JSONObject().put("userId", userId).toString()
            .toRequestBody("application/json".toMediaTypeOrNull())

        val request = Request.Builder()
            .url("https://hfs-server.example:4452/getMessages")
            .post(requestBody)
            .build()

        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.e("ChatNotifyService", "Failed to fetch messages", e)
            }

            override fun onResponse(call: Call, response: Response) {
                response.use {
                    val responseData = response.body?.string() ?: return
                    try {
                        val jsonArray = JSONArray(responseData)
                        // Every message whose from differs from the user id counts as staff,
                        // including one with no from field.
                        val staffMessages = (0 until jsonArray.length())
                            .map { jsonArray.getJSONObject(it) }
                            .filter { it.optString("from") != userId }

                        // The first fetch only counts what is already there
                        val lastCount = lastStaffMessageCount
                        // Stored before the check, so each poll's count becomes the next baseline
                        // even when it falls. For example, counts of 5 then 4 set the baseline to
                        // 4, and a later 5 notifies again.
                        lastStaffMessageCount = staffMessages.size
                        Log.d("ChatNotifyService", "ข้อความจากเจ้าหน้าที่: ${staffMessages.size}")
                        // Counts of 3 and then 5 give one notification showing the newest staff
                        // message, not one notification per new message.
                        if (lastCount != null && staffMessages.size > lastCount) {
                            // The fallback text is used when the newest message has no text field,
                            // as with a picture.
                            showNotification(staffMessages.last().optString("text", "ส่งรูปภาพ"))
                        }
                    } catch (e: Exception) {
                        Log.e("ChatNotifyService", "Failed to parse messages", e)
                    }
                }
            }
        })
    }

    private fun showNotification(messageContent: String) {
        // The runtime permission exists only from Android 13 (TIRAMISU); earlier versions post
        // without the check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            Log.e("ChatNotifyService", "Notification permission not granted")
            return
        }

        val notificationIntent = Intent(this, Chat::class.java)
        // Tapping the notification opens the Chat screen.
        val pendingIntent = PendingIntent.getActivity(this, NOTIFICATION_ID, notificationIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("ข้อความใหม่จากเจ้าหน้าที่")
            .setContentText(messageContent)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .build()

        NotificationManagerCompat.from(this).notify(NOTIFICATION_ID, notification)
    }

    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(CHANNEL_ID, "Chat Messages", NotificationManager.IMPORTANCE_HIGH).apply {
                description = "Notifications for messages from staff"
            }
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }
    }
}
