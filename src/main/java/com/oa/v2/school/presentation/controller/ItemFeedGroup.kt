/*
 * Builds one feed post as an Epoxy model group. The companion's models returns the post model
 * alone, or the post plus a submission model for a class feed post that has a submission. Both
 * carry a stamp, the post written out by Gson, which differs whenever a serialized field differs,
 * so Epoxy treats the model as changed and rebinds it. FeedPostBoundListener fills the row on each
 * bind. It hides empty sections and sends taps to the feed callback, or starts intents and
 * navigation through the activity.
 */
package com.oa.v2.school.presentation.controller

import android.content.Intent
import android.net.Uri
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import com.airbnb.epoxy.DataBindingEpoxyModel
import com.airbnb.epoxy.EpoxyModel
import com.airbnb.epoxy.EpoxyModelGroup
import com.airbnb.epoxy.OnModelBoundListener
import com.google.gson.Gson
import com.oa.v2.school.FeedPostBindingModel_
import com.oa.v2.school.FeedSubmissionBindingModel_
import com.oa.v2.school.R
import com.oa.v2.school.common.gone
import com.oa.v2.school.common.loadImage
import com.oa.v2.school.common.loadVideo
import com.oa.v2.school.common.sanitize
import com.oa.v2.school.common.timeToStr
import com.oa.v2.school.common.visible
import com.oa.v2.school.domain.entity.FeedItem
import com.oa.v2.school.presentation.common.ScreenKeys
import com.oa.v2.school.presentation.main.MainActivity
import com.oa.v2.school.presentation.main.feed.FeedFragment
import com.pierfrancescosoffritti.youtubeplayer.player.YouTubePlayerView

/**
 * One post: its body (author, text, link, image, file, video (a YouTube link plays in the row), poll, likes and comments) and, on a
 * class feed, its submission part. The stamp (the post as JSON) makes Epoxy rebind a post whose
 * likes, votes or text changed.
 */
class ItemFeedGroup(feedItem: FeedItem, type: Int, callback: ItemFeedController.Callback, activity: MainActivity) :
        EpoxyModelGroup(R.layout.group_feed, models(feedItem, type, callback, activity)) {

    /**
     * These are taps beyond the ItemFeedController ones, and ItemFeedController.Callback extends
     * this interface.
     */
    interface Callback {
        fun onPreview(feedItem: FeedItem, logType: Int)
        fun onPreviewSubmittedFile(feedItem: FeedItem)
        fun onSubmitFile(feedItem: FeedItem, view: android.view.View)
    }

    init {
        // The group uses the post id, or 0 when it is missing. The inner models reuse that id
        // under other prefixes, so the ids don't clash.
        id("feed", feedItem.id ?: 0L)
    }

    companion object {
        private fun models(feedItem: FeedItem, type: Int, callback: ItemFeedController.Callback, activity: MainActivity): List<EpoxyModel<*>> {
            // A like count going from 3 to 4, for example, gives a new stamp and so a rebind.
            val stamp = Gson().toJson(feedItem)
            val post = FeedPostBindingModel_().id("post", feedItem.id ?: 0L).stamp(stamp)
                    .onBind(FeedPostBoundListener(feedItem, callback, activity))
            // A post on NEWSFEED, or a class feed post whose submission is null, gets only the
            // post model.
            if (type != FeedFragment.CLASSFEED || feedItem.submission == null) return listOf(post)
            return listOf(post, FeedSubmissionBindingModel_().id("submission", feedItem.id ?: 0L).stamp(stamp)
                    .onBind(FeedSubmissionBoundListener(feedItem, callback, activity)))
        }
    }
}

/**
 * Fills a post's row and hands its taps to the feed's callback.
 */
internal class FeedPostBoundListener(private val feedItem: FeedItem, private val callback: ItemFeedController.Callback,
                                     private val activity: MainActivity) :
        OnModelBoundListener<FeedPostBindingModel_, DataBindingEpoxyModel.DataBindingHolder> {

    /**
     * Runs on each bind, and the holder is asserted non-null. Visibility, text and listeners are
     * set anew for each section, so a recycled row doesn't keep an earlier post's state in these
     * views.
     */
    override fun onModelBound(model: FeedPostBindingModel_?, holder: DataBindingEpoxyModel.DataBindingHolder?, position: Int) {
        val root = holder!!.dataBinding.root
        root.findViewById<ImageView>(R.id.img_feed_avatar).loadImage(feedItem.avatar, null)
        // The name and post text pass through sanitize before they are shown.
        root.findViewById<TextView>(R.id.txt_feed_name).text = feedItem.name?.sanitize()
        root.findViewById<TextView>(R.id.txt_feed_date).text = timeToStr(feedItem.datePosted)
        root.findViewById<TextView>(R.id.txt_feed_post).text = feedItem.post?.sanitize()

        val more = root.findViewById<ImageButton>(R.id.imgbtn_feed_more)
        // hasMore decides whether the overflow button shows, and a tap passes the button itself to
        // onMore.
        if (feedItem.hasMore) more.visible() else more.gone()
        more.setOnClickListener { callback.onMore(feedItem, it) }

        val link = root.findViewById<TextView>(R.id.txt_feed_link)
        // A blank or missing link hides the row. linkTitle is shown when present, otherwise the
        // raw link.
        if (feedItem.link.isNullOrBlank()) link.gone() else link.visible()
        link.text = feedItem.linkTitle ?: feedItem.link
        link.setOnClickListener { activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(feedItem.link))) }

        val image = root.findViewById<ImageView>(R.id.img_feed_image)
        // Only the first image is shown. A tap logs a preview with type 1, then opens the photo
        // pager with all images at index 0.
        if (feedItem.images.isNullOrEmpty()) image.gone() else image.visible()
        image.loadImage(feedItem.images?.firstOrNull(), null)
        image.setOnClickListener {
            callback.onPreview(feedItem, 1)
            activity.navigator.goTo(ScreenKeys.PHOTO_VIEW_PAGER, feedItem.images, "postId${feedItem.id}", 0, it, "img${feedItem.id}")
        }

        val file = root.findViewById<TextView>(R.id.txt_feed_file)
        // Only the first file's name is shown, and clicks go to FeedFileClickListener.
        if (feedItem.files.isNullOrEmpty()) file.gone() else file.visible()
        file.text = feedItem.files?.firstOrNull()?.name
        file.setOnClickListener(FeedFileClickListener(callback, feedItem, activity))

        val video = root.findViewById<TextView>(R.id.txt_feed_video)
        if (feedItem.video.isNullOrBlank()) video.gone() else video.visible()
        video.setOnClickListener { activity.startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(feedItem.video), "video/*")) }
        // The YouTube view is shown and given the post's link, or an empty string when there is
        // none.
        root.findViewById<YouTubePlayerView>(R.id.ytp_feed_video).apply { visible(); loadVideo(feedItem.link ?: "") }

        val poll = root.findViewById<RadioGroup>(R.id.rg_feed_poll)
        // The choice buttons are rebuilt from scratch on each bind. Otherwise a recycled row would
        // keep the previous post's buttons.
        poll.removeAllViews()
        feedItem.poll?.forEach { choice ->
            poll.addView(RadioButton(activity).apply {
                // Each button reads like "Yes (3)", and a null vote count shows as 0.
                text = "${choice.choices?.sanitize()} (${choice.votes ?: 0})"
                // A choice with isVoted of 1 starts checked, and votable decides whether the
                // buttons accept taps.
                isChecked = choice.isVoted == 1
                isEnabled = feedItem.votable
                setOnClickListener { callback.onVote(feedItem, choice, this) }
            })
        }

        root.findViewById<TextView>(R.id.btn_feed_like).apply {
            // isLiked is compared as the string "1", e.g. "1" with 5 likes shows "Unlike (5)".
            text = "${if (feedItem.isLiked == "1") "Unlike" else "Like"} (${feedItem.likes ?: 0})"
            setOnClickListener { callback.onLike(feedItem) }
            // A long press opens the list of likers with log type 0, and the views text below uses
            // type 1 for viewers.
            setOnLongClickListener { callback.onCounterView(feedItem, "Likes", 0); true }
        }
        root.findViewById<TextView>(R.id.btn_feed_comment).apply {
            text = "Comments (${feedItem.commentCount ?: 0})"
            setOnClickListener { callback.onComment(feedItem) }
        }
        root.findViewById<TextView>(R.id.txt_feed_views).apply {
            text = "${feedItem.views ?: 0} views"
            setOnClickListener { callback.onCounterView(feedItem, "Viewers", 1) }
        }
    }
}
