/*
 * Loads, adds, edits and deletes a post's comments through FeedCommentRepo, for the user read from
 * Preferences. Each comment that is handed back is tagged with the hasMore, editable and deletable
 * flags from Preferences. The classItem decides which rules apply: the class-feed rules when a
 * class is given, else the newsfeed rules. deleteComment returns the repository's result
 * untouched, since it carries no comment.
 */
package com.oa.v2.school.domain.feed

import com.oa.v2.school.common.parseErrorList
import com.oa.v2.school.data.repo.feed.FeedCommentRepo
import com.oa.v2.school.domain.common.Preferences
import com.oa.v2.school.domain.entity.ClassItem
import com.oa.v2.school.domain.entity.Comment
import com.oa.v2.school.presentation.common.Response
import com.oa.v2.school.presentation.common.ResponseList
import io.reactivex.Observable
import javax.inject.Inject

/**
 * Every comment handed out carries the flags of Preferences' comment rules: the class feed's when
 * a class is given, else the newsfeed's.
 */
class FeedCommentInteractor @Inject constructor(private val feedCommentRepo: FeedCommentRepo,
                                                private val pref: Preferences) : FeedCommentUseCases {

    /**
     * The cached comments first, then the server's.
     */
    override fun getComments(postId: Long?, minId: Long, classItem: ClassItem?, eId: Long?): Observable<ResponseList<Comment>> {
        // The user is read once per call. With none stored, uid and userType go to the repository
        // as null.
        val user = pref.readUser()
        // concatArrayEager subscribes to both sources at once but emits all of the local results
        // before the remote ones. So the screen gets the cache first, then the server list. Only
        // the remote stream goes through parseErrorList.
        return Observable.concatArrayEager(
                feedCommentRepo.getCommentsFromLocal(user?.uid, user?.userType, 1, postId, minId, classItem?.id, eId),
                feedCommentRepo.getCommentsFromRemote(user?.uid, user?.userType, 1, postId, minId, classItem?.id, eId).parseErrorList()
        ).map { response -> response.apply { data?.forEach { flag(it, classItem) } } }
    }

    override fun addComment(postId: Long?, comment: String?, classItem: ClassItem?, eId: Long?) = pref.readUser().let { user ->
        feedCommentRepo.addComment(user?.uid, user?.userType, 1, postId, comment, classItem?.id, eId).map(flagged(classItem))
    }

    override fun updateComment(postId: Long?, commentId: Long?, comment: String?, classItem: ClassItem?, eId: Long?) = pref.readUser().let { user ->
        feedCommentRepo.updateComment(user?.uid, user?.userType, 1, postId, commentId, comment, classItem?.id, eId).map(flagged(classItem))
    }

    override fun deleteComment(postId: Long?, commentId: Long?, classItem: ClassItem?, eId: Long?) = pref.readUser().let { user ->
        feedCommentRepo.deleteComment(user?.uid, user?.userType, 1, postId, commentId, classItem?.id, eId)
    }

    /**
     * Returns a map function so addComment and updateComment share the flagging. A response with
     * null data passes through unchanged.
     */
    private fun flagged(classItem: ClassItem?) = { response: Response<Comment> -> response.apply { data?.let { flag(it, classItem) } } }

    /**
     * Changes the comment in place. The class-feed checks for hasMore and deletable also take the
     * class, while editable looks only at the comment.
     */
    private fun flag(comment: Comment, classItem: ClassItem?) {
        comment.hasMore = if (classItem != null) pref.hasMoreClassFeedComments(comment, classItem) else pref.hasMoreNewsFeedComments(comment)
        comment.editable = if (classItem != null) pref.isEditableClassFeedComments(comment) else pref.isEditableNewsFeedComments(comment)
        comment.deletable = if (classItem != null) pref.isDeletableClassFeedComment(comment, classItem) else pref.isDeletableNewsFeedComments(comment)
    }
}
