package com.oa.v2.school.data.common

import io.realm.Realm
import io.realm.RealmModel
import io.realm.RealmResults

/**
 * Which stored objects a DAO call reads or deletes, as a query on the given Realm.
 */
interface RealmSpecification {
    fun toRealmResults(realm: Realm): RealmResults<out RealmModel>
}
