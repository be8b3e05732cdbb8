/*
 * Lists users to pick from and ticks those in the picked set. Taps go to Callback.onPick, and the
 * caller updates the set and calls setData again to show the change. A loading row follows while
 * isLoading is true.
 */
package com.oa.v2.school.presentation.controller

import com.airbnb.epoxy.EpoxyDataBindingLayouts
import com.airbnb.epoxy.Typed3EpoxyController
import com.oa.v2.school.FeedLoadingBindingModel_
import com.oa.v2.school.ItemChatUserBindingModel_
import com.oa.v2.school.R
import com.oa.v2.school.domain.entity.ListUsers

/**
 * Users to pick from (those picked ticked), then a loading row while the next page is on its way.
 */
@EpoxyDataBindingLayouts(R.layout.item_chat_user)
class ItemChatUserController(private val callback: Callback) : Typed3EpoxyController<List<ListUsers>, Set<ListUsers>, Boolean>() {

    interface Callback {
        fun onPick(user: ListUsers)
    }

    override fun buildModels(users: List<ListUsers>, picked: Set<ListUsers>, isLoading: Boolean) {
        // The id joins id and auth, so users sharing an id under different auth stay apart. The
        // tick depends on membership in picked, which uses ListUsers equality.
        users.forEach { user ->
            ItemChatUserBindingModel_().id(user.id, user.auth).name(user.name).label(user.label).checked(user in picked)
                    .onBind { _, holder, _ -> holder.dataBinding.root.setOnClickListener { callback.onPick(user) } }
                    .addTo(this)
        }
        // No completion flag is checked here, only isLoading.
        FeedLoadingBindingModel_().id("loading").addIf(isLoading, this)
    }
}
