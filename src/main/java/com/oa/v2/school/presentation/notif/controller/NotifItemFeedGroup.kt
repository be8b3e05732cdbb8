/*
 * Builds the Epoxy group for the notification's post from the same post and submission binding
 * models the feed uses. The post model binds through FeedPostBoundListener with a callback that
 * ignores comment taps, then sets its own click on the file label. The submission model is added
 * only for the class-feed type when the post has a submission. Both models take the post
 * serialized as JSON as their stamp, so a changed post gives changed models and Epoxy rebinds
 * them.
 */
package com.oa.v2.school.presentation.notif.controller

import android.widget.TextView
import com.airbnb.epoxy.EpoxyModel
import com.airbnb.epoxy.EpoxyModelGroup
import com.google.gson.Gson
import com.oa.v2.school.FeedPostBindingModel_
import com.oa.v2.school.FeedSubmissionBindingModel_
import com.oa.v2.school.R
import com.oa.v2.school.domain.entity.FeedItem
import com.oa.v2.school.presentation.controller.FeedPostBoundListener
import com.oa.v2.school.presentation.controller.ItemFeedController
import com.oa.v2.school.presentation.controller.ItemFeedGroup
import com.oa.v2.school.presentation.main.MainActivity
import com.oa.v2.school.presentation.notif.feed.NotifFeedFragment

/**
 * The notification's post as the feed shows it (its comments follow it in NotifFeedController)
 * and, for a class post, its submission part.
 */
class NotifItemFeedGroup(feedItem: FeedItem, type: Int, callback: NotifFeedController.Callback, activity: MainActivity) :
        EpoxyModelGroup(R.layout.group_feed, models(feedItem, type, callback, activity)) {

    /** The feed row's callbacks, under the name the notification rows use. */
    interface Callback : ItemFeedGroup.Callback

    init {
        // The group's id comes from the post id, or 0 when the post has none, so the same post
        // keeps one identity across rebuilds.
        id("notif_feed", feedItem.id ?: 0L)
    }

    /**
     * The feed's row callbacks; the comments are already on this screen.
     */
    private class PostCallback(callback: NotifFeedController.Callback) : ItemFeedController.Callback, NotifFeedController.Callback by callback {
        /**
         * onComment does nothing here; every other callback reaches the screen's callback through
         * delegation.
         */
        override fun onComment(feedItem: FeedItem) {}
    }

    companion object {
        private fun models(feedItem: FeedItem, type: Int, callback: NotifFeedController.Callback, activity: MainActivity): List<EpoxyModel<*>> {
            // The post is serialized once, and the same string goes into both models.
            val stamp = Gson().toJson(feedItem)
            val post = FeedPostBindingModel_().id("post", feedItem.id ?: 0L).stamp(stamp).onBind { model, holder, position ->
                FeedPostBoundListener(feedItem, PostCallback(callback), activity).onModelBound(model, holder, position)
                // This listener is set after FeedPostBoundListener has run on the same bind, so it
                // is the one the file label keeps.
                holder.dataBinding.root.findViewById<TextView>(R.id.txt_feed_file)
                        .setOnClickListener(FeedItemPreviewClickListener(callback, feedItem, activity))
            }
            // Example: a newsfeed post, or a class post without a submission, yields the post
            // model alone.
            if (type != NotifFeedFragment.CLASSFEED || feedItem.submission == null) return listOf(post)
            return listOf(post, FeedSubmissionBindingModel_().id("submission", feedItem.id ?: 0L).stamp(stamp)
                    .onBind(FeedSubmissionBoundListener(feedItem, callback, activity)))
        }
    }
}
