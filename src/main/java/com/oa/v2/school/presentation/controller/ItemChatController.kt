/*
 * Lists chat threads, each with its name, last message, time of last update, unseen state and
 * picture. The three typed arguments are the items, whether all pages are loaded, and whether a
 * page is loading. A tap calls onView and a long press calls onPopSetting. A loading row follows
 * the threads only while a page is loading and more remain.
 */
package com.oa.v2.school.presentation.controller

import com.airbnb.epoxy.EpoxyDataBindingLayouts
import com.airbnb.epoxy.Typed3EpoxyController
import com.oa.v2.school.FeedLoadingBindingModel_
import com.oa.v2.school.ItemChatBindingModel_
import com.oa.v2.school.R
import com.oa.v2.school.common.loadImage
import com.oa.v2.school.common.timeToStr
import com.oa.v2.school.domain.entity.ChatItem
import com.oa.v2.school.presentation.main.MainActivity

/**
 * The threads in the order given, then a loading row while the next page is on its way. A tap
 * opens a thread, a long press offers its actions.
 */
@EpoxyDataBindingLayouts(R.layout.item_chat)
class ItemChatController(activity: MainActivity, private val callback: Callback) :
        Typed3EpoxyController<List<ChatItem>, Boolean, Boolean>() {

    interface Callback {
        fun onView(chatitem: ChatItem)
        fun onPopSetting(chatitem: ChatItem)
    }

    /**
     * Order matters: setData must pass items, then hasCompleted, then isLoading.
     */
    override fun buildModels(items: List<ChatItem>, hasCompleted: Boolean, isLoading: Boolean) {
        items.forEach { item ->
            ItemChatBindingModel_().id(item.id).name(item.details?.name).message(item.details?.last_message)
                    .time(timeToStr(item.details?.updated_at)).unseen(!item.isSeen).image(item.details?.image)
                    .onBind { _, holder, _ ->
                        holder.dataBinding.root.apply {
                            findViewById<android.widget.ImageView>(R.id.img_chat_item).loadImage(item.details?.image, null)
                            setOnClickListener { callback.onView(item) }
                            // Returning true marks the long press as handled, so no click follows
                            // it.
                            setOnLongClickListener { callback.onPopSetting(item); true }
                        }
                    }.addTo(this)
        }
        // If hasCompleted is true, no loading row is shown, even while isLoading is true.
        FeedLoadingBindingModel_().id("loading").addIf(isLoading && !hasCompleted, this)
    }
}
