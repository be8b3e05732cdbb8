/*
 * Drives CalendarViewModel and AddCalendarEventViewModel, both wired by hand to one
 * CalendarInteractor over CalendarRepoImpl, the Retrofit calendar API and CalendarItemDao. setUp
 * swaps RxJava's io scheduler and RxAndroid's main-thread scheduler for trampoline, so each call
 * finishes on the test thread before it returns and LiveData can be read straight away; tearDown
 * resets both plugins. signIn stores only a uid and user type in the shared Preferences, which the
 * interactor and both view models read, so switching users between calls changes what the server
 * is asked for.
 */
package com.oa.v2.school.presentation.main.calendar

import com.oa.v2.school.common.RxSched
import com.oa.v2.school.data.model.CalendarItemDao
import com.oa.v2.school.data.model.CalendarItemModelMapper
import com.oa.v2.school.data.repo.calendar.CalendarRepoImpl
import com.oa.v2.school.di.AppModule
import com.oa.v2.school.di.CalendarModule
import com.oa.v2.school.domain.calendar.CalendarInteractor
import com.oa.v2.school.domain.common.Preferences
import com.oa.v2.school.domain.entity.CalendarItem
import com.oa.v2.school.domain.entity.User
import com.oa.v2.school.presentation.common.Status
import io.reactivex.android.plugins.RxAndroidPlugins
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The calendar's view models through the interactor, repository, Retrofit and the Realm cache, against
 * the stand-in server (seed: calendar.json, this month's events).
 */
@RunWith(RobolectricTestRunner::class)
class CalendarViewModelTest {

    private val context = RuntimeEnvironment.getApplication()
    private val preferences = Preferences(context)
    private val api = CalendarModule.calendarAPI(AppModule().retrofit(context, AppModule().gson()))
    private val interactor = CalendarInteractor(CalendarRepoImpl(api, CalendarItemDao(), CalendarItemModelMapper()), preferences)
    private val manila = DateTimeZone.forID("Asia/Manila")
    private val now = DateTime.now(manila)

    /**
     * Both view models hold the same preferences and the same interactor, so one signIn affects
     * both.
     */
    private val calendar = CalendarViewModel().apply { calendarUseCases = interactor; preferences = this@CalendarViewModelTest.preferences; rxSched = RxSched() }
    private val addEvent = AddCalendarEventViewModel(interactor).apply { preferences = this@CalendarViewModelTest.preferences; rxSched = RxSched() }

    @Before
    fun setUp() {
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }
        RxAndroidPlugins.setMainThreadSchedulerHandler { Schedulers.trampoline() }
    }

    @After
    fun tearDown() {
        RxJavaPlugins.reset()
        RxAndroidPlugins.reset()
    }

    private fun signIn(uid: Long, type: Int) = preferences.saveUser(User().apply { this.uid = uid; userType = type })

    private fun events(month: Int, year: Int, classId: Long? = null): List<CalendarItem> {
        calendar.getEvents(month, year, classId)
        // The `!!` reads rely on the trampoline schedulers. Without them the value would still be
        // unset here and the test would throw NullPointerException.
        return calendar.calendarLiveData.value!!.data!!
    }

    /**
     * Defaults describe a new, non-class event: classCode 0L and no calendarCode. Passing an
     * existing id as calendarCode makes the same call an update, as the "Event updated." check
     * below shows.
     */
    private fun add(title: String, start: String, end: String, classCode: Long? = 0L, calendarCode: Long? = null, audiences: Int = 0) =
            addEvent.addCalendarEvent(title = title, date_start = start, date_end = end, class_code = classCode, calendar_code = calendarCode,
                    has_classes = 1, is_allday = 0, is_holiday = 0, audiences = arrayListOf(audiences))

    /**
     * local turns epoch seconds into Manila wall time: 0 seconds gives "1970-01-01 08:00:00",
     * since Manila is UTC+8. `seconds!!` throws on a null date.
     */
    private fun local(seconds: Long?) = DateTime(seconds!! * 1000, manila).toString("yyyy-MM-dd HH:mm:ss")

    @Test
    fun theMonthListsTheEventsOfTheUsersAudiencesAndIsCached() {
        signIn(1001, 1)
        val titles = events(now.monthOfYear, now.year).map { it.title }
        // The student's month holds these three titles in this order; the teacher (2001, type 2)
        // sees Faculty Meeting first.
        assertEquals(listOf("Foundation Day", "Science Fair", "Quarterly Exams"), titles)

        signIn(2001, 2)
        assertEquals("Faculty Meeting", events(now.monthOfYear, now.year).first().title)
        assertTrue(events(now.plusMonths(1).monthOfYear, now.plusMonths(1).year).any { it.title == "Parent-Teacher Conference" })
        // The next look at this month starts from the cache.
        interactor.getEvents(now.monthOfYear, now.year, null).firstElement().test()
                .assertValue { it.data!!.first().title == "Faculty Meeting" }
    }

    @Test
    fun anAddedEventIsShownToItsAudienceInTheTimeItWasEntered() {
        signIn(2001, 2)
        // nanoTime makes the title unique across runs that share server data, so single finds
        // exactly one match.
        val title = "Sports Fest ${System.nanoTime()}"
        add(title, "2031-03-10 09:00:00", "2031-03-10 11:30:00", audiences = 1)
        assertEquals(Status.SUCCESS, addEvent.addCalendarLiveData.value!!.status)
        assertEquals("Event added.", addEvent.addCalendarLiveData.value!!.msg)

        signIn(1001, 1)
        val event = events(3, 2031).single { it.title == title }
        // The times are read back in Manila and equal the text entered, so no zone shift happens
        // between entry and display.
        assertEquals("2031-03-10 09:00:00", local(event.date_start))
        assertEquals("2031-03-10 11:30:00", local(event.date_end))
        signIn(5001, 5)
        assertTrue(events(3, 2031).none { it.title == title })
    }

    @Test
    fun anEditedEventKeepsItsIdAndAClassEventShowsInItsClassOnly() {
        signIn(2001, 2)
        val title = "Lab Day ${System.nanoTime()}"
        add(title, "2031-04-02 13:00:00", "2031-04-02 15:00:00", classCode = 302L)
        val added = events(4, 2031, 302L).single { it.title == title }
        // The same month asked for class 303 must not contain the event, since it was added to
        // class 302.
        assertTrue(events(4, 2031, 303L).none { it.title == title })

        add("$title (moved)", "2031-04-03 08:00:00", "2031-04-03 09:00:00", classCode = 302L, calendarCode = added.id)
        assertEquals("Event updated.", addEvent.addCalendarLiveData.value!!.msg)
        // The edit keeps the added event's id; single fails if the update left a second copy.
        val edited = events(4, 2031, 302L).single { it.id == added.id }
        assertEquals("$title (moved)", edited.title)
        assertEquals("2031-04-03 08:00:00", local(edited.date_start))
    }

    @Test
    fun refusalsReachTheErrorMessageAndSaveNothing() {
        signIn(2001, 2)
        add("Backwards ${System.nanoTime()}", "2031-05-10 11:00:00", "2031-05-10 09:00:00")
        // When end is before start the server's message goes to errorLiveData. Neither the result
        // nor progress LiveData was ever set.
        assertEquals("The end must not be before the start.", addEvent.errorLiveData.value)
        assertNull(addEvent.addCalendarLiveData.value)
        assertNull(addEvent.progressLiveData.value)

        signIn(1001, 1)
        add("By a student", "2031-05-10 09:00:00", "2031-05-10 11:00:00")
        assertEquals("Only school staff can add events.", addEvent.errorLiveData.value)
        // Student 1001 asking for class 303 is refused. The message lands in errorLiveData and
        // calendarLiveData carries ERROR.
        events(5, 2031, 303L)
        assertEquals("You are not a member of this class.", calendar.errorLiveData.value)
        assertEquals(Status.ERROR, calendar.calendarLiveData.value!!.status)
    }
}
