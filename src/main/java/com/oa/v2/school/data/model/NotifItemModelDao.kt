/*
 * Reads cached notifications from the default Realm through a specification and keeps only
 * NotifItemModel results.
 */
package com.oa.v2.school.data.model

import com.oa.v2.school.data.common.RealmSpecification
import io.realm.Realm
import javax.inject.Inject

/**
 * The cached notifications.
 */
class NotifItemModelDao @Inject constructor() {

    fun getAll(specification: RealmSpecification): List<NotifItemModel> =
            specification.toRealmResults(Realm.getDefaultInstance()).filterIsInstance<NotifItemModel>()
}
