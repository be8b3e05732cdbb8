/*
 * Fetches a month's events from the server through CalendarEventsMapper, which also caches them.
 * The same month is served later from CalendarItemDao under the same key. Both reads must build
 * that key the same way, and both do it through monthKey. Adding an event posts it and reports
 * success, or fails with the server's message.
 */
package com.oa.v2.school.data.repo.calendar

import com.oa.v2.school.AppDelegate
import com.oa.v2.school.common.handle
import com.oa.v2.school.common.handleList
import com.oa.v2.school.data.api.CalendarAPI
import com.oa.v2.school.data.model.CalendarItemDao
import com.oa.v2.school.data.model.CalendarItemModelMapper
import com.oa.v2.school.domain.entity.None
import io.reactivex.Observable
import javax.inject.Inject

/**
 * The calendar from the server, each month's list cached for the next time it is opened.
 */
class CalendarRepoImpl @Inject constructor(private val calendarAPI: CalendarAPI,
                                           internal val calendarItemDao: CalendarItemDao,
                                           internal val calendarItemModelMapper: CalendarItemModelMapper) : CalendarRepo {

    /**
     * The key is computed before the request, so the reply is saved under the month, year and
     * class that were asked for.
     */
    override fun getEventsFromRemote(uid: Long?, auth: Int?, month: Int, year: Int, classId: Long?) =
            calendarAPI.getEvents("Calendar", "Events", "getEvents", uid, auth, AppDelegate.SCHOOL_ID, month, year, classId)
                    .flatMap(CalendarEventsMapper(this, monthKey(month, year, classId)))

    /**
     * Never contacts the server; it maps whatever getMonth holds for that key.
     */
    override fun getEventsFromLocal(month: Int, year: Int, classId: Long?) =
            handleList(calendarItemDao.getMonth(monthKey(month, year, classId)).map { calendarItemModelMapper.toOutput(it) })

    /**
     * For example, audiences [3, 7] is sent as "3,7".
     */
    override fun addCalendarEvent(uid: Long?, auth: Int?, title: String, date_start: String, date_end: String, class_code: Long?,
                                  calendar_code: Long?, has_classes: Int, is_allday: Int, is_holiday: Int, audiences: List<Int>) =
            calendarAPI.addCalendarEvent("Calendar", "Events", "addEvent", uid, auth, AppDelegate.SCHOOL_ID, title, date_start, date_end,
                    class_code, calendar_code, has_classes, is_allday, is_holiday, audiences.joinToString(","))
                    .flatMap {
                        // Any status other than 1, null included, fails the stream with the
                        // server's message. Success carries None.
                        if (it.status != 1) Observable.error(Throwable(it.message))
                        else handle(None(), it.message ?: "Success!")
                    }

    /**
     * A school calendar month and the same month of a class are cached apart.
     */
    private fun monthKey(month: Int, year: Int, classId: Long?) = "${classId ?: 0}:$year-$month"
}
