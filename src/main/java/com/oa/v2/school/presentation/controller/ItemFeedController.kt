package com.oa.v2.school.presentation.controller

import android.view.View
import android.widget.CompoundButton
import com.airbnb.epoxy.EpoxyDataBindingLayouts
import com.airbnb.epoxy.Typed4EpoxyController
import com.oa.v2.school.FeedLoadingBindingModel_
import com.oa.v2.school.R
import com.oa.v2.school.domain.entity.FeedItem
import com.oa.v2.school.domain.entity.Poll
import com.oa.v2.school.presentation.main.MainActivity

/**
 * A feed: one ItemFeedGroup per post, in the order given, then a loading row while the next page
 * is on its way. type is the feed's (FeedFragment.NEWSFEED, CLASSFEED or EVENTFEED).
 */
@EpoxyDataBindingLayouts(R.layout.feed_post, R.layout.feed_submission, R.layout.feed_loading,
        R.layout.feed_local_image, R.layout.feed_poll_choice, R.layout.feed_poll_footer)
class ItemFeedController(private val activity: MainActivity, private val callback: Callback) :
        Typed4EpoxyController<List<FeedItem>, Boolean, Boolean, Int>() {

    interface Callback : ItemFeedGroup.Callback {
        fun onLike(feedItem: FeedItem)
        fun onComment(feedItem: FeedItem)
        fun onCounterView(feedItem: FeedItem, header: String, logType: Int)
        fun onMore(feedItem: FeedItem, view: View)
        fun onVote(feedItem: FeedItem, poll: Poll, compoundButton: CompoundButton)
    }

    override fun buildModels(items: List<FeedItem>, isLoading: Boolean, hasCompleted: Boolean, type: Int) {
        items.forEach { ItemFeedGroup(it, type, callback, activity).addTo(this) }
        FeedLoadingBindingModel_().id("loading").addIf(isLoading && !hasCompleted, this)
    }
}
