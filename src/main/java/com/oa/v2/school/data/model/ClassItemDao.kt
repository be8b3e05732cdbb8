package com.oa.v2.school.data.model

import com.oa.v2.school.data.common.RealmSpecification
import com.vicpin.krealmextensions.transaction
import io.realm.Realm
import io.realm.Sort
import javax.inject.Inject

/**
 * The cached classes. Without a specification: all of them, newest (highest id) first, as the
 * server pages them.
 */
class ClassItemDao @Inject constructor() {

    fun getAll(specification: RealmSpecification?): List<ClassItemModel> = Realm.getDefaultInstance().let { realm ->
        specification?.toRealmResults(realm)?.filterIsInstance<ClassItemModel>()
                ?: realm.where(ClassItemModel::class.java).sort("id", Sort.DESCENDING).findAll()
    }

    fun getBy(specification: RealmSpecification): ClassItemModel? = getAll(specification).firstOrNull()

    fun delete(specification: RealmSpecification) = Realm.getDefaultInstance().transaction {
        specification.toRealmResults(it).deleteAllFromRealm()
    }
}
