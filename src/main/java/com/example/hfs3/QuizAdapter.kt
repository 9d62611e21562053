/*
 * Turns a list of Question objects into rows, each with the question text and one radio button per
 * option. Each choice goes into a shared map that the hosting screen reads when it checks the
 * answers.
 */
package com.example.hfs3

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class QuizAdapter(private val questions: List<Question>) :
    RecyclerView.Adapter<QuizAdapter.QuizViewHolder>() {

    /**
     * Keys are adapter positions from 0, and values are the checked button id, which is the option
     * index. An unanswered question has no key.
     */
    private val answers = mutableMapOf<Int, Int>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): QuizViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_question, parent, false)
        return QuizViewHolder(view)
    }

    override fun onBindViewHolder(holder: QuizViewHolder, position: Int) {
        val question = questions[position]
        holder.bind(question, position)
    }

    override fun getItemCount(): Int {
        return questions.size
    }

    /**
     * Returns the live map itself rather than a snapshot.
     */
    fun getAnswers(): Map<Int, Int> {
        return answers
    }

    inner class QuizViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val questionText: TextView = itemView.findViewById(R.id.questionText)
        private val optionsGroup: RadioGroup = itemView.findViewById(R.id.optionsGroup)

        fun bind(question: Question, position: Int) {
            questionText.text = question.text
            // A recycled holder still has the buttons from its last bind, so they are cleared
            // here.
            optionsGroup.removeAllViews()
            question.options.forEachIndexed { index, option ->
                val radioButton = RadioButton(itemView.context)
                radioButton.text = option
                // Because the id equals the option index, the checked id can be stored directly as
                // the answer.
                radioButton.id = index
                radioButton.textSize = 24f // Set the text size
                radioButton.setTextColor(itemView.context.resources.getColor(R.color.black))
                radioButton.buttonTintList = itemView.context.resources.getColorStateList(R.color.green_btn)
                optionsGroup.addView(radioButton)
            }
            // The listener captures this bind's position as the key for the answer.
            optionsGroup.setOnCheckedChangeListener { _, checkedId ->
                answers[position] = checkedId
            }
        }
    }
}
