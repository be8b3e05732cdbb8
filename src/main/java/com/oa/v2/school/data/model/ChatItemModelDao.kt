/*
 * Reads, saves and deletes stored chat threads on the default Realm. Saving by the primary key id
 * replaces a thread that is already kept.
 */
package com.oa.v2.school.data.model

import com.oa.v2.school.data.common.RealmSpecification
import io.realm.Realm
import javax.inject.Inject

/**
 * The stored chat threads.
 */
class ChatItemModelDao @Inject constructor() {

    /**
     * Returns only the first match, or null when the query finds none.
     */
    fun getBy(specification: RealmSpecification): ChatItem? =
            specification.toRealmResults(Realm.getDefaultInstance()).firstOrNull() as ChatItem?

    fun save(items: List<ChatItem>) = Realm.getDefaultInstance().executeTransaction { it.insertOrUpdate(items) }

    fun delete(specification: RealmSpecification) = Realm.getDefaultInstance().executeTransaction {
        specification.toRealmResults(it).deleteAllFromRealm()
    }
}
