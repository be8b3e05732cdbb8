/*
 * Reads, deletes and edits cached feed posts and comments on the default Realm, with each query
 * given as a RealmSpecification. Deletes and updates each run inside a write transaction, as Realm
 * requires for changes.
 */
package com.oa.v2.school.data.model

import com.oa.v2.school.data.common.RealmSpecification
import com.vicpin.krealmextensions.transaction
import io.realm.Realm
import javax.inject.Inject

/**
 * The cached feed posts.
 */
class FeedItemDao @Inject constructor() {

    /**
     * Results of a type other than FeedItemModel are dropped, so a specification that queries
     * another class yields an empty list.
     */
    fun getAll(specification: RealmSpecification): List<FeedItemModel> =
            specification.toRealmResults(Realm.getDefaultInstance()).filterIsInstance<FeedItemModel>()

    fun getBy(specification: RealmSpecification): FeedItemModel? = getAll(specification).firstOrNull()

    fun delete(specification: RealmSpecification) = Realm.getDefaultInstance().transaction {
        specification.toRealmResults(it).deleteAllFromRealm()
    }

    /**
     * Changes the cached posts the specification names, in one write transaction.
     */
    fun update(specification: RealmSpecification, change: (FeedItemModel) -> Unit) = Realm.getDefaultInstance().transaction {
        // change runs on managed objects inside the transaction, so its edits are written to the
        // cache directly.
        specification.toRealmResults(it).filterIsInstance<FeedItemModel>().forEach(change)
    }
}

/**
 * The cached comments.
 */
class CommentItemDao @Inject constructor() {

    /**
     * As for posts, only CommentItem results are kept.
     */
    fun getAll(specification: RealmSpecification): List<CommentItem> =
            specification.toRealmResults(Realm.getDefaultInstance()).filterIsInstance<CommentItem>()

    fun getBy(specification: RealmSpecification): CommentItem? = getAll(specification).firstOrNull()

    fun delete(specification: RealmSpecification) = Realm.getDefaultInstance().transaction {
        specification.toRealmResults(it).deleteAllFromRealm()
    }
}
