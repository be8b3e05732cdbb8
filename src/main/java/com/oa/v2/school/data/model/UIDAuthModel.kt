/*
 * Stores a user's uid and auth strings together as one Realm object.
 */
package com.oa.v2.school.data.model

import io.realm.RealmObject

open class UIDAuthModel(var uid: String? = null, var auth: String? = null) : RealmObject()
