/*
 * Turns calendar items into event rows. Each item's start and end are converted to DateTime in one
 * fixed zone, then the shared helpers turn them into the day, month and time labels. The holiday
 * and whole-day flags replace the time text. A tap on a row hands its item back through
 * Callback.onEventClick.
 */
package com.oa.v2.school.presentation.controller

import android.widget.TextView
import com.airbnb.epoxy.EpoxyDataBindingLayouts
import com.airbnb.epoxy.TypedEpoxyController
import com.oa.v2.school.ItemCalendarEventBindingModel_
import com.oa.v2.school.R
import com.oa.v2.school.common.compareDayView
import com.oa.v2.school.common.compareMonthtoStr
import com.oa.v2.school.common.compareTimeToStr
import com.oa.v2.school.domain.entity.CalendarItem
import org.joda.time.DateTime
import org.joda.time.DateTimeZone

/**
 * A month's events: day and month, title, and the time (or whole day / holiday), read in the
 * school's zone.
 */
@EpoxyDataBindingLayouts(R.layout.item_calendar_event, R.layout.item_event_audience_check, R.layout.item_event_audience_chip)
class ItemCalendarController(private val callback: Callback) : TypedEpoxyController<List<CalendarItem>>() {

    interface Callback {
        fun onEventClick(item: CalendarItem)
    }

    /**
     * One fixed zone is used for every date in this list, so the labels don't follow the device's
     * zone.
     */
    private val zone = DateTimeZone.forID("Asia/Manila")

    override fun buildModels(items: List<CalendarItem>) {
        // date_start and date_end are in seconds, and times 1000 gives the milliseconds DateTime
        // expects, e.g. 1600000000 becomes 1600000000000. A null stays null and goes to the
        // helpers as null.
        items.forEach { item ->
            val start = item.date_start?.let { DateTime(it * 1000, zone) }
            val end = item.date_end?.let { DateTime(it * 1000, zone) }
            val day = compareDayView(start, end, item.event_status)
            val month = compareMonthtoStr(start, end)
            // The holiday flag wins when both flags are 1.
            val time = when {
                item.is_holiday == 1 -> "Holiday"
                item.is_whole_day == 1 -> "Whole day"
                else -> compareTimeToStr(start, end)
            }
            // Items without an id all take the id 0.
            ItemCalendarEventBindingModel_().id(item.id ?: 0L).day(day).month(month).title(item.title).time(time).onBind { _, holder, _ ->
                val root = holder.dataBinding.root
                // The computed labels are also written straight to the views on each bind.
                root.findViewById<TextView>(R.id.txt_event_day).text = day
                root.findViewById<TextView>(R.id.txt_event_month).text = month
                root.findViewById<TextView>(R.id.txt_event_title).text = item.title
                root.findViewById<TextView>(R.id.txt_event_time).text = time
                root.setOnClickListener { callback.onEventClick(item) }
            }.addTo(this)
        }
    }
}
