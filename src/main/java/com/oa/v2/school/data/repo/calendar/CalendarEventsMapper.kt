package com.oa.v2.school.data.repo.calendar

import com.oa.v2.school.common.handleList
import com.oa.v2.school.data.common.ResponseListAPI
import com.oa.v2.school.data.model.CalendarItemModel
import com.oa.v2.school.domain.entity.CalendarItem
import com.oa.v2.school.presentation.common.ResponseList
import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.functions.Function

/**
 * The server's events of one month. A refusal fails with the server's message; otherwise they
 * replace that month's cached list and are the result.
 */
class CalendarEventsMapper(private val repo: CalendarRepoImpl, private val monthKey: String) :
        Function<ResponseListAPI<CalendarItemModel>, ObservableSource<ResponseList<CalendarItem>>> {

    override fun apply(response: ResponseListAPI<CalendarItemModel>): ObservableSource<ResponseList<CalendarItem>> {
        if (response.status != 1) {
            return Observable.error(Throwable(response.message))
        }
        val events = response.data ?: emptyList()
        repo.calendarItemDao.saveMonth(monthKey, events)
        return handleList(events.map { repo.calendarItemModelMapper.toOutput(it) }, response.message ?: "Success!")
    }
}
