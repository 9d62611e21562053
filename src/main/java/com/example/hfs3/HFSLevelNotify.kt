/*
 * Polls a server every 30 seconds for the signed-in user's HFS details and alerts the user when
 * the returned list changes and holds an entry from that user. onCreate loads the user id,
 * restores the last seen list from SharedPreferences and posts a runnable on the main looper that
 * reschedules itself. Each run sends an async POST, and its callback compares the normalized JSON
 * with that list. On a change the callback saves the list, sends an in-app broadcast with the
 * level and posts a notification that opens Main. Polling starts only once a user id is loaded and
 * stops when the service is destroyed.
 */
package com.example.hfs3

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

class HFSLevelNotify : Service() {

    private val client = OkHttpClient()
    private val handler = Handler(Looper.getMainLooper())
    private val fetchInterval: Long = 30 * 1000 // 30 seconds
    /**
     * Normalized JSON array text of the last handled response; null means nothing is known yet, so
     * the first parsed response counts as new.
     */
    private var lastFetchedData: String? = null

    private val CHANNEL_ID = "hfs_level_channel"
    /**
     * A fixed id, so each new alert replaces the previous notification instead of stacking.
     */
    private val NOTIFICATION_ID = 1001

    override fun onCreate() {
        super.onCreate()
        createNotificationChannel()
        AppGlobals.loadUserId(this)

        // Without a user there is nothing to ask for, so the service stops before any polling is
        // scheduled.
        if (AppGlobals.currentUserId == null) {
            stopSelf()
            return
        }
        // What the last start already saw, so that a new start does not report it again
        lastFetchedData = getSharedPreferences("MyApp", MODE_PRIVATE).getString("hfsDetails_${AppGlobals.currentUserId}", null)
        handler.post(fetchHFSLevelRunnable)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removes the pending run so no further fetch is scheduled.
        handler.removeCallbacks(fetchHFSLevelRunnable)
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    private val fetchHFSLevelRunnable = object : Runnable {
        override fun run() {
            fetchHFSDetails()
            // Reschedules right after enqueueing, so runs stay 30 s apart however long each
            // response takes.
            handler.postDelayed(this, fetchInterval)
        }
    }

    /**
     * Sends {"userId": id} and handles the reply on OkHttp's thread; it returns at once when no
     * user is set.
     */
    private fun fetchHFSDetails() {
        val userId = AppGlobals.currentUserId ?: return
        val json = JSONObject().apply {
            put("userId", userId)
        }

        val requestBody = json.toString().toRequestBody("application/json".toMediaTypeOrNull())

        val request = Request.Builder()
            .url("https://hfs-server.example:4452/getHFSDetails")
            .post(requestBody)
            .build()

        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.e("HFSLevelService", "Failed to fetch HFS details", e)
            }

            override fun onResponse(call: Call, response: Response) {
                response.use {
                    // A missing body skips all handling and leaves the stored list as it is.
                    val responseData = response.body?.string()
                    responseData?.let {
                        try {
                            val jsonArray = JSONArray(it)
                            // Re-serializing through JSONArray makes the comparison ignore
                            // formatting differences; text that is not a JSON array throws and is
                            // only logged.
                            val newData = jsonArray.toString()

                            // ตรวจสอบข้อมูลใหม่หรือเปลี่ยนแปลง
                            if (lastFetchedData == null || lastFetchedData != newData) {
                                Log.d("HFSLevelService", "ข้อมูลใหม่หรือข้อมูลมีการเปลี่ยนแปลง: $newData")
                                lastFetchedData = newData
                                // The key is per user and matches the one read in onCreate. Saving
                                // happens before the loop, so an entry without "from" or
                                // "hfsLevel" still leaves this list marked as seen.
                                getSharedPreferences("MyApp", MODE_PRIVATE).edit().putString("hfsDetails_$userId", newData).apply()

                                // ตรวจสอบรายการที่ตรงกับ userId
                                for (i in 0 until jsonArray.length()) {
                                    val item = jsonArray.getJSONObject(i)
                                    val from = item.getString("from")

                                    // Any change anywhere in the list leads here, and only the
                                    // first entry whose from equals the user id is reported.
                                    if (from == userId) {
                                        // Main shows its dialog for this while it is open
                                        sendBroadcast(Intent("com.example.hfs3.HFS_LEVEL_CHANGED").apply {
                                            // Restricts delivery to receivers in this app.
                                            setPackage(packageName)
                                            putExtra("hfsLevel", item.getString("hfsLevel"))
                                        })
                                        showNotification("เจ้าหน้าที่ได้ประเมินระดับอาการ HFS ของคุณแล้ว")
                                        break
                                    }
                                }
                            } else {
                                Log.d("HFSLevelService", "ข้อมูลไม่มีการเปลี่ยนแปลง")
                            }

                        } catch (e: Exception) {
                            Log.e("HFSLevelService", "Failed to parse HFS details", e)
                        }
                    }
                }
            }
        })
    }

    private fun showNotification(messageContent: String) {
        // On API 33 and later, without the runtime permission the alert is dropped with only a log
        // line.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                Log.e("HFSLevelService", "Notification permission not granted")
                return
            }
        }

        val notificationIntent = Intent(this, Main::class.java).apply {
            // NEW_TASK is needed to start an activity from a service; with CLEAR_TASK any existing
            // task of Main is cleared first.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            putExtra("showHFSLevelDialog", true)
            putExtra("dialogMessage", messageContent)
        }
        // Request code 0 with UPDATE_CURRENT reuses one PendingIntent and refreshes its extras
        // with the latest message.
        val pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_shield)
            .setContentTitle("การแจ้งเตือนใหม่")
            .setContentText(messageContent)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .build()

        with(NotificationManagerCompat.from(this)) {
            notify(NOTIFICATION_ID, notification)
        }
    }

    private fun createNotificationChannel() {
        // Channels exist only from API 26, and the channel must exist before notify so that
        // CHANNEL_ID resolves.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = "HFS Level Updates"
            val descriptionText = "Notifications for HFS level updates"
            val importance = NotificationManager.IMPORTANCE_HIGH
            val channel = NotificationChannel(CHANNEL_ID, name, importance).apply {
                description = descriptionText
            }
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }
    }

}
