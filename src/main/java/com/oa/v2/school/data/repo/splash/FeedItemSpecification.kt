package com.oa.v2.school.data.repo.splash

import com.oa.v2.school.data.common.RealmSpecification
import com.oa.v2.school.data.model.FeedItemModel
import io.realm.Realm

/**
 * Every cached newsfeed post (not those cached for a class or event feed), oldest (lowest id) first.
 */
class FeedItemSpecification : RealmSpecification {
    override fun toRealmResults(realm: Realm) = realm.where(FeedItemModel::class.java).equalTo("table", "home").sort("id").findAll()
}
