package com.oa.v2.school.data

import io.realm.DynamicRealm
import io.realm.RealmMigration

/**
 * The store's schema moves between versions (43 now); nothing changes in the in-app layout yet.
 */
class Migration : RealmMigration {
    override fun migrate(realm: DynamicRealm, oldVersion: Long, newVersion: Long) = Unit
}
