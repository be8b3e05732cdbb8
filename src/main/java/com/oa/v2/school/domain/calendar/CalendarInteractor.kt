/*
 * Implements the calendar use cases. Every call reads the stored user afresh through
 * Preferences.readUser, so a sign-in or sign-out takes effect on the next call. With no signed-in
 * user, uid and type go to the repository as null instead of failing here.
 */
package com.oa.v2.school.domain.calendar

import com.oa.v2.school.data.repo.calendar.CalendarRepo
import com.oa.v2.school.domain.common.Preferences
import io.reactivex.Observable
import javax.inject.Inject

/**
 * Calendar calls for the signed-in user (uid and type from Preferences).
 */
class CalendarInteractor @Inject constructor(private val calendarRepo: CalendarRepo,
                                             private val preferences: Preferences) : CalendarUseCases {

    /**
     * The cached month first, then the server's.
     */
    override fun getEvents(month: Int, year: Int, classId: Long?) = preferences.readUser().let { user ->
        Observable.concat(calendarRepo.getEventsFromLocal(month, year, classId),
                calendarRepo.getEventsFromRemote(user?.uid, user?.userType, month, year, classId))
    }

    /**
     * The user is read once, and the other fields pass through unchanged. The audiences list may
     * be empty, and the interactor does not check it.
     */
    override fun addCalendarEvent(title: String, date_start: String, date_end: String, class_code: Long?, calendar_code: Long?,
                                  has_classes: Int, is_allday: Int, is_holiday: Int, audiences: List<Int>) =
            preferences.readUser().let { user ->
                calendarRepo.addCalendarEvent(user?.uid, user?.userType, title, date_start, date_end, class_code,
                        calendar_code, has_classes, is_allday, is_holiday, audiences)
            }
}
