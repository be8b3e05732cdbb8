/*
 * Tests the calendar screens inside a running MainActivity, logged in as teacher EMP-001.
 * CalendarFragment is opened from the drawer, from the navigator and from a notification intent,
 * and its RecyclerView rows are read back as pipe-joined strings. AddCalendarEventFragment's form
 * is filled through DatePickerDialog and TimePickerDialog and saved through its menu item. Dates
 * come from Asia/Manila time; `ahead` is two months after now, so the add tests page the calendar
 * forward twice to show the month they write into. Row helpers read only laid-out RecyclerView
 * children, and the w360dp-h1000dp qualifier gives a tall screen so more rows are laid out.
 */
package com.oa.v2.school.presentation.main.calendar

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.oa.v2.school.AppDelegate
import com.oa.v2.school.R
import com.oa.v2.school.bindMqttService
import com.oa.v2.school.data.api.FakeLoginAPI
import com.oa.v2.school.di.AppModule
import com.oa.v2.school.di.CalendarModule
import com.oa.v2.school.logIn
import com.oa.v2.school.releaseMqtt
import com.oa.v2.school.presentation.common.ScreenKeys
import com.oa.v2.school.presentation.main.MainActivity
import com.oa.v2.school.waitFor
import kotlinx.android.synthetic.main.activity_main.*
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * The calendar screens of the running app against the stand-in server. Events written here go
 * two months ahead, away from the months the other tests count.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1000dp")
class CalendarFragmentTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * now is Manila's current time, so month names in the expectations follow Manila even if the
     * JVM runs in another zone.
     */
    private val now = DateTime.now(DateTimeZone.forID("Asia/Manila"))
    private val ahead = now.plusMonths(2)

    @Before
    fun setUp() {
        FakeLoginAPI.signedOut(app)
        bindMqttService(app)
    }

    /** MainActivity asks for its counts over MQTT. */
    @After
    fun release() = releaseMqtt(app as AppDelegate)

    /**
     * The controller is returned, not just the activity, so a test can later deliver a new intent
     * to the same activity.
     */
    private fun teacher(): ActivityController<MainActivity> {
        logIn(app, "EMP-001", "teacher123")
        return Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    /**
     * The cast to F is unchecked because of erasure. A wrong type therefore surfaces as
     * ClassCastException where the caller uses the result, not inside this helper.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <F> MainActivity.screen(tag: String): F {
        assertTrue(waitFor { supportFragmentManager.findFragmentByTag(tag)?.isVisible == true })
        return supportFragmentManager.findFragmentByTag(tag) as F
    }

    /**
     * Only children currently attached to the RecyclerView are returned, not every item in the
     * adapter.
     */
    private fun RecyclerView.rows() = (0 until childCount).map { getChildAt(it) }

    /** Each event's row: day | month | title | time. */
    private fun CalendarFragment.rows() = requireView().findViewById<RecyclerView>(R.id.rcv_calendar).rows().map { row ->
        listOf(R.id.txt_event_day, R.id.txt_event_month, R.id.txt_event_title, R.id.txt_event_time).joinToString("|") { row.findViewById<TextView>(it).text }
    }

    /**
     * Each click on btn_next_month moves the shown month by one, so n = 2 reaches `ahead`.
     */
    private fun CalendarFragment.nextMonths(n: Int) = repeat(n) { requireView().findViewById<View>(R.id.btn_next_month).performClick() }

    /** Picks that day of the month ahead, then (a timed event) the time the picker chains to. */
    private fun View.pickDate(id: Int, day: Int, hour: Int) {
        // After the click the latest dialog is a DatePickerDialog. updateDate takes a zero-based
        // month, so a monthOfYear of 3 (March) is passed as 2.
        findViewById<View>(id).performClick()
        (ShadowDialog.getLatestDialog() as DatePickerDialog).run { updateDate(ahead.year, ahead.monthOfYear - 1, day); onClick(this, DialogInterface.BUTTON_POSITIVE) }
        // Confirming the date chains to a TimePickerDialog, which setTime answers; the date is
        // thus always followed by a start time.
        setTime(hour, 0)
    }

    private fun View.pickTime(id: Int, hour: Int, minute: Int) {
        findViewById<View>(id).performClick()
        setTime(hour, minute)
    }

    /**
     * setTime confirms whichever dialog is latest. If that is not a TimePickerDialog, the cast
     * throws.
     */
    private fun setTime(hour: Int, minute: Int) =
            (ShadowDialog.getLatestDialog() as TimePickerDialog).run { updateTime(hour, minute); onClick(this, DialogInterface.BUTTON_POSITIVE) }

    /**
     * Saving goes through onOptionsItemSelected with a RoboMenuItem carrying save_events, the same
     * path a toolbar tap takes.
     */
    private fun AddCalendarEventFragment.save() = onOptionsItemSelected(RoboMenuItem(R.id.save_events))

    /**
     * titlesSeenBy asks the calendar API directly for ahead's month as the given uid and type,
     * bypassing the UI and its cache. blockingFirst waits for the reply, and `data!!` throws if
     * the reply has no data.
     */
    private fun titlesSeenBy(uid: Long, type: Int) = CalendarModule.calendarAPI(AppModule().retrofit(app, AppModule().gson()))
            .getEvents("Calendar", "Events", "getEvents", uid, type, 24, ahead.monthOfYear, ahead.year, null)
            .blockingFirst().data!!.map { it.title }

    @Test
    fun theDrawerAndACalendarNotificationOpenTheUsersEventsByMonth() {
        val controller = teacher()
        val main = controller.get()
        // onClick is given the drawer item whose title is Calendar, as a tap on that row would.
        main.onClick(main.getList().first { it.title == "Calendar" })
        val calendar = main.screen<CalendarFragment>("CalendarFragment")
        assertEquals("Calendar", main.txt_tlbar_main.text.toString())
        val month = now.toString("MMM")
        // This month holds four events; the first two are fixed seed events with their times or
        // the Holiday label.
        assertTrue(waitFor { calendar.rows().size == 4 })
        assertEquals(listOf("5|$month|Faculty Meeting|03:00 PM - 05:00 PM", "12|$month|Foundation Day|Holiday"), calendar.rows().take(2))
        assertEquals(now.toString("MMMM yyyy"), calendar.requireView().findViewById<TextView>(R.id.txt_calendar_month).text)
        calendar.nextMonths(1)
        assertTrue(waitFor { calendar.rows().any { it.endsWith("Parent-Teacher Conference|01:00 PM - 05:00 PM") } })

        main.onBackPressed()
        // Both the fragment manager and getFragRef must drop the fragment, so the intent that
        // follows has to build a fresh CalendarFragment.
        assertTrue(waitFor { main.supportFragmentManager.findFragmentByTag("CalendarFragment") == null && main.getFragRef("CalendarFragment") == null })
        // actionCode 52 is expected to reopen the calendar; the check counts the four rows of the
        // new fragment.
        controller.newIntent(Intent().putExtra("type", 1).putExtra("actionCode", 52))
        assertTrue(waitFor { (main.getFragRef("CalendarFragment") as? CalendarFragment)?.rows()?.size == 4 })
    }

    @Test
    fun anEventIsSavedForTheChosenAudienceOnceTheFormHoldsAndTheCalendarShowsIt() {
        val main = teacher().get()
        // goTo with 0 and null opens the general calendar, not a class one.
        main.navigator.goTo(ScreenKeys.CALENDAR, 0, null)
        val calendar = main.screen<CalendarFragment>("CalendarFragment")
        calendar.nextMonths(2)
        calendar.onOptionsItemSelected(RoboMenuItem(R.id.menu_add_event))
        val add = main.screen<AddCalendarEventFragment>("AddCalendarEventFragment")
        val view = add.requireView()
        view.findViewById<EditText>(R.id.edt_calendar_title).setText("Sports Fest")
        add.save()
        // With only a title, save refuses with "Missing fields".
        assertEquals("Missing fields", ShadowToast.getTextOfLatestToast())
        // Start is the 10th of the month ahead at 10:00 and end is 9:00, so save rejects the times
        // until the end becomes 11:30.
        view.pickDate(R.id.edit_start_date, 10, 10)
        view.pickTime(R.id.edit_end_time, 9, 0)
        add.save()
        assertEquals("Invalid start and end date", ShadowToast.getTextOfLatestToast())
        view.pickTime(R.id.edit_end_time, 11, 30)

        val audiences = view.findViewById<RecyclerView>(R.id.rcv_event_audience)
        // Three audience checkboxes load. Checking Students adds a single Students chip.
        assertTrue(waitFor { audiences.rows().size == 3 })
        audiences.rows().map { it as CheckBox }.first { it.text == "Students" }.performClick()
        val chips = view.findViewById<RecyclerView>(R.id.rcv_event_audience_chip)
        assertTrue(waitFor { chips.rows().map { it.findViewById<TextView>(R.id.txt_audience_chip).text } == listOf("Students") })
        add.save()
        assertTrue(waitFor { ShadowToast.getTextOfLatestToast() == "Event added." && calendar.isVisible })
        // The saved event shows as day 10 of ahead's month, 10:00 AM - 11:30 AM.
        assertTrue(waitFor { calendar.rows().contains("10|${ahead.toString("MMM")}|Sports Fest|10:00 AM - 11:30 AM") })
        // The event must reach uid 1001 of type 1 (the Students audience) and not uid 5001 of type
        // 5.
        assertTrue("Sports Fest" in titlesSeenBy(1001, 1))
        assertFalse("Sports Fest" in titlesSeenBy(5001, 5))
    }

    @Test
    fun aClassEventIsAddedToItsClassThenEditedWithItsTimesReadInTheSchoolsZone() {
        val main = teacher().get()
        // goTo with AddCalendarEventFragment.CLASS and 302L opens the calendar of class 302, so
        // the event added below belongs to that class.
        main.navigator.goTo(ScreenKeys.CALENDAR, AddCalendarEventFragment.CLASS, 302L)
        val calendar = main.screen<CalendarFragment>("CalendarFragment")
        calendar.nextMonths(2)
        calendar.onOptionsItemSelected(RoboMenuItem(R.id.menu_add_event))
        main.screen<AddCalendarEventFragment>("AddCalendarEventFragment").run {
            requireView().findViewById<EditText>(R.id.edt_calendar_title).setText("Lab Day")
            // Start 14th at 13:00 and end 15:00 are shown as 01:00 PM - 03:00 PM in the row.
            requireView().pickDate(R.id.edit_start_date, 14, 13)
            requireView().pickTime(R.id.edit_end_time, 15, 0)
            save()
        }
        assertTrue(waitFor { calendar.isVisible && calendar.rows().any { it.endsWith("Lab Day|01:00 PM - 03:00 PM") } })

        val list = calendar.requireView().findViewById<RecyclerView>(R.id.rcv_calendar)
        // Tapping an event row reopens the form in edit mode, titled Update Schedule, with title
        // and 12-hour times filled in.
        list.rows().first { it.findViewById<TextView>(R.id.txt_event_title).text == "Lab Day" }.performClick()
        val edit = main.screen<AddCalendarEventFragment>("AddCalendarEventFragment")
        val view = edit.requireView()
        assertEquals("Update Schedule", main.txt_tlbar_main.text.toString())
        assertEquals(listOf("Lab Day", "01:00 PM", "03:00 PM"), listOf(R.id.edt_calendar_title, R.id.edit_start_time, R.id.edit_end_time)
                .map { view.findViewById<TextView>(it).text.toString() })
        view.findViewById<EditText>(R.id.edt_calendar_title).setText("Lab Day (moved)")
        edit.save()
        assertTrue(waitFor { ShadowToast.getTextOfLatestToast() == "Event updated." && calendar.isVisible })
        // Column 2 of each row is the title. The old title's absence shows the edit replaced the
        // event rather than adding a second one.
        assertTrue(waitFor { calendar.rows().map { it.split("|")[2] }.let { "Lab Day (moved)" in it && "Lab Day" !in it } })
    }
}
