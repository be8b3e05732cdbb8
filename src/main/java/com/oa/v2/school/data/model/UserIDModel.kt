package com.oa.v2.school.data.model

import io.realm.RealmObject

/**
 * The id of the user who logged in last.
 */
open class UserIDModel(var userID: String? = null) : RealmObject()
