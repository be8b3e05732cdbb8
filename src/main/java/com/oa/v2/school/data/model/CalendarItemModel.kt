package com.oa.v2.school.data.model

import io.realm.RealmObject

/**
 * A cached calendar event.
 */
open class CalendarItemModel : RealmObject() {
    var id: Long? = null
}
