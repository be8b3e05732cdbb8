package com.oa.v2.school.data.model

import com.oa.v2.school.data.common.RealmSpecification
import io.realm.Realm
import javax.inject.Inject

/**
 * The cached feed posts.
 */
class FeedItemDao @Inject constructor() {

    fun getAll(specification: RealmSpecification): List<FeedItemModel> =
            specification.toRealmResults(Realm.getDefaultInstance()).filterIsInstance<FeedItemModel>()
}
