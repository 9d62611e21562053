/*
 * Signs a user in against the server and sends them to the next screen. onCreate first looks for a
 * stored user ID and, when one exists, goes straight to Main without setting up the form.
 * Otherwise a tap on login sends the name and password through NetworkClient. The reply comes back
 * on a background thread, so loginUser moves all UI work onto the main thread. It saves the
 * returned user ID, then sends first-time users to the video screen and everyone else to Main.
 */
package com.example.hfs3

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException

class Login : AppCompatActivity() {


    private lateinit var dbHelper: DatabaseHelper

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        // Load the user ID
        AppGlobals.loadUserId(this)

        // Check if the user is already logged in by checking the user ID
        if (AppGlobals.currentUserId != null) {
            navigateToMainActivity()  // If already logged in, navigate directly
            return  // Exit onCreate to prevent unnecessary execution
        }

        val nameEditText: EditText = findViewById(R.id.NameEditText)
        val passwordEditText: EditText = findViewById(R.id.passwordEditText)
        val loginButton: Button = findViewById(R.id.loginButton)
        val registerButton: Button = findViewById(R.id.registerButton)
        dbHelper = DatabaseHelper(this)

        loginButton.setOnClickListener {
            val name = nameEditText.text.toString()
            val password = passwordEditText.text.toString()
            loginUser(name, password)
        }
        registerButton.setOnClickListener {
            val intent = Intent(this, Register::class.java)
            startActivity(intent)
        }
    }

    /**
     * Nothing here blocks: the request is queued and the result is handled only inside the two
     * callback methods below.
     */
    private fun loginUser(name: String, password: String) {
        // Build the body with JSONObject so the values are escaped
        val json = JSONObject()
            .put("name", name)
            .put("password", password)
            .toString()

        NetworkClient.post("https://app-server.example:4452/user/login", json, object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // OkHttp calls back on a background thread, so the toast must be posted to the UI
                // thread.
                runOnUiThread {
                    Toast.makeText(this@Login, "การเชื่อมต่อกับเซิร์ฟเวอร์ล้มเหลว", Toast.LENGTH_SHORT).show()
                    Log.e("LoginActivity", "Network Error: ${e.localizedMessage}")
                }
            }

            override fun onResponse(call: Call, response: Response) {
                // use closes the response when the block ends. The body is read here, off the UI
                // thread, and only the resulting text is handed to the UI block.
                response.use {
                    val responseBody = response.body?.string()
                    runOnUiThread {
                        Log.d("LoginActivity", "Response code: ${response.code}")
                        Log.d("LoginActivity", "Response body: $responseBody")

                        // A status outside 200 to 299, or a missing body, is treated as wrong
                        // credentials and shows the same message as any rejection.
                        if (response.isSuccessful && responseBody != null) {
                            try {
                                val jsonObject = JSONObject(responseBody)

                                // Extract necessary data
                                val isFirstLogin = jsonObject.getBoolean("isFirstLogin")
                                val currentUserId = jsonObject.getJSONObject("user").getString("_id")


                                AppGlobals.saveUserId(this@Login, currentUserId)

                                // The start timestamp and a false isReminderScheduled flag are
                                // written only on a first login, so later logins keep the original
                                // start date.
                                if (isFirstLogin) {
                                    // Record the start date
                                    val sharedPref = this@Login.getSharedPreferences("MyApp", Context.MODE_PRIVATE)
                                    with(sharedPref.edit()) {
                                        putLong("startDate", System.currentTimeMillis())
                                        putBoolean("isReminderScheduled", false)  // Reminder not scheduled yet
                                        apply()
                                    }

                                    // Start the video activity for first-time login
                                    startActivity(Intent(this@Login, HFSVideoForExam::class.java))
                                } else {
                                    // Start Main for other logins
                                    navigateToMainActivity()
                                }

                                // Runs on both branches, so after a successful login the back
                                // button does not return to the form.
                                finish() // Close login activity
                            } catch (e: JSONException) {
                                Log.e("LoginActivity", "Failed to parse login response", e)
                                Toast.makeText(this@Login, "Error parsing server response", Toast.LENGTH_SHORT).show()
                            }
                        } else {
                            Toast.makeText(this@Login, "ชื่อหรือรหัสผ่านไม่ถูกต้อง", Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            }
        })
    }


    private fun navigateToMainActivity() {
        val mainIntent = Intent(this, Main::class.java)
        startActivity(mainIntent)
        finish()  // Close the login activity to prevent coming back to it
    }
}
