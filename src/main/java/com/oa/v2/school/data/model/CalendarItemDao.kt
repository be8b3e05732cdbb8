package com.oa.v2.school.data.model

import io.realm.Realm
import javax.inject.Inject

/**
 * The cached calendar events, one list per month and class (see CalendarItemModel.calendar_month).
 */
class CalendarItemDao @Inject constructor() {

    fun getMonth(key: String): List<CalendarItemModel> = Realm.getDefaultInstance()
            .where(CalendarItemModel::class.java).equalTo("calendar_month", key).sort("date_start").findAll()

    /**
     * Replaces the cached list of that month with these events.
     */
    fun saveMonth(key: String, events: List<CalendarItemModel>) = Realm.getDefaultInstance().executeTransaction { realm ->
        val others = realm.where(CalendarItemModel::class.java).findAll().filter { it.calendar_month != key }
        realm.delete(CalendarItemModel::class.java)
        realm.insertOrUpdate(others + events.onEach { it.calendar_month = key })
    }
}
