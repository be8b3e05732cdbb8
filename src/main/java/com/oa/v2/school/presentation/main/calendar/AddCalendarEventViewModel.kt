/*
 * Sends one save request through CalendarUseCases.addCalendarEvent and reports through three
 * LiveData: progress, error and addCalendarLiveData. onRequestStart sets the Saving schedule
 * progress. Either the result callback or onRequestError clears it, so progress is back to null
 * after every finished request.
 */
package com.oa.v2.school.presentation.main.calendar

import com.oa.v2.school.common.Progress
import com.oa.v2.school.common.weaken
import com.oa.v2.school.domain.calendar.CalendarUseCases
import com.oa.v2.school.domain.common.RequestType
import com.oa.v2.school.domain.common.ResultCallback
import com.oa.v2.school.domain.entity.None
import com.oa.v2.school.presentation.common.BaseViewModel
import com.oa.v2.school.presentation.common.Response
import com.oa.v2.school.presentation.common.SingleLiveData
import javax.inject.Inject

/**
 * Saves the event of AddCalendarEventFragment: a new one, or with calendar_code the one it edits.
 */
class AddCalendarEventViewModel @Inject constructor(private val calendarUseCases: CalendarUseCases) : BaseViewModel(), ResultCallback {

    val addCalendarLiveData = SingleLiveData<Response<None>>()

    fun addCalendarEvent(title: String, date_start: String, date_end: String, class_code: Long?, calendar_code: Long? = null,
                         has_classes: Int, is_allday: Int, is_holiday: Int, audiences: ArrayList<Int>) {
        // calendar_code null creates an event; a non-null code edits that event. The int flags are
        // passed on as given.
        fetch(calendarUseCases.addCalendarEvent(title, date_start, date_end, class_code, calendar_code, has_classes,
                is_allday, is_holiday, audiences), RequestType.ADD_CALENDAR_EVENT, weaken(this)) {
            // Progress is cleared before the result is posted, so an observer of the result no
            // longer sees the progress.
            progressLiveData.value = null
            addCalendarLiveData.value = it
        }
    }

    override fun onRequestStart(requestType: RequestType) {
        // Set once per request, before any result or error arrives.
        progressLiveData.value = Progress("Saving schedule...", true, false)
    }

    /**
     * A refusal's message is the error's.
     */
    override fun onRequestError(requestType: RequestType, error: Throwable) {
        progressLiveData.value = null
        errorLiveData.value = error.message
    }
}
