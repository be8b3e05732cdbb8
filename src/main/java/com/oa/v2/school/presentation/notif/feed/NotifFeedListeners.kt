package com.oa.v2.school.presentation.notif.feed

import android.content.DialogInterface
import android.widget.CompoundButton
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import com.github.zawadz88.materialpopupmenu.MaterialPopupMenuBuilder
import com.oa.v2.school.R
import com.oa.v2.school.common.askDialog
import com.oa.v2.school.common.sanitize
import com.oa.v2.school.domain.entity.Comment
import com.oa.v2.school.domain.entity.FeedItem
import com.vanniktech.emoji.EmojiEditText
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer

/**
 * The comment field's text, which arrives off the main thread, checked on it.
 */
fun NotifFeedFragment.textChangesConsumer() = Consumer<String> { text ->
    AndroidSchedulers.mainThread().scheduleDirect { checkText(text) }
}

/**
 * The post's menu: edit (the post as the server has it now, then the post editor) and delete, once confirmed.
 */
fun NotifFeedFragment.onMorePopup(feedItem: FeedItem): MaterialPopupMenuBuilder.() -> Unit = {
    section {
        if (feedItem.editable) item {
            label = "Edit"
            callback = { viewModel.getPostDetails(feedItem, classItem) }
        }
        item {
            label = "Delete"
            callback = { askDialog("Delete this post?", "Delete", "Yes", "No") { viewModel.deletePost(feedItem, classItem?.id) } }
        }
    }
}

/**
 * A comment's menu: edit puts the comment in the field, whose send button then updates it.
 */
fun NotifFeedFragment.onMoreCommentPopup(comment: Comment): MaterialPopupMenuBuilder.() -> Unit = {
    section {
        item {
            label = "Edit"
            callback = {
                toUpdateComment = comment
                requireView().findViewById<EmojiEditText>(R.id.notif_edt_feed_comment).setText(comment.comment?.sanitize())
                isUpdate = false
            }
        }
    }
}

/**
 * The choice goes back to its state before the tap; a confirmed vote comes back with the post.
 */
fun onVoteDismissListener(button: CompoundButton) = DialogInterface.OnDismissListener {
    button.post { button.isChecked = !button.isChecked }
}

fun Fragment.displayDialogObserver() = Observer<String> {
    AlertDialog.Builder(requireContext()).setMessage(it).setPositiveButton(android.R.string.ok, null).show()
}
