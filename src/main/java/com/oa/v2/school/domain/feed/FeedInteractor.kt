/*
 * Wraps FeedRepo for the presentation layer. Most methods forward the caller's ids to the repo
 * together with the uid and userType of the user stored in Preferences. The read paths
 * (getFeedItem, liveFeedItem, getNotifFeed, getNotifClassFeed) also stamp each FeedItem and its
 * comments with flags computed by Preferences. They use the class-feed rules when a ClassItem is
 * given and the news-feed rules otherwise. The only state shared across calls is the lazily read
 * user.
 */
package com.oa.v2.school.domain.feed

import androidx.lifecycle.map
import com.oa.v2.school.AppDelegate
import com.oa.v2.school.common.delayExceptFirst
import com.oa.v2.school.common.handle
import com.oa.v2.school.common.log
import com.oa.v2.school.common.parseErrorList
import com.oa.v2.school.data.repo.feed.FeedRepo
import com.oa.v2.school.domain.common.Preferences
import com.oa.v2.school.domain.entity.ClassItem
import com.oa.v2.school.domain.entity.FeedItem
import com.oa.v2.school.domain.entity.NotifResponse
import com.oa.v2.school.domain.entity.User
import com.oa.v2.school.presentation.common.ResponseList
import io.reactivex.Observable
import java.util.concurrent.TimeUnit
import javax.inject.Inject

/**
 * Implements FeedUseCases. Beyond the lazy user, it holds no mutable state of its own; every
 * result comes from feedRepo, adjusted with flags from pref.
 */
class FeedInteractor @Inject constructor(private val feedRepo: FeedRepo,
                                         private val pref: Preferences) : FeedUseCases {

    /**
     * Read from Preferences on first access only and then cached for the life of this instance, so
     * a user saved later is not seen here. If no user is stored, every call passes null uid and
     * userType to the repo.
     */
    private val user: User? by lazy { pref.readUser() }

    /**
     * Reorders the arguments for the repo: user ids first, then the class id, then type, pid and
     * logType.
     */
    override fun previewAttachments(type: String?, pid: Long?, logType: String?, cId: Long?) =
            feedRepo.previewAttachments(
                    user?.uid,
                    user?.userType,
                    cId,
                    type,
                    pid,
                    logType
            )

    /**
     * Builds one stream from the cached and remote pages for the same query. concatArrayEager
     * subscribes to both sources at once but emits the local results before the remote ones. Then
     * debounce(400 ms) drops any emission followed by another within 400 ms. So if the remote page
     * arrives within 400 ms of the local one, only the remote page reaches the caller. The same
     * flag pass is applied to both sources so items look identical whichever one they come from.
     */
    override fun getFeedItem(minId: Long, classItem: ClassItem?, eId: Long?): Observable<ResponseList<FeedItem>> {
        // The literal 1 and minId are passed through unchanged; classItem?.id is null for the news
        // feed, which also selects the news-feed rules below.
        val localItems = feedRepo.getFeedItemFromLocal(
                user?.uid,
                user?.userType,
                1,
                minId,
                classItem?.id,
                eId
        ).map {
            // A null data list is passed through as is; only existing items are stamped.
            it.data?.forEach { item ->
                item.hasMore = if (classItem != null) {
                    pref.hasMoreClassFeed(item, classItem)
                } else {
                    pref.hasMoreNewsFeed(item)
                }
                item.editable = if (classItem != null) {
                    pref.isEditableClassFeed(item, classItem)
                } else {
                    pref.isEditableNewsFeed(item)
                }
                item.pinnable = if (classItem != null) {
                    pref.isPinnableClassFeed(item, classItem)
                } else {
                    pref.isPinnableNewsFeed(item)
                }
                item.votable = if (classItem != null) {
                    pref.isVotableClassFeed(item, classItem)
                } else {
                    pref.isVotableFeed(item)
                }

                // These three flags do not depend on the class branch; hasAccessViewFile receives
                // classItem even when it is null.
                item.submissionText = pref.pollFileSubmissionText()
                item.canSubmit = pref.canSubmit()
                item.hasAccessViewFile = pref.hasAccessViewFile(item, classItem)
                
                // Comment flags use the same class-versus-news choice as the item flags, but
                // isEditableClassFeedComments takes no ClassItem.
                item.comments?.forEach { comment ->
                    comment.hasMore = if (classItem != null) {
                        pref.hasMoreClassFeedComments(comment, classItem)
                    } else {
                        pref.hasMoreNewsFeedComments(comment)
                    }
                    comment.editable = if (classItem != null) {
                        pref.isEditableClassFeedComments(comment)
                    } else {
                        pref.isEditableNewsFeedComments(comment)
                    }
                    comment.deletable = if (classItem != null) {
                        pref.isDeletableClassFeedComment(comment, classItem)
                    } else {
                        pref.isDeletableNewsFeedComments(comment)
                    }
                }
            }
            it
        }
        // Same arguments as the local query, so both halves of the merged stream describe the same
        // page.
        val remoteItems = feedRepo.getFeedItemFromRemote(
                user?.uid,
                user?.userType,
                1,
                minId,
                classItem?.id,
                eId
        ).map {
            // Must stay in step with the local mapping above; if the two differ, an item's flags
            // would change when the remote page replaces the cached one.
            it.data?.forEach { item ->
                item.hasMore = if (classItem != null) {
                    pref.hasMoreClassFeed(item, classItem)
                } else {
                    pref.hasMoreNewsFeed(item)
                }
                item.editable = if (classItem != null) {
                    pref.isEditableClassFeed(item, classItem)
                } else {
                    pref.isEditableNewsFeed(item)
                }
                item.pinnable = if (classItem != null) {
                    pref.isPinnableClassFeed(item, classItem)
                } else {
                    pref.isPinnableNewsFeed(item)
                }
                item.votable = if (classItem != null) {
                    pref.isVotableClassFeed(item, classItem)
                } else {
                    pref.isVotableFeed(item)
                }

                item.submissionText = pref.pollFileSubmissionText()
                item.canSubmit = pref.canSubmit()
                item.hasAccessViewFile = pref.hasAccessViewFile(item, classItem)

                item.comments?.forEach { comment ->
                    comment.hasMore = if (classItem != null) {
                        pref.hasMoreClassFeedComments(comment, classItem)
                    } else {
                        pref.hasMoreNewsFeedComments(comment)
                    }
                    comment.editable = if (classItem != null) {
                        pref.isEditableClassFeedComments(comment)
                    } else {
                        pref.isEditableNewsFeedComments(comment)
                    }
                    comment.deletable = if (classItem != null) {
                        pref.isDeletableClassFeedComment(comment, classItem)
                    } else {
                        pref.isDeletableNewsFeedComments(comment)
                    }
                }
            }
            // The mutated response object itself is returned, so the flags live on the same
            // FeedItem instances the repo produced.
            it
        }
        // cached items are emitted first, then the remote ones
        return Observable.concatArrayEager(localItems, remoteItems.parseErrorList())
                .concatMap { Observable.just(it) }
                .debounce(400, TimeUnit.MILLISECONDS)
                .delayExceptFirst(180, TimeUnit.MILLISECONDS)
    }

    /**
     * Unlike the other calls, this one also sends AppDelegate.SCHOOL_ID; no flags are stamped on
     * the result.
     */
    override fun getPostDetails(classItem: ClassItem?, pId: Long?) =
            feedRepo.getPostDetails(
                    user?.uid,
                    user?.userType,
                    AppDelegate.SCHOOL_ID,
                    classItem?.id,
                    pId
            )
    
    /**
     * Pending posts come straight from the remote source, with no local cache and no flag pass.
     */
    override fun getPendingFeedItem(cId: Long?) =
            feedRepo.getPendingFeedFromRemote(
                    user?.uid,
                    user?.userType,
                    1,
                    cId
            )
    
    override fun likeFeed(id: Long?, toLike: Boolean?, cId: Long?, eId: Long?) =
            feedRepo.likeFeed(
                    user?.uid,
                    user?.userType,
                    1,
                    id,
                    toLike,
                    cId,
                    eId
            )
    
    override fun deleteFeed(id: Long?, cId: Long?, eId: Long?) =
            feedRepo.deleteFeed(
                    user?.uid,
                    user?.userType,
                    1,
                    id,
                    cId,
                    eId
            )
    
    /**
     * confirm is forwarded untouched as the repo's last argument; its meaning is decided by the
     * repo.
     */
    override fun actionPendingPost(pId: Long?, cId: Long?, confirm: Int?) = feedRepo.actionPendingFeed(
            user?.uid,
            user?.userType,
            1,
            pId,
            cId,
            confirm
    )
    
    override fun addVote(cId: Long?, eId: Long?, pId: Long?, choiceId: Long?) =
            feedRepo.addVote(
                    user?.uid,
                    user?.userType,
                    1,
                    cId,
                    eId,
                    pId,
                    choiceId
            )
    
    override fun pinPost(cId: Long?, eId: Long?, pId: Long?, pin: Int?) =
            feedRepo.pinPost(
                    user?.uid,
                    user?.userType,
                    1,
                    cId,
                    eId,
                    pId,
                    pin
            )
    
    /**
     * The argument order changes here: the repo receives cId before pId, and files before content.
     */
    override fun submitFile(pId: Long?, cId: Long?, content: String?, files: ArrayList<String>?) =
            feedRepo.submitFile(
                    user?.uid,
                    user?.userType,
                    1,
                    cId,
                    pId,
                    files,
                    content
            )
    
    /**
     * A live stream of single items. A null item is passed through unchanged; otherwise it gets
     * the same flags as in getFeedItem, plus a showPoll value.
     */
    override fun liveFeedItem(classItem: ClassItem?, eId: Long?) =
            feedRepo.liveFeedItem(classItem?.id, eId).map { item ->
                if (item != null) {
                    item.hasMore = if (classItem != null) {
                        pref.hasMoreClassFeed(item, classItem)
                    } else {
                        pref.hasMoreNewsFeed(item)
                    }
                    item.editable = if (classItem != null) {
                        pref.isEditableClassFeed(item, classItem)
                    } else {
                        pref.isEditableNewsFeed(item)
                    }
                    item.pinnable = if (classItem != null) {
                        pref.isPinnableClassFeed(item, classItem)
                    } else {
                        pref.isPinnableNewsFeed(item)
                    }
                    item.votable = if (classItem != null) {
                        pref.isVotableClassFeed(item, classItem)
                    } else {
                        pref.isVotableFeed(item)
                    }

                    item.submissionText = pref.pollFileSubmissionText()
                    item.canSubmit = pref.canSubmit()
                    item.hasAccessViewFile = pref.hasAccessViewFile(item, classItem)

                    //the author of the post doesn't get the poll shown
                    item.showPoll = if (user?.uid == item.uid && user?.userType == item.auth) {
                        // This check compares both uid and userType. If no user is stored and the
                        // item's uid and auth are also null, the two sides still match, so the
                        // poll is hidden.
                        0
                    } else {
                        //show the poll only if it has choices and isn't switched off
                        if (item.poll.isNullOrEmpty() || item.showPoll == 0) {
                            // The incoming showPoll is read before being overwritten. For example,
                            // a non-author viewing an item with poll choices and showPoll 1 gets
                            // 1, while showPoll 0 or an empty poll gives 0.
                            0
                        } else {
                            1
                        }
                    }
                }
                // The same instance is returned, mutated in place.
                item
            }
    
    /**
     * Passed straight through with no user ids and no mapping.
     */
    override fun liveStudUpdatePost() = feedRepo.liveStudUpdatePost()

    //Feedback
    override fun getRemarks(pId: Long?, cId: Long?) = feedRepo.getRemarks(
            user?.uid,
            user?.userType,
            1,
            cId,
            pId
    )

    /**
     * Takes no literal argument, unlike most calls here; only the user ids, cId and pId are sent.
     */
    override fun getSubmittedFiles(pId: Long?, cId: Long?) = feedRepo.getSubmittedFiles(user?.uid, user?.userType, cId, pId)

    /**
     * The response's msg must be non-null, because the !! turns a null msg into an exception
     * before handle is called with data.
     */
    override fun getCheckTime(type: String?, class_id: Long?, pid : Long?) = feedRepo.checkTime(
            user?.uid,
            user?.userType,
            pid,
            class_id,
            type
    ).flatMap { it.data.handle(msg = it.msg!!) }

    /**
     * A notification always opens a news-feed item, so only the news-feed rules are used and
     * hasAccessViewFile gets a null class.
     */
    override fun getNotifFeed(notifID: Long?) =
            feedRepo.getNotifFeed(
                    user?.uid,
                    user?.userType,
                    notifID
            ).flatMap {
                log("Data from Domain ${it.data}")
                // When data is null, a new empty FeedItem is handed to handle instead, so the
                // stream still gets a value.
                it.data?.let {
                    it.hasMore = pref.hasMoreNewsFeed(it)
                    it.editable = pref.isEditableNewsFeed(it)
                    it.pinnable = pref.isPinnableNewsFeed(it)
                    it.votable = pref.isVotableFeed(it)
                    it.submissionText = pref.pollFileSubmissionText()
                    it.canSubmit = pref.canSubmit()
                    it.hasAccessViewFile = pref.hasAccessViewFile(it, null)
                    // Comments get the news-feed rules, matching the item.
                    it.comments?.forEach { comment ->
                        comment.hasMore = pref.hasMoreNewsFeedComments(comment)
                        comment.editable = pref.isEditableNewsFeedComments(comment)
                        comment.deletable = pref.isDeletableNewsFeedComments(comment)
                    }
                    it.handle()
                } ?: FeedItem().handle()
            }
    
    /**
     * Notifications for a class feed carry their own class_item, which is used for the class-feed
     * rules instead of a caller-supplied ClassItem.
     */
    override fun getNotifClassFeed(notifID: Long?) = feedRepo.getClassNotifFeed(
            user?.uid,
            user?.userType,
            notifID
    ).flatMap {
        // When data is null, an empty NotifResponse is handed to handle instead.
        it.data?.let { notif ->
            val class_item = notif.class_item
            val feed_item = notif.feed_item
            // With a safe-call assignment, the right-hand side runs only when feed_item is
            // non-null, so pref is never asked about a missing item. class_item, however, may
            // still be null when passed in.
            feed_item?.hasMore = pref.hasMoreClassFeed(feed_item, class_item)
            feed_item?.editable = pref.isEditableClassFeed(feed_item, class_item)
            feed_item?.pinnable = pref.isPinnableClassFeed(feed_item, class_item)
            feed_item?.votable = pref.isVotableClassFeed(feed_item, class_item)
            feed_item?.submissionText = pref.pollFileSubmissionText()
            feed_item?.canSubmit = pref.canSubmit()
            feed_item?.hasAccessViewFile = pref.hasAccessViewFile(feed_item, class_item)
            // Comments get the class-feed rules with the notification's class_item.
            feed_item?.comments?.forEach { comment ->
                comment.hasMore = pref.hasMoreClassFeedComments(comment, class_item)
                comment.editable = pref.isEditableClassFeedComments(comment)
                comment.deletable = pref.isDeletableClassFeedComment(comment, class_item)
            }
            // The whole notification is handled, not just feed_item, so the caller also gets
            // class_item.
            notif.handle()
        } ?: NotifResponse().handle()
    }
}
