package com.oa.v2.school.data.model

import io.realm.RealmObject

/**
 * A cached calendar event, as the server sends it (date_start and date_end in epoch seconds).
 * calendar_month names the month list it was cached with ("<class id>:<year>-<month>"), so an
 * event that spans two months is kept once for each.
 */
open class CalendarItemModel : RealmObject() {
    var id: Long? = null
    var title: String? = null
    var date_start: Long? = null
    var date_end: Long? = null
    var has_class: Int? = null
    var is_holiday: Int? = null
    var is_whole_day: Int? = null
    var class_code: Long? = null
    var event_status: Int? = null
    var calendar_month: String? = null
}
