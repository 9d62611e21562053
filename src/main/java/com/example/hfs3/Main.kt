/*
 * Runs the home screen for a logged-in user: it shows today's date and the user's morning and
 * evening medication times, and keeps alarms in step with them. At start it sends the user to
 * Login when no user ID is stored. Otherwise it builds the views and drawer, creates notification
 * channels, schedules photo reminders, starts two services and registers a receiver for HFS level
 * broadcasts. While the screen is resumed, a main-thread handler polls the server every five
 * seconds, and only a change in either time re-arms the two medication alarms. Notifications
 * arrive as intent extras that become a one-time popup, and the popup's OK button routes by its
 * message text.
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
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.view.Gravity
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationManagerCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.example.hfs3.ui.theme.Chat
import com.example.hfs3.ui.theme.ChatNotify
import com.google.android.material.navigation.NavigationView
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONArray

class Main : AppCompatActivity() {

    private lateinit var drawerLayout: DrawerLayout
    private lateinit var toggle: ActionBarDrawerToggle
    private lateinit var morningMedTextView: TextView
    private lateinit var eveningMedTextView: TextView
    private lateinit var medStatusLayout: LinearLayout
    /**
     * Last morning and evening times seen from the server. Both start null, so the first matching
     * response always schedules alarms, and later polls re-arm only when a value differs. They are
     * written from the network callback thread.
     */
    private var currentMorningTime: String? = null
    private var currentEveningTime: String? = null
    private val client = OkHttpClient()
    private val dateFormat = SimpleDateFormat("dd MMMM yyyy", Locale("th", "TH"))
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Milliseconds between polls while resumed. pollingRunnable reposts itself with this delay
     * until onPause or onDestroy removes it.
     */
    private val pollingInterval: Long = 5000
    /**
     * Guards onDestroy: when onCreate returns early for a missing user the receiver is never
     * registered, and unregistering an unregistered receiver throws IllegalArgumentException.
     */
    private var isReceiverRegistered = false

    /**
     * Fetches now and then reschedules itself on the main looper. onResume starts the loop and
     * onPause removes it, so polling only runs while the screen is in front.
     */
    private val pollingRunnable = object : Runnable {
        override fun run() {
            fetchAlarmTimeAndSetAlarm()
            handler.postDelayed(this, pollingInterval)
        }
    }

    /**
     * Broadcasts without the hfsLevel extra are ignored. The popup text starts with the same word
     * that handleDialogAction looks for, so OK opens HFSLevel.
     */
    private val hfsLevelReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val hfsLevelMessage = intent?.getStringExtra("hfsLevel")
            hfsLevelMessage?.let {
                showPopupDialog("คำวินิจฉัยมาแล้ว: $it")
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Load the stored user ID
        AppGlobals.loadUserId(this)

        // Returns before setContentView, so none of the lateinit views are set. The finishing
        // activity then goes on to onDestroy, which touches no view.
        if (AppGlobals.currentUserId == null) {
            showToast("User not logged in")
            navigateToLoginActivity()
            return
        }

        setContentView(R.layout.activity_main)

        // Initialize Views and Setup
        requestNotificationPermission()
        initViews()
        setupNavigationDrawer()
        setupButtons()
        // The fetch is asynchronous, and its callback posts text to the views that initViews has
        // already bound.
        fetchAlarmTimeAndSetAlarm()
        createNotificationChannels()
        checkPhotoTakenDate()
        startRequiredServices()

        // Register the BroadcastReceiver as not exported
        registerReceiver(hfsLevelReceiver, IntentFilter("com.example.hfs3.HFS_LEVEL_CHANGED"), RECEIVER_NOT_EXPORTED)
        isReceiverRegistered = true
    }

    // The reminders and alerts post notifications, which need this grant from API 33 on
    private fun requestNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
        }
    }

    private fun initViews() {
        morningMedTextView = findViewById(R.id.morningMedTextView)
        eveningMedTextView = findViewById(R.id.eveningMedTextView)
        medStatusLayout = findViewById(R.id.medStatusLayout)
        val dateTextView: TextView = findViewById(R.id.dateTextView)
        val currentDate = dateFormat.format(Date())
        dateTextView.text = "วันที่ $currentDate"
    }

    private fun setupNavigationDrawer() {
        drawerLayout = findViewById(R.id.drawerLayout)
        val navigationView: NavigationView = findViewById(R.id.navigationView)
        navigationView.menu.findItem(R.id.home).isVisible = false
        toggle = ActionBarDrawerToggle(this, drawerLayout, R.string.navigation_drawer_open, R.string.navigation_drawer_close)
        drawerLayout.addDrawerListener(toggle)
        toggle.syncState()

        // Returning true marks every tap as handled, including ids outside the listed ones.
        navigationView.setNavigationItemSelectedListener { menuItem ->
            when (menuItem.itemId) {
                R.id.nav_hfs -> navigateTo(HFSPhoto::class.java)
                R.id.nav_hfslv -> navigateTo(HFSLevel::class.java)
                R.id.video -> navigateTo(HFSVideo::class.java)
                R.id.ebook -> navigateTo(HFSManual::class.java)
                R.id.nav_logout -> logout()
            }
            true
        }
    }

    private fun setupButtons() {
        findViewById<Button>(R.id.chatButton).setOnClickListener {
            navigateTo(Chat::class.java)
        }

        findViewById<ImageButton>(R.id.hamburgerMenu).setOnClickListener {
            drawerLayout.openDrawer(Gravity.LEFT)
        }
    }

    /**
     * A zero startDate means none was stored, so now becomes the start date and the reminders are
     * scheduled. Later launches schedule again only if the isReminderScheduled flag was never set.
     * The 08:00 default applies when no morning time is stored.
     */
    private fun checkPhotoTakenDate() {
        val sharedPref = getSharedPreferences("MyApp", MODE_PRIVATE)
        val startDate = sharedPref.getLong("startDate", 0L)
        val morningTime = sharedPref.getString("morningTime", "08:00")

        if (startDate == 0L) {
            val currentStartDate = System.currentTimeMillis()
            sharedPref.edit().putLong("startDate", currentStartDate).apply()
            if (morningTime != null) {
                schedulePhotoReminder(currentStartDate, morningTime)
                sharedPref.edit().putBoolean("isReminderScheduled", true).apply()
            } else {
                Log.e("MainActivity", "Morning time is null, cannot schedule reminder")
            }
        } else {
            val isReminderScheduled = sharedPref.getBoolean("isReminderScheduled", false)
            if (!isReminderScheduled) {
                if (morningTime != null) {
                    schedulePhotoReminder(startDate, morningTime)
                    sharedPref.edit().putBoolean("isReminderScheduled", true).apply()
                } else {
                    Log.e("MainActivity", "Morning time is null, cannot schedule reminder")
                }
            }
        }
    }

    private fun schedulePhotoReminder(startDate: Long, morningTime: String) {
        val alarmManager = getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val intent = Intent(this, PhotoNotify::class.java).apply {
            putExtra("notificationType", "photoReminder")
        }

        // Expects HH:mm, so 08:00 gives hour 8 and minute 0.
        val (morningHour, morningMinute) = morningTime.split(":").map { it.toInt() }
        // Day offsets from the start date. Each index (0, 1, 2) becomes its PendingIntent's
        // request code, so the three alarms stay distinct and a re-run replaces them rather than
        // adding more.
        val reminderDays = listOf(0, 8, 14)

        reminderDays.forEachIndexed { index, day ->
            val calendar = Calendar.getInstance().apply {
                timeInMillis = startDate
                add(Calendar.DATE, day)
                // Day 0 ignores the morning time and fires 30 seconds after scheduling. Day 8 with
                // a start on day d and a time of 08:00 fires at 08:00 on day d+8.
                if (day == 0) {
                    timeInMillis = System.currentTimeMillis() + 30 * 1000 // 30 seconds from now
                } else {
                    set(Calendar.HOUR_OF_DAY, morningHour)
                    set(Calendar.MINUTE, morningMinute)
                    set(Calendar.SECOND, 0)
                    set(Calendar.MILLISECOND, 0)
                }
            }

            // Past times are skipped, which matters when scheduling resumes from an older
            // startDate. Day 0 is always in the future, but day 8 is dropped once its moment has
            // passed.
            if (calendar.timeInMillis <= System.currentTimeMillis()) {
                Log.e("MainActivity", "เวลาการแจ้งเตือนอยู่ในอดีต ข้ามสำหรับวันที่ $day")
            } else {
                val reminderDate = calendar.time
                val formattedDate = SimpleDateFormat("dd MMM yyyy HH:mm:ss", Locale("th", "TH")).format(reminderDate)
                Log.d("MainActivity", "ตั้งค่าการแจ้งเตือนสำหรับวันที่ $day: $formattedDate")

                val pendingIntent = PendingIntent.getBroadcast(
                    this,
                    index,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, calendar.timeInMillis, pendingIntent)
            }
        }
    }

    /**
     * setIntent makes the following onResume read this same intent. Its dialog extras have already
     * been removed by checkForDialogIntent, so the popup appears only once.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        if (intent.hasExtra("notificationId")) {
            val notificationId = intent.getIntExtra("notificationId", -1)
            if (notificationId != -1) { // Ensure valid notificationId
                NotificationManagerCompat.from(this).cancel(notificationId)
            }
        }
        checkForDialogIntent(intent)
    }

    /**
     * Makes an asynchronous GET for all users. The callbacks run on OkHttp's worker thread, so UI
     * changes must be posted. Failures and non-success codes are only logged, and the next poll
     * tries again.
     */
    private fun fetchAlarmTimeAndSetAlarm() {
        val request = Request.Builder().url("https://hfs-server.example:4452/getusers").build()
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                e.printStackTrace()
                Log.e("fetchAlarmTimeAndSetAlarm", "Failed to fetch users", e)
            }

            override fun onResponse(call: Call, response: Response) {
                // use closes the response on every path.
                response.use {
                    if (it.isSuccessful) {
                        val responseBody = it.body?.string()
                        responseBody?.let { body ->
                            handleUserResponse(body)
                        } ?: run {
                            Log.e("fetchAlarmTimeAndSetAlarm", "Response body is null")
                        }
                    } else {
                        Log.e("fetchAlarmTimeAndSetAlarm", "Unsuccessful response: ${it.code}")
                    }
                }
            }
        })
    }

    /**
     * Parses the body as a JSON array of user objects and stops at the first one whose _id equals
     * the stored user ID. If none matches, nothing changes. optString yields an empty string for a
     * missing field.
     */
    private fun handleUserResponse(responseBody: String) {
        val jsonArray = JSONArray(responseBody)
        val currentUserId = AppGlobals.currentUserId

        for (i in 0 until jsonArray.length()) {
            val userObject = jsonArray.getJSONObject(i)
            if (userObject.optString("_id") == currentUserId) {
                val morningTime = userObject.optString("morningTime")
                val eveningTime = userObject.optString("eveningTime")

                if (morningTime != currentMorningTime || eveningTime != currentEveningTime) {
                    // Text views may only be changed on the main thread, while this code runs on
                    // the network thread.
                    runOnUiThread {
                        morningMedTextView.text = "ยาเช้า: $morningTime น."
                        eveningMedTextView.text = "ยาเย็น: $eveningTime น."
                    }
                    currentMorningTime = morningTime
                    currentEveningTime = eveningTime

                    // Request codes 0 and 1 keep the morning and evening alarms apart. A repeat
                    // call for the same code replaces that dose's pending alarm.
                    scheduleAlarm(morningTime, 0)
                    scheduleAlarm(eveningTime, 1)
                }
                break
            }
        }
    }

    /**
     * Arms one exact wake-up alarm for the next occurrence of HH:mm. The alarm goes to CapNotify
     * carrying the time string.
     */
    private fun scheduleAlarm(time: String, requestCode: Int) {
        // A dose with no time set (an empty value) gets no alarm
        val (hour, minute) = time.split(":").map { it.toIntOrNull() ?: return }
        val calendar = Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, hour)
            set(Calendar.MINUTE, minute)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }

        // Moves a time already passed today to tomorrow. At 09:00, a time of 07:30 becomes 07:30
        // tomorrow, while 20:00 stays today.
        if (calendar.before(Calendar.getInstance())) {
            calendar.add(Calendar.DATE, 1)
        }

        val alarmManager = getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val intent = Intent(this, CapNotify::class.java).apply {
            putExtra("medTime", time)
        }
        // PendingIntents match on request code and intent (component and action), not on extras.
        // So FLAG_UPDATE_CURRENT rewrites medTime in the existing one, and the new alarm replaces
        // the old.
        val pendingIntent = PendingIntent.getBroadcast(
            this,
            requestCode,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // From API 23 this alarm may also fire while the device is in Doze idle.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.timeInMillis, pendingIntent)
        } else {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, calendar.timeInMillis, pendingIntent)
        }
    }

    private fun createNotificationChannels() {
        // Channels exist only from API 26, and earlier versions need none. Creating a channel
        // whose ID already exists keeps the importance and sound the user has set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channels = listOf(
                createNotificationChannel("photo_reminder_channel", "Photo Reminder", "Channel for photo reminders"),
                createNotificationChannel("medication_channel", "Medication Reminder", "Channel for medication reminders"),
                createNotificationChannel("hfs_level_channel", "HFS Level Updates", "Channel for HFS Level updates")
            )

            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            channels.forEach { channel ->
                notificationManager.createNotificationChannel(channel)
            }
        }
    }

    private fun createNotificationChannel(channelId: String, name: String, description: String): NotificationChannel {
        return NotificationChannel(channelId, name, NotificationManager.IMPORTANCE_HIGH).apply {
            this.description = description
            setSound(Settings.System.DEFAULT_NOTIFICATION_URI, null)
            enableLights(true)
            lightColor = Color.BLUE
            enableVibration(true)
        }
    }

    private fun startRequiredServices() {
        startService(Intent(this, ChatNotify::class.java))
        startService(Intent(this, HFSLevelNotify::class.java))
    }

    override fun onResume() {
        super.onResume()
        // Posts without delay, so a fetch runs on every resume and then every pollingInterval.
        handler.post(pollingRunnable)
        checkForDialogIntent(intent) // Ensure dialogs are shown when the activity resumes
    }

    override fun onPause() {
        super.onPause()
        handler.removeCallbacks(pollingRunnable)
    }

    override fun onDestroy() {
        super.onDestroy()
        handler.removeCallbacks(pollingRunnable)
        if (isReceiverRegistered) {
            unregisterReceiver(hfsLevelReceiver)
            isReceiverRegistered = false
        }
    }

    /**
     * Clears the notification that was tapped, then shows at most one popup. It picks the first
     * true flag in the order medication, photo, HFS level.
     */
    private fun checkForDialogIntent(intent: Intent) {
        if (intent.hasExtra("notificationId")) {
            val notificationId = intent.getIntExtra("notificationId", -1)
            if (notificationId != -1) { // Ensure valid notificationId
                NotificationManagerCompat.from(this).cancel(notificationId)
            }
        }

        when {
            intent.getBooleanExtra("showDialog", false) -> showPopupDialog("ถึงเวลากินยาแล้ว")
            intent.getBooleanExtra("showPhotoReminderDialog", false) -> showPopupDialog("ถึงเวลาถ่ายรูปแล้ว")
            intent.getBooleanExtra("showHFSLevelDialog", false) -> showPopupDialog("คำวินิจฉัยอาการ HFS มาแล้ว")
        }
        // Shown once: a later resume finds no dialog left to show
        listOf("showDialog", "showPhotoReminderDialog", "showHFSLevelDialog").forEach { intent.removeExtra(it) }
    }

    private fun showPopupDialog(message: String) {
        AlertDialog.Builder(this)
            .setTitle("การแจ้งเตือน")
            .setMessage(message)
            .setPositiveButton("OK") { dialog, _ ->
                dialog.dismiss()
                handleDialogAction(message)
            }
            .setCancelable(false)
            .show()
    }

    /**
     * Routes by message text. The photo message contains ถ่ายรูป and both HFS messages contain
     * คำวินิจฉัย. The medication message matches neither, so it falls to the else branch.
     */
    private fun handleDialogAction(message: String) {
        when {
            message.contains("ถ่ายรูป") -> navigateTo(HFSPhoto::class.java)
            message.contains("คำวินิจฉัย") -> navigateTo(HFSLevel::class.java)
            else -> {
                val initialTimestamp = getSharedPreferences("MyApp", Context.MODE_PRIVATE)
                    .getLong("initialTimestamp", 1)
                val currentTimestamp = System.currentTimeMillis()

                // Six hours is 21,600,000 ms. An initialTimestamp two hours old gives 7,200,000,
                // which is under the limit, so status 2 is broadcast. Either way the recurring
                // alarm is cancelled afterward.
                if (currentTimestamp - initialTimestamp < 6 * 60 * 60 * 1000) {
                    Intent(this, CapNotify::class.java).apply {
                        action = "UPDATE_STATUS"
                        putExtra("status", 2)
                    }.also {
                        sendBroadcast(it)
                    }
                    cancelRecurringNotifications(this)
                } else {
                    Intent(this, CapNotify::class.java).apply {
                        action = "UPDATE_STATUS"
                        putExtra("status", 0)
                    }.also {
                        sendBroadcast(it)
                    }
                    cancelRecurringNotifications(this)
                }
            }
        }
    }

    /**
     * Rebuilds a PendingIntent so AlarmManager can match and cancel the alarm that uses it. It
     * must equal that alarm's component, its RECURRING_NOTIFICATION action and its request code 0.
     * The action keeps it from matching scheduleAlarm's morning intent, which also uses request
     * code 0.
     */
    private fun cancelRecurringNotifications(context: Context) {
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
        alarmManager.cancel(pendingIntent)
    }

    private fun navigateTo(activityClass: Class<*>) {
        val intent = Intent(this, activityClass)
        startActivity(intent)
    }

    /**
     * CLEAR_TOP with NEW_TASK starts Login and drops any activities above it. finish removes this
     * screen, so Back does not return to it.
     */
    private fun navigateToLoginActivity() {
        val intent = Intent(this, Login::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
        }
        startActivity(intent)
        finish()
    }

    /**
     * The stored ID is cleared first, so any later onCreate of this screen sends the user back to
     * Login.
     */
    private fun logout() {
        // Clear the current user ID
        AppGlobals.clearUserId(this)

        // Go to the login screen
        navigateTo(Login::class.java)
        finish()
    }

    private fun showToast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }
}
