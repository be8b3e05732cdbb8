package com.oa.v2.school.data.model

import io.realm.Realm
import javax.inject.Inject

/**
 * The stored id of the user who logged in last.
 */
class UserIDDao @Inject constructor() {

    fun getFirst(): UserIDModel? = Realm.getDefaultInstance().where(UserIDModel::class.java).findFirst()

    fun clear() = Realm.getDefaultInstance().executeTransaction { it.delete(UserIDModel::class.java) }

    fun create(model: UserIDModel) = Realm.getDefaultInstance().executeTransaction { it.insertOrUpdate(model) }
}
