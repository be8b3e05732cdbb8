package com.oa.v2.school.data.repo.classes.elearning

import com.oa.v2.school.data.common.RealmSpecification
import com.oa.v2.school.data.model.ClassItemModel
import io.realm.Realm
import io.realm.Sort

/**
 * The cached classes, highest id first, so the first one has the greatest id.
 */
class MaxIdSpecification : RealmSpecification {
    override fun toRealmResults(realm: Realm) = realm.where(ClassItemModel::class.java).sort("id", Sort.DESCENDING).findAll()
}

/**
 * The cached classes with ids from minId to maxId, both included. No maxId: none; no minId: all
 * up to maxId (a first page that came back empty clears the cache).
 */
class IdRangeSpecification(private val maxId: Long?, private val minId: Long?) : RealmSpecification {
    override fun toRealmResults(realm: Realm) =
            realm.where(ClassItemModel::class.java).between("id", minId ?: Long.MIN_VALUE, maxId ?: Long.MIN_VALUE).findAll()
}

/**
 * The cached class with this id.
 */
class ClassSpecification(private val cId: Long?) : RealmSpecification {
    override fun toRealmResults(realm: Realm) = realm.where(ClassItemModel::class.java).equalTo("id", cId).findAll()
}
