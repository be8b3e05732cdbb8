package com.oa.v2.school.data.repo.feed

import com.oa.v2.school.data.common.RealmSpecification
import com.oa.v2.school.data.model.CommentItem
import com.oa.v2.school.data.model.FeedItemModel
import io.realm.Realm
import io.realm.RealmQuery
import io.realm.Sort

/**
 * The cached posts, newest (highest id) first, so the first one has the highest id.
 */
class MaxFeedIdSpecification : RealmSpecification {
    override fun toRealmResults(realm: Realm) = realm.where(FeedItemModel::class.java).sort("id", Sort.DESCENDING).findAll()
}

/**
 * The cached posts with ids from startId to endId, both included.
 */
class DeleteFeedSpecification(private val endId: Long, private val startId: Long) : RealmSpecification {
    override fun toRealmResults(realm: Realm) = realm.where(FeedItemModel::class.java).between("id", startId, endId).findAll()
}

/**
 * One cached post by its key, "<table>_<id>".
 */
class PostSpecification(private val idAndTable: String) : RealmSpecification {
    override fun toRealmResults(realm: Realm) = realm.where(FeedItemModel::class.java).equalTo("idAndTable", idAndTable).findAll()
}

/**
 * Narrows a query to one feed's table, newest first.
 */
class TableQuery(private val table: String) : (RealmQuery<out FeedItemModel>) -> Unit {
    override fun invoke(query: RealmQuery<out FeedItemModel>) {
        query.equalTo("table", table).sort("id", Sort.DESCENDING)
    }
}

/**
 * Stores a page of posts, replacing those with the same key.
 */
class SaveAllFeedItems(private val items: List<FeedItemModel>) : (Realm) -> Unit {
    override fun invoke(realm: Realm) {
        realm.copyToRealmOrUpdate(items)
    }
}

/**
 * The cached comments, newest (highest id) first.
 */
fun maxCommentIdSpec() = object : RealmSpecification {
    override fun toRealmResults(realm: Realm) = realm.where(CommentItem::class.java).sort("id", Sort.DESCENDING).findAll()
}

/**
 * The cached comments of one post in one feed's table with ids from startId to endId, both included.
 */
fun idRangeSpec(table: String?, postId: Long?, endId: Long, startId: Long) = object : RealmSpecification {
    override fun toRealmResults(realm: Realm) = realm.where(CommentItem::class.java)
            .equalTo("table", table).equalTo("bulletinId", postId).between("id", startId, endId).findAll()
}

/**
 * One cached comment by its key, "<table>_<id>".
 */
fun commentSpec(idAndTable: String) = object : RealmSpecification {
    override fun toRealmResults(realm: Realm) = realm.where(CommentItem::class.java).equalTo("idAndTable", idAndTable).findAll()
}

/**
 * The cached comments of one post in one feed, newest first.
 */
fun localCommentsSpec(repo: FeedCommentRepoImpl, cId: Long?, eId: Long?, postId: Long?) = object : RealmSpecification {
    override fun toRealmResults(realm: Realm) = realm.where(CommentItem::class.java)
            .equalTo("table", repo.getTable(cId, eId))
            .equalTo("bulletinId", postId)
            .sort("id", Sort.DESCENDING)
            .findAll()
}

/**
 * Stores a page of comments, replacing those with the same key.
 */
fun saveAllTransaction(items: List<CommentItem>): (Realm) -> Unit = { it.copyToRealmOrUpdate(items) }
