/*
 * Shows a web page, by default a video player, in a WebView, with a button that opens the quiz
 * screen. onCreate sets up the views and loads the page. The back handler steps through the
 * WebView's history before leaving, and onDestroy releases the WebView. Login opens this screen
 * after a user's first login.
 */
package com.example.hfs3

import android.content.Intent
import android.os.Bundle
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity

class HFSVideoForExam : AppCompatActivity() {

    private lateinit var videoWebView: WebView
    private lateinit var btnGoToQuiz: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video)

        // Initialize WebView and Button
        videoWebView = findViewById(R.id.videoView)
        btnGoToQuiz = findViewById(R.id.btnGoToQuiz)

        // WebView settings
        val webSettings: WebSettings = videoWebView.settings
        webSettings.javaScriptEnabled = true
        webSettings.domStorageEnabled = true
        // Lets media on the page start playing without a tap from the user, so the video can
        // autoplay.
        webSettings.mediaPlaybackRequiresUserGesture = false

        // Without a WebViewClient, links the user taps would be handed to another app instead of
        // loading inside this WebView.
        videoWebView.webViewClient = WebViewClient()
        videoWebView.webChromeClient = WebChromeClient()

        // Load video URL
        val videoUrl = intent.getStringExtra("VIDEO_URL") ?: "https://app-server.example:4451/videoplayer"
        videoWebView.loadUrl(videoUrl)

        // Button click to navigate to QuizActivity
        btnGoToQuiz.setOnClickListener {
            val intent = Intent(this, QuizActivity::class.java)
            startActivity(intent)
        }
    }

    @Deprecated(
        "This method has been deprecated in favor of using the OnBackPressedDispatcher",
        ReplaceWith("getOnBackPressedDispatcher()")
    )
    override fun onBackPressed() {
        // Back first returns to earlier pages inside the WebView, and only closes the screen in
        // the usual way when there are none left.
        if (videoWebView.canGoBack()) {
            videoWebView.goBack()
        } else {
            super.onBackPressed()
        }
    }

    override fun onDestroy() {
        videoWebView.destroy()
        super.onDestroy()
    }


}
