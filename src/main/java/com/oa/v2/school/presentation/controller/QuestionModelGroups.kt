/*
 * Builds quiz questions for Epoxy. Three model groups share the question_group layout and differ
 * only in the answer layout placed in their body: choices, true/false or phrase. Each group paints
 * fl_question with its color on bind. AnswerModel binds that body and turns a radio pick or a save
 * tap into QuestionCallback.onAnswer. The three OnBind listeners all forward to bindQuestion,
 * which has ItemQuestionController fill the shared header with the question's number.
 */
package com.oa.v2.school.presentation.controller

import android.view.View
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import com.airbnb.epoxy.EpoxyModel
import com.airbnb.epoxy.EpoxyModelClass
import com.airbnb.epoxy.EpoxyModelGroup
import com.airbnb.epoxy.ModelGroupHolder
import com.airbnb.epoxy.OnModelBoundListener
import com.oa.v2.school.R
import com.oa.v2.school.domain.entity.Question
import com.oa.v2.school.presentation.main.MainActivity

/**
 * A question of the quiz (R.layout.question_group: its number, countdown, text, the button that
 * opens it and its body), the body being the answer fields of its type.
 */
@EpoxyModelClass
abstract class QuestionChoiceModelGroup(activity: MainActivity, callback: QuestionCallback, question: Question, private val color: Int) :
        EpoxyModelGroup(R.layout.question_group, AnswerModel(R.layout.question_choices, question, callback)) {
    /**
     * super.bind runs first so the group's views are bound, then the background color is applied.
     */
    override fun bind(holder: ModelGroupHolder) = super.bind(holder).also { holder.rootView.findViewById<View>(R.id.fl_question).setBackgroundColor(color) }
}

@EpoxyModelClass
abstract class QuestionTrueFalseModelGroup(activity: MainActivity, callback: QuestionCallback, question: Question, private val color: Int) :
        EpoxyModelGroup(R.layout.question_group, AnswerModel(R.layout.question_true_false, question, callback)) {
    override fun bind(holder: ModelGroupHolder) = super.bind(holder).also { holder.rootView.findViewById<View>(R.id.fl_question).setBackgroundColor(color) }
}

@EpoxyModelClass
abstract class QuestionPhraseModelGroup(activity: MainActivity, callback: QuestionCallback, question: Question, private val color: Int) :
        EpoxyModelGroup(R.layout.question_group, AnswerModel(R.layout.question_phrase, question, callback)) {
    override fun bind(holder: ModelGroupHolder) = super.bind(holder).also { holder.rootView.findViewById<View>(R.id.fl_question).setBackgroundColor(color) }
}

/**
 * The answer fields: a choice (the question's choices, or true and false) answers at once; a
 * phrase is answered with its save button.
 */
class AnswerModel(private val layout: Int, private val question: Question, private val callback: QuestionCallback) : EpoxyModel<View>() {
    init {
        // The id comes from the question's id, so each answer model keeps its id across rebuilds.
        id("answer", question.questId)
    }

    /**
     * The layout passed in decides which answer form this model shows.
     */
    override fun getDefaultLayout() = layout

    override fun bind(view: View) {
        // A layout without rg_answer skips this block. The checked listener is cleared first, so
        // rebuilding the buttons reports no answer.
        view.findViewById<RadioGroup>(R.id.rg_answer)?.let { group ->
            group.setOnCheckedChangeListener(null)
            // Only the choices layout builds its buttons from question.choices, and other layouts
            // keep the buttons their layout holds.
            if (layout == R.layout.question_choices) {
                group.removeAllViews()
                // Each button gets a generated id, because RadioGroup tracks the checked button by
                // view id.
                question.choices?.forEach { group.addView(RadioButton(view.context).apply { text = it; id = View.generateViewId() }) }
            }
            // Sends the checked button's label as the answer. A checked id not found in the group
            // sends nothing.
            group.setOnCheckedChangeListener { _, checked ->
                group.findViewById<RadioButton>(checked)?.let { callback.onAnswer(question, it.text.toString()) }
            }
        }
        // The typed phrase is sent only when save is tapped, not on each keystroke.
        view.findViewById<View>(R.id.btn_answer_save)?.setOnClickListener {
            callback.onAnswer(question, view.findViewById<EditText>(R.id.edt_answer).text.toString())
        }
    }
}

/**
 * Binds a question's group to the controller, numbered by its place among the activity's
 * questions (numbers), or in the list when it is not there.
 */
private fun bindQuestion(holder: ModelGroupHolder, position: Int, question: Question, controller: ItemQuestionController, numbers: Array<Long>?) =
        controller.bindView(holder.rootView, question, (numbers?.indexOf(question.questId)?.takeIf { it >= 0 } ?: position) + 1)

/**
 * The shown number is the question's index in numbers plus one, e.g. questId 42 at index 2 shows
 * as 3. When numbers is null or lacks the id, the adapter position plus one is used.
 */
class QuestionChoiceOnBind(private val question: Question, private val controller: ItemQuestionController, private val numbers: Array<Long>?) :
        OnModelBoundListener<QuestionChoiceModelGroup_, ModelGroupHolder> {
    override fun onModelBound(model: QuestionChoiceModelGroup_, holder: ModelGroupHolder, position: Int) = bindQuestion(holder, position, question, controller, numbers)
}

class QuestionTrueFalseOnBind(private val question: Question, private val controller: ItemQuestionController, private val numbers: Array<Long>?) :
        OnModelBoundListener<QuestionTrueFalseModelGroup_, ModelGroupHolder> {
    override fun onModelBound(model: QuestionTrueFalseModelGroup_, holder: ModelGroupHolder, position: Int) = bindQuestion(holder, position, question, controller, numbers)
}

class QuestionPhraseOnBind(private val question: Question, private val controller: ItemQuestionController, private val numbers: Array<Long>?) :
        OnModelBoundListener<QuestionPhraseModelGroup_, ModelGroupHolder> {
    override fun onModelBound(model: QuestionPhraseModelGroup_, holder: ModelGroupHolder, position: Int) = bindQuestion(holder, position, question, controller, numbers)
}
