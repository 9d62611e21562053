package com.example.hfs3

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// The README's start command: the stand-in with its sample data, then the launcher activity
// under Robolectric; prints the screen that opened and the texts it shows.
@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        Stub.reset()
        val activity = launchApp()
        // Lets the launcher's first requests answer before the texts are read.
        settle()
        println("Screen: ${activity.javaClass.name}")
        texts(activity.window.decorView).forEach { println("  $it") }
    }

    private fun texts(view: View): List<String> = when {
        // Hidden views and everything under them are skipped.
        view.visibility != View.VISIBLE -> emptyList()
        // Checked before TextView, since an EditText is a TextView. The hint labels fields that
        // are still empty.
        view is EditText -> listOf("[${view.hint}] ${view.text}")
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
