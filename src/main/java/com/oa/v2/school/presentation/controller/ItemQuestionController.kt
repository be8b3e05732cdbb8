/*
 * Lays out one item's timed questions as an Epoxy list and runs a countdown for the question that
 * is open. buildModels picks one model group per question according to the item's type and gives
 * each an OnBind helper built with this controller and the item numbers. bindView sets up a
 * question's row: it resets the remaining time and wires the button so that opening a question
 * closes the one open before it. showQuestion starts an Rx interval timer kept both in timers and
 * in the shared CompositeDisposable, and hideQuestion takes it out of both. Remaining time is held
 * in currentTime as minutes, and each tick turns seconds back into minutes.
 */
package com.oa.v2.school.presentation.controller

import android.graphics.Color
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import carbon.widget.Button
import com.airbnb.epoxy.Typed2EpoxyController
import com.github.florent37.kotlin.pleaseanimate.please
import com.oa.v2.school.R
import com.oa.v2.school.common.Margins
import com.oa.v2.school.common.Paddings
import com.oa.v2.school.common.log
import com.oa.v2.school.common.setLayoutMargins
import com.oa.v2.school.common.setLayoutPadding
import com.oa.v2.school.domain.entity.Question
import com.oa.v2.school.domain.entity.QuestionItem
import com.oa.v2.school.presentation.main.MainActivity
import com.oa.v2.school.presentation.widget.AnimatedTextView
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Collections
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import org.jetbrains.anko.find
import org.joda.time.Duration
import org.joda.time.format.PeriodFormatterBuilder

/**
 * Holds at most one open question at a time, tracked by activeView and activeQuestion, and reports
 * focus, answer and timeout events to callback.
 */
class ItemQuestionController(private val activity: MainActivity, private val disposable: CompositeDisposable, private val callback: Callback) : Typed2EpoxyController<QuestionItem, Array<Long>?>(), QuestionCallback {

    /**
     * The item's questions in list order, kept so findNextQuestion can step to the next one.
     */
    private var questions: List<Question>? = null

    /**
     * Running countdowns keyed by questId. An entry exists only while that question's timer is
     * live, which lets showQuestion avoid starting a second timer.
     */
    internal val timers = ConcurrentHashMap<Long, Disposable>()

    private var activeView: View? = null
    private var activeQuestion: Question? = null

    /**
     * Remaining time per questId in minutes. bindView sets it, each tick writes it, and onAnswer
     * and the focus-loss callbacks read it.
     */
    internal val currentTime = ConcurrentHashMap<Long, Double>()

    /**
     * questIds in display order. findNextButton uses it to find the id that follows the current
     * one.
     */
    private var itemNumbers: Array<Long>? = null

    /**
     * Question buttons keyed by questId, filled in by bindView so findNextButton can return the
     * following one.
     */
    private val btnQuestions = ConcurrentHashMap<Long, Button>()

    /**
     * Prints a period as zero-padded hh:mm:ss with zero fields kept, so 90 seconds prints as
     * "00:01:30".
     */
    private val timeFormatter = PeriodFormatterBuilder()
            .printZeroAlways()
            .minimumPrintedDigits(2)
            .appendHours()
            .appendSeparator(":")
            .appendMinutes()
            .appendSeparator(":")
            .appendSeconds()
            .toFormatter()

    /**
     * numbers is stored before any model is built so findNextButton uses the same order as this
     * build.
     */
    override fun buildModels(item: QuestionItem?, numbers: Array<Long>?) {

        this.itemNumbers = numbers

        item?.let { itemQuestion ->

            this.questions = itemQuestion.question

            // Types are matched as exact strings, and any other type adds no models.
            when(itemQuestion.type) {
                "Multiple Choice" -> {
                    itemQuestion.question?.forEach {
                        // The "choice_" prefix keeps Epoxy ids apart from the true/false and
                        // phrase models of the same questId.
                        QuestionChoiceModelGroup_(activity, this, it, Color.parseColor("#A6D1F8"))
                                .id("choice_" + it.questId)
                                .onBind(QuestionChoiceOnBind(it, this, numbers))
                                .addTo(this)
                    }
                }

                "True or False" -> {
                    itemQuestion.question?.forEach {
                        QuestionTrueFalseModelGroup_(activity, this, it, Color.parseColor("#A6D1F8"))
                                .id("true_false_" + it.questId)
                                .onBind(QuestionTrueFalseOnBind(it, this, numbers))
                                .addTo(this)
                    }
                }

                // essays are shown with the same phrase layout as fill in the blanks
                "Fill in the blanks", "Essay" -> {
                    itemQuestion.question?.forEach {
                        QuestionPhraseModelGroup_(activity, this, it, Color.parseColor("#A6D1F8"))
                                .id("phrase_" + it.questId)
                                .onBind(QuestionPhraseOnBind(it, this, numbers))
                                .addTo(this)
                    }
                }

                else -> {}
            }
        }

    }

    internal fun bindView(v: View, question: Question, itemNumber: Int) {

        // Each bind sets the remaining time back to the question's full timeLimit and overwrites
        // the value held in currentTime.
        currentTime[question.questId] = question.timeLimit

        // timeLimit is in minutes, so it is multiplied by 60 to get seconds. For example, 1.5
        // gives 90, which prints as "00:01:30".
        val formattedTime = convertRawSecondsToString(((currentTime[question.questId] ?: 0.0) * 60).toLong())

        log("Binding Question ${question.questId} with $formattedTime / ${question.timeLimit} remaining.")

        val timer = v.find<AnimatedTextView>(R.id.txt_timeLapse)
        val number = v.find<TextView>(R.id.txt_item_number)
        val questionHead = v.find<FrameLayout>(R.id.fl_question)
        val questionText = v.find<TextView>(R.id.txt_question)
        val button = v.find<Button>(R.id.btn_question)
        val body = v.find<LinearLayout>(R.id.ll_question)

        // Registering the button here is what makes it reachable from findNextButton.
        btnQuestions[question.questId] = button

        timer.text = formattedTime
        number.text = itemNumber.toString()

        questionHead.setLayoutPadding(Paddings(24, 12, 36, 12))
        questionText.text = question.question

        val questionStr = "Question # $itemNumber"

        button.text = questionStr
        button.setBackgroundColor(Color.parseColor("#A6D1F8"))

        button.setLayoutMargins(Margins(36, 0, 36, 0))

        // The open or closed state is applied again after a rebind. The alpha checks compare
        // against the exact end values of the animations (1.0 and 0.1), so nothing happens while a
        // row is halfway through an animation.
        if (question.isShown) {
            if (button.isVisible && body.alpha == 0.1f) {
                showQuestion(v, question)
            }
        } else {
            if (!button.isVisible && body.alpha == 1.0f) {
                hideQuestion(v, question)
            }
        }

        button.setOnClickListener {

            // check if question still has time

            if (currentTime[question.questId] == 0.0) {

                // Only an exact 0.0 counts as out of time. A missing entry is null and goes on to
                // open the question.
                val toast = Toast.makeText(activity, "Question has no time left.", Toast.LENGTH_SHORT)
                toast.show()

            } else {

                Collections.list(timers.keys()).let {
                    log("Current active timers: $it")
                }

                // Closing the previous question here stops its timer before focus moves, so only
                // one countdown runs at a time.
                if (activeView != null && activeQuestion != null) {
                    hideQuestion(activeView!!, activeQuestion!!)
                    callback.onQuestionLoseFocus(activeQuestion!!, currentTime[activeQuestion!!.questId] ?: 0.0)// inform listeners that a question has lost focus
                }

                activeView = v

                activeQuestion = question

                // The countdown starts only when the show animation ends, not when the button is
                // tapped.
                showQuestion(v, activeQuestion!!)

                callback.onSelect(question) // inform listeners that a question has gained focus

            }

        }

    }

    /**
     * Over 180 ms this hides the button and fades the body in. The animation's end action then
     * starts a timer only if none is registered for this questId, so reopening a question
     * continues from currentTime.
     */
    private fun showQuestion(v: View, question: Question) {

        log("Showing Question ${question.questId}")

        val button = v.find<Button>(R.id.btn_question)
        val body = v.find<LinearLayout>(R.id.ll_question)
        val timer = v.find<AnimatedTextView>(R.id.txt_timeLapse)

        please(180) {
            animate(button) toBe {
                invisible()
            }

            animate(body) toBe {
                alpha(1.0f)
            }
        }.withEndAction {

            // only start a timer if the question does not have one yet
            if (timers.containsKey(question.questId).not()) {
                // count down the remaining time of the question
                val tickInterval = AnimatedTextView.CIRCULAR_EASE.toLong()
                val questStartTime = currentTime[question.questId]

                // ticks holds seconds. For example, 2.0 minutes gives 120.0.
                var ticks = questStartTime?.times(60)

                // Ticks every CIRCULAR_EASE seconds and is observed on the main thread because
                // each tick changes views.
                val disposable = Observable.interval(tickInterval, TimeUnit.SECONDS)
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnDispose {
                            log("Question ${question.questId} has disposed.")
                        }
                        .subscribe {

                            // An exact 0.0 closes the question, and any other value counts down
                            // one more step.
                            when(currentTime[question.questId]) {
                                0.0 -> { // closing question because it has reached a time limit

                                    // hideQuestion removes this timer from the
                                    // CompositeDisposable, which disposes it and ends this
                                    // subscription.
                                    hideQuestion(v, question)

                                    callback.onQuestionLoseFocus(question, currentTime[question.questId] as Double) // update question right before answers

                                    // A diverted question has its flag cleared before
                                    // onTimeFinished, so the callback sees isDiverted as false.
                                    if (question.isDiverted) {


                                        question.isDiverted = false

                                        callback.onTimeFinished(question)

                                    } else {
                                        callback.onTimeFinished(question)
                                    }

                                }

                                else -> {
                                    // Each tick subtracts LINEAR_EASE seconds from the running
                                    // total.
                                    ticks = ticks!!.minus(AnimatedTextView.LINEAR_EASE.toDouble())

                                    // ticks counts seconds; convertToDouble turns them into minutes
                                    // rounded to two decimals.
                                    currentTime[question.questId] = convertToDouble(ticks!!.toLong())

                                    // Minutes are turned back into seconds for display. For
                                    // example, 1.75 gives 105, which shows as "00:01:45".
                                    timer.lapse(convertRawSecondsToString((currentTime[question.questId] as Double * 60L).toLong()), onStart = {

                                    })
                                }
                            }

                        }

                // Adding the timer to the shared composite means that disposing the composite
                // stops every running countdown.
                this.disposable.add(disposable)

                timers[question.questId] = disposable // register timer on pool for later use

                log("Time lapse for question ${question.questId} will start from ${currentTime[question.questId]}")
            }

        }.start()
    }

    /**
     * Stops and unregisters the question's timer and plays the closing animation only when the row
     * is fully open. The remaining time stays in currentTime so a later showQuestion can carry on
     * from it.
     */
    internal fun hideQuestion(v: View, question: Question) {

        log("Hiding Question ${question.questId}")

        timers[question.questId]?.let {
            timers.remove(question.questId)

            // remove returns true when the timer was found and disposed, so the logged value is
            // its negation.
            this.disposable.remove(it).let { status ->
                log("Question ${question.questId}'s timer status: ${status.not()}")
            }
        }

        val button = v.find<Button>(R.id.btn_question)
        val body = v.find<LinearLayout>(R.id.ll_question)

        if (!button.isVisible && body.alpha == 1.0f) {

            please(180) {
                animate(button) toBe {
                    visible()
                }

                animate(body) toBe {
                    alpha(0.1f)
                }
            }.start()

        }

    }

    /**
     * The remaining minutes go along with the answer, or 0.0 when the question has no entry.
     */
    override fun onAnswer(question: Question, answer: String) {
        callback.onSave(question, answer, currentTime[question.questId] ?: 0.0)
    }

    /**
     * Seconds become milliseconds for Duration, and toPeriod splits them into hours, minutes and
     * seconds. For example, 3725 prints as "01:02:05".
     */
    internal fun convertRawSecondsToString(totalSeconds: Long): String {

        val duration = Duration(totalSeconds * 1000)

        val period = duration.toPeriod()

        return timeFormatter.print(period)

    }

    internal fun convertToDouble(value: Long): Double {

        val secondsPerMinute = 60

        val minutes = value.toDouble() / secondsPerMinute * 100 / 100

        return DecimalFormat("0.00", DecimalFormatSymbols(Locale.US)).format(minutes).toDouble()
    }

    /**
     * Returns the button of the questId after the current one in itemNumbers, or null when the
     * list is missing or empty, the current id is last, or the next button is not registered. With
     * [5, 8, 9] and current 8, it returns the button for 9. An id not in the list gives indexOf
     * -1, which resolves to the first id's button.
     */
    internal fun findNextButton(currentQuestion: Question): Button? {

        var button: Button? = null

        itemNumbers?.let {

            if (it.isNotEmpty() && it.indexOf(currentQuestion.questId) != it.size - 1) {
                button = btnQuestions[it[it.indexOf(currentQuestion.questId) + 1]]
            }
        }

        return button
    }

    /**
     * Finds the next question by list position using Question equality and returns null for the
     * last one. An unknown question gives index -1, which returns the first question.
     */
    internal fun findNextQuestion(currentQuestion: Question): Question? {

        var nextQuestion: Question? = null

        questions?.let {

            if (it.isNotEmpty() && it.indexOf(currentQuestion) != it.size - 1) {
                nextQuestion = it[it.indexOf(currentQuestion) + 1]
            }

        }

        return nextQuestion
    }

    /**
     * The lapse arguments are remaining minutes taken from currentTime.
     */
    interface Callback {
        fun onSave(question: Question, answer: String, lapse: Double)
        fun onTimeFinished(question: Question)
        fun onQuestionLoseFocus(question: Question, lapse: Double)
        fun onFinishedAll()
        fun onSelect(question: Question)
    }
}
