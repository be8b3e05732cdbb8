/*
 * Copies a cached calendar event into the domain CalendarItem field by field, for use above the
 * data layer.
 */
package com.oa.v2.school.data.model

import com.oa.v2.school.domain.entity.CalendarItem
import javax.inject.Inject

class CalendarItemModelMapper @Inject constructor() {

    /**
     * calendar_month is not copied, because it only keys the cache.
     */
    fun toOutput(model: CalendarItemModel) = CalendarItem().apply {
        id = model.id
        title = model.title
        date_start = model.date_start
        date_end = model.date_end
        has_class = model.has_class
        is_holiday = model.is_holiday
        is_whole_day = model.is_whole_day
        class_code = model.class_code
        event_status = model.event_status
    }
}
