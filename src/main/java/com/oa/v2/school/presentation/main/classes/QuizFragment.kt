/*
 * Loads an activity's questions into ClassViewModel and steps through them one part at a time with
 * ItemQuestionController. When questionsLiveData answers, the parts are kept in items, the ids of
 * the questions in all parts are collected in numbers, and the first part is shown. The next
 * button moves to the following part, or leaves the screen on the last one. The controller reports
 * back through the Callback methods: a selected question is marked shown, a saved answer is stored
 * with its lapse, and a finished timer clicks that question's next button. An error shows a toast
 * and closes the screen.
 */
package com.oa.v2.school.presentation.main.classes

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.oa.v2.school.R
import com.oa.v2.school.di.OAViewModelFactory
import com.oa.v2.school.domain.entity.Question
import com.oa.v2.school.domain.entity.QuestionItem
import com.oa.v2.school.presentation.common.BaseFragment
import com.oa.v2.school.presentation.controller.ItemQuestionController
import dagger.android.support.AndroidSupportInjection
import io.reactivex.disposables.CompositeDisposable
import kotlinx.android.synthetic.main.fragment_quiz.*
import javax.inject.Inject

/**
 * An activity's quiz, one part (question type) at a time: a question opens with its button and
 * counts down; when its time runs out the next one opens. Answers are kept with the minutes left
 * (the app has no call that sends them).
 */
class QuizFragment : BaseFragment(), ItemQuestionController.Callback {

    @Inject
    lateinit var viewModelFactory: OAViewModelFactory<ClassViewModel>
    private val viewModel: ClassViewModel by lazy { ViewModelProviders.of(this, viewModelFactory).get(ClassViewModel::class.java) }
    private val disposables = CompositeDisposable()
    /**
     * Lazy because mainActivity is set only in onAttach; the !! throws if the controller is first
     * read before attach or after detach. Its subscriptions go into disposables, which are cleared
     * with the view.
     */
    internal val controller: ItemQuestionController by lazy { ItemQuestionController(mainActivity!!, disposables, this) }
    /**
     * Keyed by question id, in the order each question was first answered. A later save for the
     * same question replaces its answer and lapse but keeps its place.
     */
    internal val answers = LinkedHashMap<Long, Pair<String, Double>>()
    private var items: List<QuestionItem> = emptyList()
    private var numbers: Array<Long>? = null
    private var part = 0

    override fun onAttach(context: Context) {
        AndroidSupportInjection.inject(this)
        super.onAttach(context)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflater.inflate(R.layout.fragment_quiz, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        rcv_quiz.setController(controller)
        viewModel.questionsLiveData.observe(viewLifecycleOwner, Observer { response ->
            response.data?.items?.let { quiz ->
                items = quiz
                // Ids from all parts in one array; e.g. two parts with 3 and 2 questions give 5
                // ids, and a part with no question list adds none.
                numbers = quiz.flatMap { it.question.orEmpty() }.map { it.questId }.toTypedArray()
                // Each delivered response, including one delivered again to a new view, starts
                // over at part 0.
                showPart(0)
            }
        })
        viewModel.errorLiveData.observe(viewLifecycleOwner, Observer {
            Toast.makeText(requireContext(), it, Toast.LENGTH_SHORT).show()
            // The quiz cannot go on without its questions, so any error leaves the screen.
            mainActivity?.navigator?.forceBack()
        })
        // With 3 parts, a click on part 0 or 1 advances and a click on part 2 finishes. With no
        // parts, size - 1 is -1, so a click finishes at once.
        btn_quiz_next.setOnClickListener { if (part < items.size - 1) showPart(part + 1) else onFinishedAll() }
        viewModel.getActivityInfo(arguments?.getLong(ACT_ID))
    }

    private fun showPart(index: Int) {
        part = index
        txt_quiz_type.text = items[index].type
        // The last part's label matches what the click handler does there: finish instead of
        // advance.
        btn_quiz_next.setText(if (index < items.size - 1) R.string.quiz_next else R.string.quiz_finish)
        controller.setData(items[index], numbers)
    }

    override fun onSave(question: Question, answer: String, lapse: Double) {
        answers[question.questId] = answer to lapse
    }

    override fun onTimeFinished(question: Question) {
        // If the controller finds no next button for the question, nothing happens.
        controller.findNextButton(question)?.performClick()
    }

    override fun onQuestionLoseFocus(question: Question, lapse: Double) {
        question.isShown = false
    }

    override fun onFinishedAll() {
        mainActivity?.navigator?.forceBack()
    }

    override fun onSelect(question: Question) {
        question.isShown = true
    }

    /**
     * Clear, not dispose, so the same container can take the controller's subscriptions again if a
     * new view is created.
     */
    override fun onDestroyView() {
        disposables.clear()
        super.onDestroyView()
    }

    companion object {
        private const val ACT_ID = "actId"

        /**
         * onViewCreated reads the id back from these arguments.
         */
        fun newInstance(actId: Long) = QuizFragment().apply { arguments = Bundle().apply { putLong(ACT_ID, actId) } }
    }
}
