/*
 * Declares the calendar operations screens use: one month's events, optionally for one class, and
 * adding an event. The signed-in user is supplied by the implementation rather than the caller.
 */
package com.oa.v2.school.domain.calendar

import com.oa.v2.school.domain.entity.CalendarItem
import com.oa.v2.school.domain.entity.None
import com.oa.v2.school.presentation.common.Response
import com.oa.v2.school.presentation.common.ResponseList
import io.reactivex.Observable

interface CalendarUseCases {
    /**
     * A ResponseList stream that can emit more than once, for example cached events first and then
     * the server's, as CalendarInteractor does.
     */
    fun getEvents(month: Int, year: Int, classId: Long?): Observable<ResponseList<CalendarItem>>

    /**
     * The Int flags and the audiences list are passed through to the repository unchanged.
     */
    fun addCalendarEvent(title: String, date_start: String, date_end: String, class_code: Long?, calendar_code: Long?,
                         has_classes: Int, is_allday: Int, is_holiday: Int, audiences: List<Int>): Observable<Response<None>>
}
