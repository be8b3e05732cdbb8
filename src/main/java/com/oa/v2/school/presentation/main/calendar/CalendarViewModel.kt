package com.oa.v2.school.presentation.main.calendar

import androidx.lifecycle.MutableLiveData
import com.oa.v2.school.common.weaken
import com.oa.v2.school.domain.calendar.CalendarUseCases
import com.oa.v2.school.domain.common.RequestType
import com.oa.v2.school.domain.common.ResultCallback
import com.oa.v2.school.domain.entity.CalendarItem
import com.oa.v2.school.presentation.common.BaseViewModel
import com.oa.v2.school.presentation.common.ResponseList
import javax.inject.Inject

/**
 * The calendar's events by month. AddCalendarEventFragment gets this model without a factory
 * (from CalendarFragment, or on its own), so it has a no-argument constructor and its use cases are
 * injected into a field.
 */
class CalendarViewModel @Inject constructor() : BaseViewModel(), ResultCallback {

    @Inject
    lateinit var calendarUseCases: CalendarUseCases

    val calendarLiveData = MutableLiveData<ResponseList<CalendarItem>>()

    /**
     * Set to true once an event was saved, so the calendar loads its month again.
     */
    val hasCreateEventLiveData = MutableLiveData<Boolean>()

    /**
     * month is 1-12; classId null for the school calendar. The cached list comes first, then the
     * server's.
     */
    fun getEvents(month: Int, year: Int, classId: Long? = null) {
        fetch(calendarUseCases.getEvents(month, year, classId), RequestType.CALENDAR_EVENTS, weaken(this)) {
            calendarLiveData.value = it
        }
    }

    override fun onRequestStart(requestType: RequestType) {
    }

    /**
     * The list shown so far stays.
     */
    override fun onRequestError(requestType: RequestType, error: Throwable) {
        calendarLiveData.value = ResponseList.errorList(error, calendarLiveData.value?.data)
        errorLiveData.value = error.message
    }
}
