/*
 * Fetches, caches and changes the comments of a feed post by pairing remote API calls with a Realm
 * cache. A remote load tags each returned comment with a table key and a composite idAndTable key.
 * It then deletes the cached id range the page covers and saves the page in one Realm transaction
 * before mapping it to domain Comments. A local load pages through that cache without the network.
 * Add and delete hand the response to shared handlers, while update saves the returned item
 * itself.
 */
package com.oa.v2.school.data.repo.feed

import com.oa.v2.school.AppDelegate
import com.oa.v2.school.common.handle
import com.oa.v2.school.common.handleList
import com.oa.v2.school.data.api.FeedAPI
import com.oa.v2.school.data.common.BaseRepo
import com.oa.v2.school.data.model.CommentItem
import com.oa.v2.school.data.model.CommentItemDao
import com.oa.v2.school.data.model.CommentItemModelMapper
import com.oa.v2.school.data.model.FeedItemDao
import com.oa.v2.school.domain.entity.Comment
import com.oa.v2.school.domain.entity.None
import com.oa.v2.school.presentation.common.Response
import com.oa.v2.school.presentation.common.ResponseList
import com.vicpin.krealmextensions.RealmConfigStore
import com.vicpin.krealmextensions.realm
import com.vicpin.krealmextensions.save
import com.vicpin.krealmextensions.transaction
import io.reactivex.Observable
import io.realm.Realm
import javax.inject.Inject

class FeedCommentRepoImpl @Inject constructor(private val feedAPI: FeedAPI,
                                              val commentItemDao: CommentItemDao,
                                              val feedItemDao: FeedItemDao,
                                              val commentItemModelMapper: CommentItemModelMapper)
    : BaseRepo(), FeedCommentRepo {
    /**
     * Loads a page of comments older than the cursor minId. Only status 1 counts as success and
     * any other status becomes an error.
     */
    override fun getCommentsFromRemote(uid: Long?, auth: Int?, schoolId: Int, id: Long?, minId: Long, cId: Long?, eId: Long?): Observable<ResponseList<Comment>> {
        return feedAPI.getComments(uid, auth, getType(cId, eId),
                "Newsfeed", "loadMoreComments", "Dashboard",
                AppDelegate.SCHOOL_ID, 1, id, minId)
                .flatMap {
                    if (it.status == 1) {
                        val table = getTable(cId,eId)
                        it.data?.forEach {
                            // Elements of data are nullable, so each is asserted non-null before
                            // tagging. With id 42 the key is the table value, an underscore and
                            // 42, which is what idAndTable holds for every cached comment.
                            it!!.table = table
                            it.idAndTable = "${it.table}_${it.id}"
                        }

                        // Upper bound of the cached range this page replaces: the highest cached
                        // id on the first page (minId <= 0), else just below the cursor. Example:
                        // minId 100 and page ids 60..99 give endId 99 and startId 60. That range of
                        // this post's cached comments is deleted, so comments removed on the server
                        // drop out.
                        val endId = if (minId <= 0) commentItemDao.getBy(maxCommentIdSpec())?.id else minId - 1
                        // startId is the lowest id in the page. It is null when data is null or
                        // empty, which leaves the cache untouched.
                        val startId = it.data?.minByOrNull { it.id!! }?.id
                        if (endId != null && startId != null) {
                            // The range is deleted only when both bounds are known, so an empty
                            // page never clears cached comments.
                            commentItemDao.delete(idRangeSpec(table, id, endId, startId))
                        }
                        it.data?.let {
                            if (it.size > 0) {
                                // The Realm comes from the configuration registered for
                                // CommentItem, falling back to the default instance. The page is
                                // written in one transaction, so it is saved whole or not at all.
                                val realm = RealmConfigStore.fetchConfiguration(CommentItem::class.java)?.let { realm(it) }
                                        ?: Realm.getDefaultInstance()
                                realm.transaction(saveAllTransaction(it))
                            }
                        }
                        (it.data?.map { commentItemModelMapper.toOutput(it) } ?: arrayListOf<Comment>()).handleList()
                    } else {
                        // The error carries the server's message, which may be null.
                        Observable.error(Throwable(it.message))
                    }
                }

    }

    /**
     * Reads cached comments through localCommentsSpec. With minId above 0 it keeps ids below
     * minId, and a null id counts as 0. It returns at most the first five in query order. Example:
     * minId 50 with eight cached ids below 50 yields five; minId 0 returns the first five of
     * everything cached.
     */
    override fun getCommentsFromLocal(uid: Long?, auth: Int?, schoolId: Int, id: Long?, minId: Long, cId: Long?, eId: Long?): Observable<ResponseList<Comment>> {
        return Observable.just(commentItemDao.getAll(localCommentsSpec(this,cId, eId ,id)))
                .flatMap {
                    val comments = it.run {
                        if (minId > 0)
                            filter { (it.id ?: 0L) < minId }
                        else this
                    }
                    (if (comments.isEmpty()) arrayListOf<CommentItem>() else
                        comments.subList(0, if (comments.size < 5) comments.size else 5))
                            .map { commentItemModelMapper.toOutput(it) }
                            .handleList()
                }
    }

    /**
     * The response is processed by addCommentHandler, which receives this repo, cId, eId and id to
     * place the new comment.
     */
    override fun addComment(uid: Long?, auth: Int?, schoolId: Int, id: Long?, comment: String?, cId: Long?, eId: Long?): Observable<Response<Comment>> {
        return feedAPI.addComment(uid, auth, getType(cId, eId), "Newsfeed", "addComment", "Dashboard", AppDelegate.SCHOOL_ID, pid = id, comment = comment)
                .flatMap(addCommentHandler(this,cId,eId,id))
    }

    /**
     * The status is not checked here. When data is present it is tagged, saved to Realm and
     * mapped, and when data is missing the result is an error carrying the server message.
     */
    override fun updateComment(uid: Long?, auth: Int?, schoolId: Int, id: Long?, comId: Long?, comment: String?, cId: Long?, eId: Long?): Observable<Response<Comment>> {
        return feedAPI.updateComment(uid, auth, getType(cId, eId), "Newsfeed", "addComment", "Dashboard", AppDelegate.SCHOOL_ID, pid = id, commentId = comId, comment = comment)
                .flatMap {
                    val table = getTable(cId,eId)
                    it.data?.table = table
                    it.data?.idAndTable = "${it.data?.table}_${it.data?.id}"
                    it.data?.save()
                    it.data?.let { commentItemModelMapper.toOutput(it).handle() } ?: Observable.error(Throwable(it.message))
                }
    }

    /**
     * The outcome, including any cache change, comes from deleteCommentHandler, which is given
     * comId and id.
     */
    override fun deleteComment(uid: Long?, auth: Int?, schoolId: Int, id: Long?, comId: Long?, cId: Long?, eId: Long?): Observable<Response<None>> {
        return feedAPI.deleteComment(uid, auth, getType(cId, eId), "Newsfeed", "deleteComment", "Dashboard", AppDelegate.SCHOOL_ID, pid = id, commentId = comId)
                .flatMap(deleteCommentHandler(this,cId,eId,comId,id))
    }
}
