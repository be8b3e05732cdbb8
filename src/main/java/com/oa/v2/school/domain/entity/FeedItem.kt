package com.oa.v2.school.domain.entity

import android.os.Parcel
import android.os.Parcelable

/**
 * A feed post as the screens show it. Parcelable, so the splash screen can hand the cached posts
 * to MainActivity.
 */
class FeedItem() : Parcelable {

    var id: Long? = null

    constructor(item: FeedItem) : this() {
        id = item.id
    }

    private constructor(parcel: Parcel) : this() {
        id = parcel.readValue(Long::class.java.classLoader) as Long?
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeValue(id)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<FeedItem> {
        override fun createFromParcel(parcel: Parcel) = FeedItem(parcel)

        override fun newArray(size: Int) = arrayOfNulls<FeedItem>(size)
    }
}
