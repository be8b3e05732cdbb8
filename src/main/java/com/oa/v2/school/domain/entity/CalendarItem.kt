/*
 * Holds one calendar event and makes it Parcelable so it can pass between Android components. The
 * private Parcel constructor reads the nine fields in the order writeToParcel writes them, and
 * CREATOR is what the framework calls to rebuild an instance.
 */
package com.oa.v2.school.domain.entity

import android.os.Parcel
import android.os.Parcelable

/**
 * One calendar event as the screens show it. date_start and date_end are epoch seconds; the flags
 * are 0/1. event_status is 1 while the event is going on. class_code is 0 for a school event, else
 * the class's id.
 */
class CalendarItem() : Parcelable {

    var id: Long? = null
    var title: String? = null
    var date_start: Long? = null
    var date_end: Long? = null
    var has_class: Int? = null
    var is_holiday: Int? = null
    var is_whole_day: Int? = null
    var class_code: Long? = null
    var event_status: Int? = null

    private constructor(parcel: Parcel) : this() {
        // Nullable numbers go through readValue and writeValue, which record nulls, so a missing
        // field comes back as null. readValue returns a boxed object, which is cast back to Long?
        // or Int?.
        id = parcel.readValue(Long::class.java.classLoader) as Long?
        title = parcel.readString()
        date_start = parcel.readValue(Long::class.java.classLoader) as Long?
        date_end = parcel.readValue(Long::class.java.classLoader) as Long?
        has_class = parcel.readValue(Int::class.java.classLoader) as Int?
        is_holiday = parcel.readValue(Int::class.java.classLoader) as Int?
        is_whole_day = parcel.readValue(Int::class.java.classLoader) as Int?
        class_code = parcel.readValue(Long::class.java.classLoader) as Long?
        event_status = parcel.readValue(Int::class.java.classLoader) as Int?
    }

    /**
     * The order here must match the Parcel constructor field for field. A new field has to be
     * added at the same position in both, or later values are read into the wrong properties.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeValue(id)
        parcel.writeString(title)
        parcel.writeValue(date_start)
        parcel.writeValue(date_end)
        parcel.writeValue(has_class)
        parcel.writeValue(is_holiday)
        parcel.writeValue(is_whole_day)
        parcel.writeValue(class_code)
        parcel.writeValue(event_status)
    }

    /**
     * 0: the parcel holds no file descriptors.
     */
    override fun describeContents() = 0

    /**
     * The companion must be named CREATOR, as Parcelable requires, so the framework can find it.
     */
    companion object CREATOR : Parcelable.Creator<CalendarItem> {
        override fun createFromParcel(parcel: Parcel) = CalendarItem(parcel)

        override fun newArray(size: Int) = arrayOfNulls<CalendarItem>(size)
    }
}
