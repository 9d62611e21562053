/*
 * Shows the signed-in user's latest HFS level, fetched from a server, with today's date and a
 * navigation drawer. onCreate loads the user id and sends the user to Login if there is none;
 * otherwise it fills the date, wires the buttons and drawer, and starts a fetch. onResume repeats
 * the fetch and sets an "active" flag in HFSMedPrefs, which onPause clears. The fetch posts the
 * user id, picks the newest record sent by this user, and redraws the text only when the level
 * differs from currentHfsLevel. clearStoredData resets that same field and the preferences before
 * returning home.
 */
package com.example.hfs3

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.MenuItem
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.drawerlayout.widget.DrawerLayout
import com.google.android.material.navigation.NavigationView
import java.io.IOException
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class HFSLevel : AppCompatActivity() {
    private lateinit var drawerLayout: DrawerLayout
    private lateinit var toggle: ActionBarDrawerToggle
    private lateinit var diagnosisTextView: TextView
    private lateinit var backHomeButton: Button
    /**
     * A single client per activity instance, reused by every fetch so all requests share its
     * connection pool.
     */
    private val client = OkHttpClient()
    /**
     * Stays null only when AppGlobals has no id; onCreate then finishes the activity and returns
     * before any fetch or drawer setup runs.
     */
    private var currentUserId: String? = null
    /**
     * -1 means no level is shown yet. A fetch redraws only when it finds a different level, and
     * clearStoredData sets it back to -1.
     */
    private var currentHfsLevel: Int = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_hfslevel)

        diagnosisTextView = findViewById(R.id.diagnosisTextView)
        backHomeButton = findViewById(R.id.backHomeButton)

        // Load current user ID
        AppGlobals.loadUserId(this)
        // Read after loadUserId so that the id loaded for this context is the one used.
        currentUserId = AppGlobals.getCurrentUserId()

        // With no user, a toast is shown and Login opens with clear-top flags; the return keeps
        // the fetch and drawer setup from running.
        if (currentUserId == null) {
            Toast.makeText(this, "ไม่พบข้อมูลผู้ใช้ กรุณาเข้าสู่ระบบใหม่", Toast.LENGTH_SHORT).show()
            navigateToLoginActivity()
            return
        }

        val dateTextView: TextView = findViewById(R.id.dateTextView)
        // The Thai locale gives Thai month names in the "day month-name year" pattern shown in
        // dateTextView.
        val currentDate = SimpleDateFormat("dd MMMM yyyy", Locale("th", "TH")).format(Date())
        dateTextView.text = "วันที่ $currentDate"

        backHomeButton.setOnClickListener {
            clearDiagnosisAndGoHome()
        }

        // onResume also fetches, so on first launch two requests go out; the currentHfsLevel check
        // stops the second one from redrawing when the level is unchanged.
        fetchEstimationData()

        setupNavigationDrawer()
        setupButtons()
    }

    override fun onResume() {
        super.onResume()
        // บันทึกสถานะ Activity ลงใน SharedPreferences
        val sharedPref = getSharedPreferences("HFSMedPrefs", Context.MODE_PRIVATE)
        // Marks this screen as in the foreground under isHFSMedActive; onPause writes false to the
        // same key.
        sharedPref.edit().putBoolean("isHFSMedActive", true).apply()

        fetchEstimationData()
    }

    override fun onPause() {
        super.onPause()
        // อัปเดตสถานะ Activity เมื่อไม่อยู่ด้านหน้า
        val sharedPref = getSharedPreferences("HFSMedPrefs", Context.MODE_PRIVATE)
        sharedPref.edit().putBoolean("isHFSMedActive", false).apply()
    }

    private fun setupNavigationDrawer() {
        drawerLayout = findViewById(R.id.drawerLayout)
        val navigationView = findViewById<NavigationView>(R.id.navigationView)
        val menu = navigationView.menu

        // Both HFS entries are hidden, so the item listener below only handles the remaining menu
        // ids.
        menu.findItem(R.id.nav_hfs).isVisible = false
        menu.findItem(R.id.nav_hfslv).isVisible = false

        // syncState matches the toggle's indicator to the drawer's current open or closed state.
        toggle = ActionBarDrawerToggle(this, drawerLayout, R.string.navigation_drawer_open, R.string.navigation_drawer_close)
        drawerLayout.addDrawerListener(toggle)
        toggle.syncState()

        navigationView.setNavigationItemSelectedListener { menuItem: MenuItem ->
            when (menuItem.itemId) {
                R.id.home -> navigateTo(Main::class.java)
                R.id.video -> navigateTo(HFSVideo::class.java)
                R.id.ebook -> navigateTo(HFSManual::class.java)
                R.id.nav_logout -> logout()
            }
            // The drawer closes after any tap, even on ids the when does not match; returning true
            // marks the item as handled.
            drawerLayout.closeDrawer(Gravity.LEFT)
            true
        }
    }

    private fun setupButtons() {
        findViewById<ImageButton>(R.id.hamburgerMenu).setOnClickListener {
            // This depends on setupNavigationDrawer having run first, because that is where the
            // lateinit drawerLayout is assigned.
            drawerLayout.openDrawer(Gravity.LEFT)
        }
    }

    private fun clearDiagnosisAndGoHome() {
        // Stored data is cleared before leaving, so Main is reached with HFSMedPrefs emptied.
        clearStoredData()
        navigateToMainActivity()
    }

    private fun clearStoredData() {
        val sharedPref = getSharedPreferences("HFSMedPrefs", Context.MODE_PRIVATE)
        // clear() removes every key in HFSMedPrefs, including isHFSMedActive and lastUpdateDate.
        sharedPref.edit().clear().apply()
        // With -1 restored, the next fetch redraws even if the server returns the same level as
        // before.
        currentHfsLevel = -1
        diagnosisTextView.text = ""
    }

    private fun fetchEstimationData() {
        val json = JSONObject().apply {
            put("userId", currentUserId)
        }
        val requestBody = json.toString().toRequestBody("application/json".toMediaTypeOrNull())

        val request = Request.Builder()
            .url("https://hfs-server.example:4452/getHFSDetails")
            .post(requestBody)
            .build()

        // enqueue runs the call and both callbacks off the main thread, so every toast and view
        // change is wrapped in runOnUiThread.
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    Log.e("HFSMedActivity", "Failed to fetch data", e)
                    Toast.makeText(this@HFSLevel, "Failed to fetch data: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            }

            override fun onResponse(call: Call, response: Response) {
                // use closes the response on every path, including early exits caused by
                // exceptions.
                response.use { // Ensuring the response is closed properly
                    if (response.isSuccessful) {
                        val responseBody = response.body?.string()
                        responseBody?.let {
                            try {
                                val jsonArray = JSONArray(it)
                                var latestHfsLevel = -1
                                var latestDateTime: Date? = null
                                // Each record's date and time are joined with a space and parsed
                                // with the pattern dd/MM/yyyy HH:mm.
                                val dateTimeFormat = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault())

                                // This keeps the level of the newest record whose "from" equals
                                // the current user. For example, records (user, level 2, 10:00)
                                // and (user, level 3, 09:00) on the same day give 2. Equal
                                // timestamps keep the earlier record in the array. A missing key
                                // throws JSONException, which abandons the whole array.
                                for (i in 0 until jsonArray.length()) {
                                    val jsonObject = jsonArray.getJSONObject(i)
                                    val fromUserId = jsonObject.getString("from")
                                    val hfsLevel = jsonObject.getInt("hfsLevel")
                                    val time = jsonObject.getString("time")
                                    val date = jsonObject.getString("date")

                                    val dateTimeString = "$date $time"
                                    val dateTime = try {
                                        dateTimeFormat.parse(dateTimeString)
                                    } catch (e: ParseException) {
                                        Log.e("HFSMedActivity", "Invalid date format: $dateTimeString", e)
                                        // A record with a bad date is skipped alone; the loop goes
                                        // on with the next record.
                                        continue
                                    }

                                    if (dateTime != null && fromUserId == currentUserId && (latestDateTime == null || dateTime.after(latestDateTime))) {
                                        latestDateTime = dateTime
                                        latestHfsLevel = hfsLevel
                                    }
                                }

                                // A matched level equal to the one shown does nothing and shows no
                                // toast; -1 here means no record matched the user.
                                if (latestHfsLevel != -1 && latestHfsLevel != currentHfsLevel) {
                                    currentHfsLevel = latestHfsLevel // Update currentHfsLevel
                                    // This runs on the callback thread; apply() saves the
                                    // timestamp asynchronously.
                                    saveLastUpdateDate() // Update the last update date
                                    runOnUiThread {
                                        updateDiagnosisTextView(latestHfsLevel)
                                    }
                                } else if (latestHfsLevel == -1) {
                                    runOnUiThread {
                                        Toast.makeText(this@HFSLevel, "No matching data for the current user", Toast.LENGTH_SHORT).show()
                                    }
                                }
                            } catch (e: JSONException) {
                                Log.e("HFSMedActivity", "Failed to parse response", e)
                                runOnUiThread {
                                    Toast.makeText(this@HFSLevel, "Error processing data", Toast.LENGTH_SHORT).show()
                                }
                            }
                        }
                    } else {
                        // A response outside the 2xx range shows the HTTP reason phrase; its body
                        // is not read.
                        runOnUiThread {
                            Toast.makeText(this@HFSLevel, "Failed to fetch data: ${response.message}", Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            }
        })
    }

    private fun saveLastUpdateDate() {
        val sharedPref = getSharedPreferences("HFSMedPrefs", Context.MODE_PRIVATE)
        sharedPref.edit().putLong("lastUpdateDate", System.currentTimeMillis()).apply()
    }

    private fun updateDiagnosisTextView(hfsLevel: Int) {
        // Levels 1–3 map to severity descriptions and 5 has its own message; any other value,
        // including 4, falls to the unknown-level text.
        val diagnosisText = when (hfsLevel) {
            1 -> "HFS ระดับที่ 1 \nความรุนแรงน้อย:\nผิวหนังมีการเปลี่ยนแปลงเล็กน้อย สีผิวตามฝ่ามือฝ่าเท้ามีสีคล้ำ ไม่มีอาการเจ็บปวด"
            2 -> "HFS ระดับที่ 2 \nความรุนแรงปานกลาง:\nมีอาการปวดร่วมด้วยและกระทบกับกิจวัตรประจำวัน"
            3 -> "HFS ระดับที่ 3 \nความรุนแรงมาก:\nมีอาการปวดรุนแรงและกระทบต่อการดูแลตนเอง"
            5 -> "ไม่พบอาการ"
            else -> "ไม่ทราบระดับ HFS"
        }

        diagnosisTextView.text = diagnosisText
    }

    private fun navigateTo(activityClass: Class<*>) {
        val intent = Intent(this, activityClass)
        startActivity(intent)
    }

    private fun navigateToMainActivity() {
        val intent = Intent(this, Main::class.java)
        // CLEAR_TOP reuses an existing Main and removes the activities above it; finish() then
        // drops this screen.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        startActivity(intent)
        finish()
    }

    private fun navigateToLoginActivity() {
        val intent = Intent(this, Login::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        startActivity(intent)
        finish()
    }

    private fun logout() {
        // Unlike navigateToLoginActivity, logout starts Login without clear-top flags and finishes
        // only this activity.
        AppGlobals.clearUserId(this)
        navigateTo(Login::class.java)
        finish()
    }
}
