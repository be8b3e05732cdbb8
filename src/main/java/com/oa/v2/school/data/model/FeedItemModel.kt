package com.oa.v2.school.data.model

import io.realm.RealmObject

/**
 * A cached feed post.
 */
open class FeedItemModel : RealmObject() {
    var id: Long? = null
}
