package com.oa.v2.school.data.model

import io.realm.RealmObject

/**
 * A cached class.
 */
open class ClassItemModel : RealmObject() {
    var id: Long? = null
}
