/*
 * A class as the screens carry it, made Parcelable. The private constructor and writeToParcel use
 * one fixed order of four fields, and CREATOR rebuilds the instance from it.
 */
package com.oa.v2.school.domain.entity

import android.os.Parcel
import android.os.Parcelable

/**
 * A class. owner is 1 when the signed-in user teaches it: the class feed's rules read it.
 */
class ClassItem() : Parcelable {
    var id: Long? = null
    var className: String? = null
    var owner: Int? = null
    var classCode: String? = null

    /**
     * Reads in the order writeToParcel writes: id, className, owner, classCode. Strings use
     * readString, and the nullable numbers use readValue so that a null survives the trip.
     */
    private constructor(parcel: Parcel) : this() {
        id = parcel.readValue(Long::class.java.classLoader) as Long?
        className = parcel.readString()
        owner = parcel.readValue(Int::class.java.classLoader) as Int?
        classCode = parcel.readString()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeValue(id)
        parcel.writeString(className)
        parcel.writeValue(owner)
        parcel.writeString(classCode)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<ClassItem> {
        override fun createFromParcel(parcel: Parcel) = ClassItem(parcel)

        override fun newArray(size: Int) = arrayOfNulls<ClassItem>(size)
    }
}
