package com.oa.v2.school.data.model

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

/**
 * A cached class. owner is 1 when the signed-in user teaches it; classCode is the 8-character code
 * others join it with.
 */
open class ClassItemModel : RealmObject() {
    @PrimaryKey
    var id: Long? = null
    var className: String? = null
    var owner: Int? = null
    var classCode: String? = null
}
