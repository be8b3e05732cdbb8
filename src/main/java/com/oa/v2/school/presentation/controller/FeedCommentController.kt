/*
 * Turns the comment list and two flags into Epoxy models: a load-more row on top, then one row per
 * comment keyed by id. The Callback gets taps on load more, and on a comment's menu button along
 * with that button's view.
 */
package com.oa.v2.school.presentation.controller

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.airbnb.epoxy.EpoxyModel
import com.airbnb.epoxy.Typed3EpoxyController
import com.oa.v2.school.R
import com.oa.v2.school.common.gone
import com.oa.v2.school.common.loadImage
import com.oa.v2.school.common.sanitize
import com.oa.v2.school.common.timeToStr
import com.oa.v2.school.common.visible
import com.oa.v2.school.domain.entity.Comment
import com.oa.v2.school.presentation.main.MainActivity

/**
 * A post's comments, oldest first, under a row that loads earlier ones (a spinner while loading,
 * nothing once every comment is loaded). Only the author's own comments have a menu.
 */
class FeedCommentController(activity: MainActivity, private val callback: Callback) : Typed3EpoxyController<List<Comment>, Boolean, Boolean>() {

    interface Callback {
        fun onLoadMore()
        fun onMore(view: View, comment: Comment)
    }

    override fun buildModels(comments: List<Comment>, isLoading: Boolean, hasCompleted: Boolean) {
        // The load-more row shows while loading or while comments remain. For example, isLoading =
        // false with hasCompleted = true drops it, and isLoading = true shows the spinner even
        // after completion.
        if (isLoading || !hasCompleted) LoadMoreModel(isLoading, callback).id("more").addTo(this)
        // A comment with a null id gets 0L.
        comments.forEach { CommentModel(it, callback).id(it.id ?: 0L).addTo(this) }
    }

    internal class LoadMoreModel(private val isLoading: Boolean, private val callback: Callback) : EpoxyModel<View>() {
        override fun getDefaultLayout() = R.layout.item_feed_comment_more

        override fun bind(view: View) {
            val more = view.findViewById<TextView>(R.id.txt_comment_load_more)
            val progress = view.findViewById<View>(R.id.pgb_comment)
            // Exactly one of the label and the spinner is visible; the click listener stays set
            // even while the label is hidden.
            if (isLoading) { more.gone(); progress.visible() } else { progress.gone(); more.visible() }
            more.setOnClickListener { callback.onLoadMore() }
        }

        /**
         * Only isLoading is compared beyond the base model, so flipping it rebinds the row to swap
         * the label and the spinner.
         */
        override fun equals(other: Any?) = other is LoadMoreModel && other.isLoading == isLoading && super.equals(other)

        override fun hashCode() = 31 * super.hashCode() + isLoading.hashCode()
    }

    internal class CommentModel(private val comment: Comment, private val callback: Callback) : EpoxyModel<View>() {
        /**
         * Text and date are worked out once, when the model is built, and equals compares these
         * values rather than the comment object.
         */
        private val text = comment.comment?.sanitize()
        /**
         * dateUpdated is used when it is non-null, else dateCommented.
         */
        private val date = (comment.dateUpdated ?: comment.dateCommented).timeToStr()

        override fun getDefaultLayout() = R.layout.item_feed_comment

        override fun bind(view: View) {
            view.findViewById<ImageView>(R.id.img_comment_user).loadImage(comment.img, null)
            view.findViewById<TextView>(R.id.txt_comment_name).text = comment.name?.sanitize()
            view.findViewById<TextView>(R.id.txt_comment_date).text = date
            view.findViewById<TextView>(R.id.txt_comment).text = text
            view.findViewById<View>(R.id.imgbtn_comment_more).apply {
                // editable decides whether the menu button shows, so only shown buttons can be
                // tapped.
                if (comment.editable) visible() else gone()
                setOnClickListener { callback.onMore(it, comment) }
            }
        }

        /**
         * A change to the image or name alone does not rebind, since equality covers only text,
         * date and editable.
         */
        override fun equals(other: Any?) = other is CommentModel && other.text == text && other.date == date &&
                other.comment.editable == comment.editable && super.equals(other)

        /**
         * Only text is mixed in, which stays consistent with equals because equal models have
         * equal text.
         */
        override fun hashCode() = 31 * super.hashCode() + text.hashCode()
    }
}
