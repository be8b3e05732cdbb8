package com.oa.v2.school.presentation.controller

import android.util.Patterns
import com.airbnb.epoxy.EpoxyDataBindingLayouts
import com.airbnb.epoxy.Typed3EpoxyController
import com.oa.v2.school.ChatMessageBindingModel_
import com.oa.v2.school.ChatMessageFileBindingModel_
import com.oa.v2.school.ChatMessageLinkBindingModel_
import com.oa.v2.school.FeedLoadingBindingModel_
import com.oa.v2.school.R
import com.oa.v2.school.domain.entity.MessageItem
import com.oa.v2.school.presentation.main.MainActivity
import com.schinizer.rxunfurl.RxUnfurl
import io.reactivex.disposables.CompositeDisposable

/**
 * A thread's messages, oldest first, under a loading row while earlier ones load: a message with
 * files as a file row, one that is a link with the page's preview, any other as text.
 */
@EpoxyDataBindingLayouts(R.layout.chat_message, R.layout.chat_message_file, R.layout.chat_message_link)
class ItemMessageController(val activity: MainActivity, val rxUnfurl: RxUnfurl) :
        Typed3EpoxyController<List<MessageItem>, Boolean, Boolean>() {

    /** The link previews under way, disposed with the screen. */
    val disposable = CompositeDisposable()

    override fun buildModels(messages: List<MessageItem>, isLoading: Boolean, hasCompleted: Boolean) {
        FeedLoadingBindingModel_().id("loading").addIf(isLoading && !hasCompleted, this)
        val data = messages.toMutableList()
        messages.forEachIndexed { index, item ->
            val id = item.id ?: "sent$index"
            val sender = item.name.takeIf { showsSender(index, item, data) }
            when {
                !item.attachments?.files.isNullOrEmpty() -> ChatMessageFileBindingModel_().id(id).stamp("$sender")
                        .onBind(FileModelBoundListener(this, item, index, data))
                Patterns.WEB_URL.matcher(item.message?.trim() ?: "").matches() -> ChatMessageLinkBindingModel_().id(id).message(item.message)
                        .onBind(LinkModelBoundListener(this, item, index, data))
                else -> ChatMessageBindingModel_().id(id).message(item.message).sender(sender).mine(item.isSender == 1 || item.isSend == 0)
            }.addTo(this)
        }
    }

    /**
     * Shows the sender over a message or hides it: shown over the first of a run of another
     * user's messages, hidden over the user's own and those that follow the same sender's.
     */
    fun isUserIsPreviousSender(index: Int, item: MessageItem, data: List<MessageItem>?, action: FileSenderAction) =
            action.show(showsSender(index, item, data), item)

    private fun showsSender(index: Int, item: MessageItem, data: List<MessageItem>?) = item.isSender != 1 &&
            data?.getOrNull(index - 1)?.let { it.uid == item.uid && it.auth == item.auth } != true
}
