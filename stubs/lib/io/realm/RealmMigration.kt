// Stand-in for Realm Java's RealmMigration and DynamicRealm (io.realm). The in-memory store starts
// empty in every process, so there is never an older schema to migrate and migrate() is not called.
package io.realm

interface RealmMigration {
    fun migrate(realm: DynamicRealm, oldVersion: Long, newVersion: Long)
}

class DynamicRealm internal constructor()
