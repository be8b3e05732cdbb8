/*
 * Runs the whole app under Robolectric to check how a quiz's questions count down, keep their
 * answers and time out. Each run signs out, binds the MQTT service, logs in, opens MainActivity
 * and navigates to activity 1's quiz, then drives the question list with clicks. The helpers read
 * a row's timer text and treat a row as open when its question block is fully opaque. waitFor
 * polls each check, because loading and the countdown run asynchronously. The tall screen
 * qualifier gives the RecyclerView room to lay out every question of the first group as a child.
 */
package com.oa.v2.school.presentation.main.classes

import android.view.View
import android.widget.RadioButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.oa.v2.school.AppDelegate
import com.oa.v2.school.R
import com.oa.v2.school.bindMqttService
import com.oa.v2.school.data.api.FakeLoginAPI
import com.oa.v2.school.logIn
import com.oa.v2.school.presentation.common.ScreenKeys
import com.oa.v2.school.presentation.main.MainActivity
import com.oa.v2.school.releaseMqtt
import com.oa.v2.school.waitFor
import java.util.Locale
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/**
 * An activity's quiz (classes.json's activity 1) against the stand-in server: each question counts
 * down its minutes second by second once opened, answers keep the minutes left, and a question
 * whose time runs out closes and opens the next.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1200dp")
class QuizFragmentTest {

    private val app = RuntimeEnvironment.getApplication()

    /**
     * n is 1-based and reaches only laid-out children, which is why the screen is made tall.
     */
    private fun RecyclerView.question(n: Int) = getChildAt(n - 1)

    private fun View.timer() = findViewById<TextView>(R.id.txt_timeLapse).text.toString()

    private fun View.isOpen() = findViewById<View>(R.id.ll_question).alpha == 1f

    /**
     * Releases the MQTT binding made in each test, even when the test fails.
     */
    @After
    fun release() = releaseMqtt(app as AppDelegate)

    @Test
    fun aQuestionCountsDownInSecondsKeepsItsAnswerAndItsTimeOutOpensTheNext() {
        FakeLoginAPI.signedOut(app)
        bindMqttService(app)
        logIn(app, "2024-0001", "student123")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().visible().get()
        main.navigator.goTo(ScreenKeys.QUIZ, 1L, "Heroes Quiz")
        assertTrue(waitFor { main.supportFragmentManager.findFragmentByTag("QuizFragment")?.isVisible == true })
        val quiz = main.supportFragmentManager.findFragmentByTag("QuizFragment") as QuizFragment
        val list = quiz.requireView().findViewById<RecyclerView>(R.id.rcv_quiz)
        // The multiple choice group holds two questions.
        assertTrue(waitFor { list.childCount == 2 })
        assertEquals("Multiple Choice", quiz.requireView().findViewById<TextView>(R.id.txt_quiz_type).text.toString())
        // Limits of 1.5 and 1.0 minutes show as 00:01:30 and 00:01:00.
        assertEquals(listOf("00:01:30", "00:01:00"), listOf(list.question(1).timer(), list.question(2).timer()))

        val locale = Locale.getDefault()
        // The countdown ticks where the decimal separator is a comma too.
        Locale.setDefault(Locale.GERMANY)
        try {
            list.question(1).findViewById<View>(R.id.btn_question).performClick()
            // Two seconds after the row opens, the timer reads 00:01:28.
            assertTrue(waitFor { list.question(1).isOpen() && list.question(1).timer() == "00:01:28" })
        } finally {
            // The default locale is restored in finally so a failed assertion does not leave
            // German formatting for later tests.
            Locale.setDefault(locale)
        }
        (list.question(1).findViewById<android.widget.RadioGroup>(R.id.rg_answer).getChildAt(0) as RadioButton).performClick()
        // Answers are keyed by question id. Each value pairs the chosen text with the minutes left
        // when the answer was picked.
        val (answer, lapse) = quiz.answers.getValue(11)
        assertEquals("Jose Rizal", answer)
        // Worked example: 1.5 minutes less about two seconds is 1.5 − 2/60 ≈ 1.467, inside the 1.4
        // to 1.49 range.
        assertTrue(lapse in 1.4..1.49)

        // Setting question 11's remaining time to zero on the controller triggers the time-out
        // without waiting 90 seconds.
        quiz.controller.currentTime[11] = 0.0
        assertTrue(waitFor { !list.question(1).isOpen() && list.question(2).isOpen() })
        // Clicking an expired row shows a toast and does not reopen it.
        list.question(1).findViewById<View>(R.id.btn_question).performClick()
        assertEquals("Question has no time left.", ShadowToast.getTextOfLatestToast())

        // Next moves on to the single true-or-false question. Its item number of 3 continues the
        // count after the group's two questions.
        quiz.requireView().findViewById<View>(R.id.btn_quiz_next).performClick()
        assertTrue(waitFor { list.childCount == 1 && list.question(1).findViewById<TextView>(R.id.txt_question).text == "The Katipunan was founded in 1892." })
        assertEquals("3", list.question(1).findViewById<TextView>(R.id.txt_item_number).text.toString())
    }
}
