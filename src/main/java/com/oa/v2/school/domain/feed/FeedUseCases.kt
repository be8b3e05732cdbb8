/*
 * Declares what the feed screens do with posts for the signed-in user. All methods return an
 * RxJava Observable of Response or ResponseList, except liveFeedItem and liveStudUpdatePost, which
 * hand out LiveData to observe. A classItem or cId picks a class, eId an event, and with neither
 * the newsfeed is used.
 */
package com.oa.v2.school.domain.feed

import androidx.lifecycle.LiveData
import com.oa.v2.school.domain.entity.ClassItem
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
 * What the feed screens do with posts, for the signed-in user: the newsfeed when no class or
 * event is given.
 */
interface FeedUseCases {
    fun previewAttachments(type: String?, pid: Long?, logType: String?, cId: Long?): Observable<Response<LogCounter>>

    fun getFeedItem(minId: Long, classItem: ClassItem?, eId: Long?): Observable<ResponseList<FeedItem>>

    fun getPostDetails(classItem: ClassItem?, pId: Long?): Observable<Response<FeedItem>>

    fun getPendingFeedItem(cId: Long?): Observable<ResponseList<FeedItem>>

    fun likeFeed(id: Long?, toLike: Boolean?, cId: Long?, eId: Long?): Observable<Response<Like>>

    fun deleteFeed(id: Long?, cId: Long?, eId: Long?): Observable<Response<None>>

    fun actionPendingPost(pId: Long?, cId: Long?, confirm: Int?): Observable<Response<None>>

    fun addVote(cId: Long?, eId: Long?, pId: Long?, choiceId: Long?): Observable<ResponseList<Poll>>

    fun pinPost(cId: Long?, eId: Long?, pId: Long?, pin: Int?): Observable<Response<None>>

    fun submitFile(pId: Long?, cId: Long?, content: String?, files: ArrayList<String>?): Observable<Response<Any>>

    /**
     * The LiveData value type is nullable, so observers must handle a null post.
     */
    fun liveFeedItem(classItem: ClassItem?, eId: Long?): LiveData<FeedItem?>

    fun liveStudUpdatePost(): LiveData<Long>

    fun getRemarks(pId: Long?, cId: Long?): Observable<ResponseList<Remarks>>

    fun getSubmittedFiles(pId: Long?, cId: Long?): Observable<ResponseList<File>>

    /**
     * The Int inside the Response is nullable, so callers must handle a reply that has no value.
     */
    fun getCheckTime(type: String?, class_id: Long?, pid: Long?): Observable<Response<Int?>>

    fun getNotifFeed(notifID: Long?): Observable<Response<FeedItem>>

    /**
     * Unlike getNotifFeed, this returns a NotifResponse that holds both the class and the post, so
     * a class-feed notification can open the class together with the post.
     */
    fun getNotifClassFeed(notifID: Long?): Observable<Response<NotifResponse>>
}
