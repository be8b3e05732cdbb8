/*
 * Declares the feed operations: pages of posts from the server or the cache, one post's details, a
 * class's pending posts, file submissions with their remarks and submitted files, likes, votes,
 * pins, deletion, attachment logging, and lookups from notifications. Most calls carry uid and
 * auth. Results are Observables of Response or ResponseList wrappers. Two LiveData methods let a
 * screen watch a cached post and a stream of post ids.
 */
package com.oa.v2.school.data.repo.feed

import androidx.lifecycle.LiveData
import com.oa.v2.school.domain.entity.FeedItem
import com.oa.v2.school.domain.entity.Like
import com.oa.v2.school.domain.entity.LogCounter
import com.oa.v2.school.domain.entity.None
import com.oa.v2.school.domain.entity.NotifResponse
import com.oa.v2.school.domain.entity.Poll
import com.oa.v2.school.domain.entity.File
import com.oa.v2.school.domain.entity.Remarks
import com.oa.v2.school.presentation.common.Response
import com.oa.v2.school.presentation.common.ResponseList
import io.reactivex.Observable

/**
 * The feeds' posts: the newsfeed when cId and eId are null, else a class's or an event's feed.
 */
interface FeedRepo {
    /**
     * The server read and the cache read take the same arguments, so one set of values can serve
     * both a cache read and a server refresh of the same page.
     */
    fun getFeedItemFromRemote(uid: Long?, auth: Int?, schoolId: Int, minId: Long, cId: Long?, eId: Long?): Observable<ResponseList<FeedItem>>

    fun getFeedItemFromLocal(uid: Long?, auth: Int?, schoolId: Int, minId: Long, cId: Long?, eId: Long?): Observable<ResponseList<FeedItem>>

    fun getPostDetails(uid: Long?, auth: Int?, schoolId: Int, cId: Long?, pId: Long?): Observable<Response<FeedItem>>

    fun getPendingFeedFromRemote(uid: Long?, auth: Int?, schoolId: Int?, classId: Long?): Observable<ResponseList<FeedItem>>

    fun submitFile(uid: Long?, auth: Int?, schoolId: Int, cId: Long?, pId: Long?, files: ArrayList<String>?, content: String?): Observable<Response<Any>>

    /**
     * toLike picks like or unlike. When the reply has no like, LikeFeedMapper builds the state
     * from it.
     */
    fun likeFeed(uid: Long?, auth: Int?, schoolId: Int, id: Long?, toLike: Boolean?, cId: Long?, eId: Long?): Observable<Response<Like>>

    fun getRemarks(uid: Long?, auth: Int?, schoolId: Int, cId: Long?, pId: Long?): Observable<ResponseList<Remarks>>

    fun getSubmittedFiles(uid: Long?, auth: Int?, cId: Long?, pId: Long?): Observable<ResponseList<File>>

    fun actionPendingFeed(uid: Long?, auth: Int?, schoolId: Int, pId: Long?, cId: Long?, confirm: Int?): Observable<Response<None>>

    fun deleteFeed(uid: Long?, auth: Int?, schoolId: Int, id: Long?, cId: Long?, eId: Long?): Observable<Response<None>>

    /**
     * pId is the post that holds the poll; AddVoteMapper uses it to find the cached post whose
     * poll it replaces.
     */
    fun addVote(uid: Long?, auth: Int?, schoolId: Int, cId: Long?, eId: Long?, pId: Long?, choiceId: Long?): Observable<ResponseList<Poll>>

    fun pinPost(uid: Long?, auth: Int?, schoolId: Int, cId: Long?, eId: Long?, pId: Long?, pin: Int?): Observable<Response<None>>

    fun previewAttachments(uid: Long?, auth: Int?, cId: Long?, type: String?, pid: Long?, logType: String?): Observable<Response<LogCounter>>

    /**
     * cId and eId pick the feed here as they do for the reads.
     */
    fun liveFeedItem(cId: Long?, eId: Long?): LiveData<FeedItem?>

    fun liveStudUpdatePost(): LiveData<Long>

    fun getNotifFeed(uid: Long?, auth: Int?, notifID: Long?): Observable<Response<FeedItem>>

    fun checkTime(uid: Long?, auth: Int?, pid: Long?, class_id: Long?, type: String?): Observable<Response<Int>>

    fun getClassNotifFeed(uid: Long?, auth: Int?, notif_id: Long?): Observable<Response<NotifResponse>>
}
