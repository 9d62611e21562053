/*
 * Runs a five-question true/false quiz: QuizAdapter shows the questions and records each choice,
 * and Submit compares those choices with a fixed answer key. A fully correct quiz resets a
 * preference flag and opens Main. Any miss opens a dialog that explains each wrong question.
 */
package com.example.hfs3

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.ImageButton
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class QuizActivity : AppCompatActivity() {
    private lateinit var recyclerView: RecyclerView
    private lateinit var quizAdapter: QuizAdapter
    private lateinit var backButton: ImageButton
    private lateinit var submitButton: Button

    /**
     * This is the expected option index for each question, by list position. A 0 means the first
     * option, because QuizAdapter gives each radio button its option index as its id.
     */
    private val correctAnswers = listOf(
        0, 0, 0, 0, 0
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_quiz)
        recyclerView = findViewById(R.id.recyclerView)
        backButton = findViewById(R.id.backButton)
        submitButton = findViewById(R.id.submitButton)

        recyclerView.layoutManager = LinearLayoutManager(this)

        val questions = listOf(
            Question("1.\tยาเคปไซตาบีนเป็นยาที่ใช้เฉพาะรายบุคคลและเฉพาะโรคเท่านั้นห้ามนำยาไปให้ผู้ป่วยอื่นรับประทาน", listOf("ถูก", "ผิด")),
            Question("2.\tรับประทานวันละ 2 ครั้ง เช้า-เย็น ติดต่อกันนาน 14 วัน ควรรับประทานต่อเนื่องตามแพทย์สั่ง", listOf("ถูก", "ผิด")),
            Question("3.\tหากลืมรับประทานยาเคปไซตาบีนให้รับประทานทันทีที่นึกขึ้นได้ แต่ถ้าลืมนานมากกว่า 6 ชั่วโมง ห้ามรับประทานเพิ่มในมื้อถัดไปเป็น 2 เท่า", listOf("ถูก", "ผิด")),
            Question("4.\tอาจมีอาการฝ่ามือฝ่าเท้าอักเสบ หลังจากได้รับยาเคปไซตาบีนประมาณ 6 สัปดาห์", listOf("ถูก", "ผิด")),
            Question("5.\tการทายูเรียครีม ช่วยป้องกันและลดระดับความรุนแรงของอาการฝ่ามือฝ่าเท้าอักเสบได้ ", listOf("ถูก", "ผิด"))
        )

        // This one adapter instance holds the selections, and the submit handler later reads them
        // from it.
        quizAdapter = QuizAdapter(questions)
        recyclerView.adapter = quizAdapter
        // Every question is checked, and one left blank counts as wrong.
        submitButton.setOnClickListener {
            val answers = quizAdapter.getAnswers()
            val incorrectAnswers = checkAnswers(answers)
            if (incorrectAnswers.isEmpty()) {
                // The flag is stored as false in the private "MyApp" preferences before Main
                // starts. Calling finish() keeps the quiz out of the back stack.
                val sharedPref = getSharedPreferences("MyApp", Context.MODE_PRIVATE)
                sharedPref.edit().putBoolean("isReminderScheduled",false).apply()
                val intent = Intent(this, Main::class.java)
                startActivity(intent)
                finish()
            } else {
                showIncorrectAnswersDialog(incorrectAnswers)
            }
        }

        // This leaves for HFSVideoForExam and finishes this screen, so the selections held by the
        // adapter are dropped.
        backButton.setOnClickListener {
            val intent = Intent(this, HFSVideoForExam::class.java)
            startActivity(intent)
            finish()
        }
    }

    /**
     * This walks the key by zero-based index and returns the one-based numbers of questions that
     * don't match. A missing entry reads as null and never matches. For example, the picks {0:0,
     * 1:1} give [2, 3, 4, 5].
     */
    private fun checkAnswers(answers: Map<Int, Int>): List<Int> {
        val incorrectAnswers = mutableListOf<Int>()
        correctAnswers.forEachIndexed { index, correct ->
            if (answers[index] != correct) {
                incorrectAnswers.add(index + 1)
            }
        }
        return incorrectAnswers
    }

    /**
     * Each wrong number is mapped to its explanation line, and the dialog closes only when OK is
     * pressed.
     */
    private fun showIncorrectAnswersDialog(incorrectAnswers: List<Int>) {
        val messages = incorrectAnswers.map { getErrorMessageForQuestion(it) }
        val message = if (messages.isNotEmpty()) {
            "ข้อที่คุณทำผิดคือ:\n" + messages.joinToString("\n")
        } else {
            "กรุณาทำแบบทดสอบให้ถูกต้องและครบทุกข้อ"
        }
        AlertDialog.Builder(this)
            .setTitle("เกิดข้อผิดพลาด")
            .setMessage(message)
            .setPositiveButton("OK") { dialog, _ -> dialog.dismiss() }
            .show()
    }

    /**
     * Numbers outside 1 to 5 get a generic fallback string.
     */
    private fun getErrorMessageForQuestion(questionNumber: Int): String {
        return when (questionNumber) {
            1 -> "ข้อที่ 1: การปรับยาเคปไซตาบีนต้องทำโดยแพทย์และเภสัชกร เพื่อให้เหมาะสมกับผู้ป่วยเฉพาะราย"
            2 -> "ข้อที่ 2: รับประทานวันละ 2 ครั้ง ติดต่อกัน 14 วัน และหยุดพัก 1 สัปดาห์ เป็นรอบการรักษา"
            3 -> "ข้อที่ 3: ห้ามรับประทานยา 2 เท่าในมื้อถัดไป เพราะอาจเพิ่มความเสี่ยงในการเกิดผลข้างเคียง"
            4 -> "ข้อที่ 4: อาการฝ่ามือฝ่าเท้าอักเสบเกิดจากการสะสมของยา หลังจากใช้ไปประมาณ 6 สัปดาห์"
            5 -> "ข้อที่ 5: ยูเรียครีมช่วยลดความรุนแรงและเพิ่มความชุ่มชื้นให้กับผิว"
            else -> "ข้อที่ไม่ทราบหมายเลข"
        }
    }
}
