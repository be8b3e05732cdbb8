package com.oa.v2.school.data.model

import com.oa.v2.school.data.common.RealmSpecification
import io.realm.Realm
import javax.inject.Inject

/**
 * The stored members of chat threads.
 */
class ChatMembersModelDao @Inject constructor() {

    fun getAll(specification: RealmSpecification): List<ChatMembersModel> =
            specification.toRealmResults(Realm.getDefaultInstance()).filterIsInstance<ChatMembersModel>()

    /**
     * Puts members in place of the stored ones the specification finds.
     */
    fun replace(specification: RealmSpecification, members: List<ChatMembersModel>) = Realm.getDefaultInstance().executeTransaction {
        specification.toRealmResults(it).deleteAllFromRealm()
        it.insertOrUpdate(members)
    }

    fun delete(specification: RealmSpecification) = Realm.getDefaultInstance().executeTransaction {
        specification.toRealmResults(it).deleteAllFromRealm()
    }
}
