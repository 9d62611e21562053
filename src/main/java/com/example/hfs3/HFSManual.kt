/*
 * Shows a web page in a WebView, taken from the WEB_URL extra or a default handbook address, with
 * JavaScript, DOM storage and pinch zoom on but no on-screen zoom buttons. System back steps
 * through the page history before leaving, while the toolbar button starts Main and finishes this
 * screen.
 */
package com.example.hfs3

import android.content.Intent
import android.os.Bundle
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageButton
import androidx.appcompat.app.AppCompatActivity

class HFSManual : AppCompatActivity() {

    private lateinit var urlWebView: WebView
    private lateinit var backButton: ImageButton

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_hfsmanual)

        // เชื่อมต่อ UI
        urlWebView = findViewById(R.id.urlWebView)
        backButton = findViewById(R.id.backButton)

        // ตั้งค่า WebView
        val webSettings: WebSettings = urlWebView.settings
        webSettings.javaScriptEnabled = true
        webSettings.domStorageEnabled = true
        webSettings.setSupportZoom(true)
        webSettings.builtInZoomControls = true
        webSettings.displayZoomControls = false

        // ตั้ง WebViewClient สำหรับจัดการการโหลดหน้า
        urlWebView.webViewClient = WebViewClient()

        // รับ URL จาก Intent
        val urlToLoad = intent.getStringExtra("WEB_URL") ?: "https://hfs-server.example:4451/handbook"
        urlWebView.loadUrl(urlToLoad)

        // ปุ่ม Back
        backButton.setOnClickListener {
            val intent = Intent(this, Main::class.java)
            startActivity(intent)
            finish()  // ปิด HFSManual นี้
        }
    }

    override fun onBackPressed() {
        if (urlWebView.canGoBack()) {
            urlWebView.goBack()
        } else {
            super.onBackPressed()
        }
    }

    override fun onDestroy() {
        // Releases the WebView before the activity goes away.
        urlWebView.destroy()
        super.onDestroy()
    }
}
