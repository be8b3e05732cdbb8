/*
 * Each time setData runs, the controller rebuilds the list from four inputs: the post or null,
 * whether comments are loading, whether the earliest comment has been reached, and the post type.
 * It adds the post group first, then an optional load-earlier row, then one model per comment.
 * Every row's actions go back through the single Callback the screen passed in.
 */
package com.oa.v2.school.presentation.notif.controller

import android.view.View
import android.widget.CompoundButton
import com.airbnb.epoxy.Typed4EpoxyController
import com.oa.v2.school.domain.entity.Comment
import com.oa.v2.school.domain.entity.FeedItem
import com.oa.v2.school.domain.entity.Poll
import com.oa.v2.school.presentation.controller.FeedCommentController
import com.oa.v2.school.presentation.main.MainActivity

/**
 * A notification's post, then its comments oldest first, under a row that loads earlier ones
 * while the post has more than are shown (a spinner while loading).
 */
class NotifFeedController(private val activity: MainActivity, private val callback: Callback) :
        Typed4EpoxyController<FeedItem?, Boolean, Boolean, Int>() {

    interface Callback : NotifItemFeedGroup.Callback {
        fun onLike(feedItem: FeedItem)
        fun onMore(feedItem: FeedItem, view: View)
        fun onVote(feedItem: FeedItem, poll: Poll, compoundButton: CompoundButton)
        fun onCounterView(feedItem: FeedItem, header: String, logType: Int)
        fun onLoadMoreComments(feedItem: FeedItem)
        fun onMoreComment(view: View, comment: Comment)
    }

    /**
     * While the post is null nothing is built, so the list stays empty until the first reply
     * arrives.
     */
    override fun buildModels(feedItem: FeedItem?, isLoading: Boolean, hasComplete: Boolean, type: Int) {
        feedItem ?: return
        NotifItemFeedGroup(feedItem, type, callback, activity).addTo(this)
        val comments = feedItem.comments.orEmpty()
        // Each build makes one adapter object, which turns the comment rows' callbacks into screen
        // calls that also carry this post.
        val commentCallback = object : FeedCommentController.Callback {
            override fun onLoadMore() = callback.onLoadMoreComments(feedItem)
            override fun onMore(view: View, comment: Comment) = callback.onMoreComment(view, comment)
        }
        // Example: 3 comments shown, commentCount 8, not loading, not complete gives the row. Once
        // hasComplete is true, the row stays only while a load is running, and with no comments it
        // never shows.
        FeedCommentController.LoadMoreModel(isLoading, commentCallback).id("more")
                .addIf(comments.isNotEmpty() && (isLoading || !hasComplete && comments.size < (feedItem.commentCount ?: 0)), this)
        comments.forEach { FeedCommentController.CommentModel(it, commentCallback).id(it.id ?: 0L).addTo(this) }
    }
}
