/*
 * Shows a web video player page in a WebView and returns to Main from the back button. The page
 * comes from the VIDEO_URL extra, or a fixed default when the extra is absent. JavaScript, DOM
 * storage and playback without a tap are turned on for that page.
 */
package com.example.hfs3

import android.content.Intent
import android.os.Bundle
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageButton
import androidx.appcompat.app.AppCompatActivity

class HFSVideo : AppCompatActivity() {

    private lateinit var videoWebview: WebView
    private lateinit var backButton: ImageButton

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_hfsvideo)

        videoWebview = findViewById(R.id.videoWebview)
        backButton = findViewById(R.id.backButton)

        val webSettings: WebSettings = videoWebview.settings
        webSettings.javaScriptEnabled = true
        webSettings.domStorageEnabled = true
        webSettings.mediaPlaybackRequiresUserGesture = false

        // A plain WebViewClient keeps page loads inside this view rather than handing them to a
        // browser.
        videoWebview.webViewClient = WebViewClient()
        // The chrome client lets the page use browser features such as full-screen video.
        videoWebview.webChromeClient = WebChromeClient()

        val videoUrl = intent.getStringExtra("VIDEO_URL") ?: "https://app-server.example:4451/videoplayer"
        videoWebview.loadUrl(videoUrl)

        backButton.setOnClickListener {
            val intent = Intent(this, Main::class.java)
            startActivity(intent)
            finish()
        }
    }

    override fun onDestroy() {
        // Releases the page and its media when the screen closes.
        videoWebview.destroy()
        super.onDestroy()
    }
}
