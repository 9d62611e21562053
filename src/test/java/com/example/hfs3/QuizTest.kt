/*
 * Covers the quiz and the three WebView screens. takeQuiz builds QuizActivity, lays out its list,
 * taps one radio option per listed question in order, and submits. Answering all five with option
 * 0 must start Main, finish the quiz, and clear the "isReminderScheduled" preference. Any wrong or
 * skipped answer must open a dialog listing those questions and start nothing. The WebView checks
 * only compare the URL each screen loaded and where its button leads.
 */
package com.example.hfs3

import android.content.Context
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.ImageButton
import android.widget.RadioGroup
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class QuizTest {

    // Answers each question by tapping option 0 ("ถูก") or 1 ("ผิด"), then submits
    private fun takeQuiz(answers: List<Int>): QuizActivity {
        val quiz = Robolectric.buildActivity(QuizActivity::class.java).setup().get()
        val list = quiz.findViewById<RecyclerView>(R.id.recyclerView)
        // The list has no size until it is measured; laying it out at 1080×20000 px makes it bind
        // a holder for each question, so findViewHolderForAdapterPosition below does not give
        // null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 20000)
        answers.forEachIndexed { position, option ->
            val options = list.findViewHolderForAdapterPosition(position)!!.itemView.findViewById<RadioGroup>(R.id.optionsGroup)
            // The option number is the child index inside the RadioGroup, so 0 clicks its first
            // radio button.
            options.getChildAt(option).performClick()
        }
        quiz.findViewById<Button>(R.id.submitButton).performClick()
        return quiz
    }

    @Test
    fun allRightOpensMainAndClearsTheReminderFlag() {
        val prefs = app.getSharedPreferences("MyApp", Context.MODE_PRIVATE)
        // The flag is set to true first, and true is also the default below, so the assertion
        // passes only if the quiz writes false.
        prefs.edit().putBoolean("isReminderScheduled", true).apply()
        val quiz = takeQuiz(listOf(0, 0, 0, 0, 0))
        assertEquals(Main::class.java.name, nextStarted(quiz))
        assertTrue(quiz.isFinishing)
        assertFalse(prefs.getBoolean("isReminderScheduled", true))
    }

    @Test
    fun wrongAnswersAreListedAndTheQuizStays() {
        val quiz = takeQuiz(listOf(0, 1, 0, 1, 0))
        val message = latestDialogMessage()!!
        assertTrue(message.contains("ข้อที่ 2: รับประทานวันละ 2 ครั้ง"))
        assertTrue(message.contains("ข้อที่ 4: อาการฝ่ามือฝ่าเท้าอักเสบ"))
        // One leading line plus one line per wrong answer: two wrong answers give 3 lines.
        assertEquals(3, message.lines().size)
        assertNull(nextStarted(quiz))
        assertFalse(quiz.isFinishing)

        // Questions left unanswered count as wrong
        val partial = takeQuiz(listOf(0, 0, 0))
        // Answering only the first three leaves questions 4 and 5; dropping the leading line and
        // cutting each line at ":" leaves just their labels.
        assertEquals(listOf("ข้อที่ 4", "ข้อที่ 5"), latestDialogMessage()!!.lines().drop(1).map { it.substringBefore(":") })
        assertNull(nextStarted(partial))
    }

    @Test
    fun webViewScreensLoadTheirPages() {
        val manual = Robolectric.buildActivity(HFSManual::class.java).setup().get()
        // The WebView shadow's lastLoadedUrl records the URL that the screen passed to loadUrl.
        assertEquals("https://hfs-server.example:4451/handbook", shadowOf(manual.findViewById<WebView>(R.id.urlWebView)).lastLoadedUrl)
        manual.findViewById<ImageButton>(R.id.backButton).performClick()
        assertEquals(Main::class.java.name, nextStarted(manual))

        val video = Robolectric.buildActivity(HFSVideo::class.java).setup().get()
        assertEquals("https://app-server.example:4451/videoplayer", shadowOf(video.findViewById<WebView>(R.id.videoWebview)).lastLoadedUrl)
        video.findViewById<ImageButton>(R.id.backButton).performClick()
        assertEquals(Main::class.java.name, nextStarted(video))

        val exam = Robolectric.buildActivity(HFSVideoForExam::class.java).setup().get()
        assertEquals("https://app-server.example:4451/videoplayer", shadowOf(exam.findViewById<WebView>(R.id.videoView)).lastLoadedUrl)
        // The exam video screen's button leads on to the quiz rather than back to Main.
        exam.findViewById<Button>(R.id.btnGoToQuiz).performClick()
        assertEquals(QuizActivity::class.java.name, nextStarted(exam))
    }
}
