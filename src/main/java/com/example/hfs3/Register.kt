/*
 * Collects a name and a password typed twice, checks them locally, then posts them as JSON to the
 * register endpoint. A blank name, an empty password field or unequal passwords stop at a toast
 * with no request sent. On success the screen finishes, returning to whatever started it. On
 * refusal it shows the server's message field when the body holds one, and a generic text
 * otherwise.
 */
package com.example.hfs3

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

class Register : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register)

        val nameEditText: EditText = findViewById(R.id.NameEditText)
        val passwordEditText: EditText = findViewById(R.id.passwordEditText)
        val confirmPasswordEditText: EditText = findViewById(R.id.confirmPasswordEditText)
        val registerButton: Button = findViewById(R.id.registerButton)

        registerButton.setOnClickListener {
            val name = nameEditText.text.toString()
            val password = passwordEditText.text.toString()
            val confirmPassword = confirmPasswordEditText.text.toString()

            when {
                // The name is checked with isBlank, so one made only of spaces is rejected. The
                // passwords are checked only with isEmpty, so spaces pass.
                name.isBlank() || password.isEmpty() || confirmPassword.isEmpty() ->
                    Toast.makeText(this, "กรุณากรอกข้อมูลให้ครบถ้วน", Toast.LENGTH_SHORT).show()
                // Compared exactly, case and spaces included.
                password != confirmPassword ->
                    Toast.makeText(this, "รหัสผ่านไม่ตรงกัน", Toast.LENGTH_SHORT).show()
                else -> registerUser(name, password)
            }
        }
    }

    private fun registerUser(name: String, password: String) {
        val json = JSONObject()
            .put("name", name)
            .put("password", password)
            .toString()

        // A network failure and a server refusal lead to different toasts, and both are shown on
        // the main thread.
        NetworkClient.post("https://app-server.example:4452/user/register", json, object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    Toast.makeText(this@Register, "การเชื่อมต่อกับเซิร์ฟเวอร์ล้มเหลว", Toast.LENGTH_SHORT).show()
                    Log.e("RegisterActivity", "Network Error: ${e.localizedMessage}")
                }
            }

            override fun onResponse(call: Call, response: Response) {
                response.use {
                    // Read on the callback thread, before use closes the response, and then handed
                    // to the UI block.
                    val responseBody = response.body?.string()
                    runOnUiThread {
                        Log.d("RegisterActivity", "Response code: ${response.code}")
                        if (response.isSuccessful) {
                            Toast.makeText(this@Register, "ลงทะเบียนสำเร็จ", Toast.LENGTH_SHORT).show()
                            finish() // Back to Login
                        } else {
                            // The server says why it refused, such as a name that is taken
                            val message = try {
                                // An empty body, a non-object body or one without message throws
                                // JSONException and falls back to the generic text. A body of
                                // {"message":"X"} shows X.
                                JSONObject(responseBody ?: "").getString("message")
                            } catch (e: JSONException) {
                                "ลงทะเบียนไม่สำเร็จ"
                            }
                            Toast.makeText(this@Register, message, Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            }
        })
    }
}
