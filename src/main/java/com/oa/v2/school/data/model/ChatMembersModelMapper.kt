/*
 * Copies a stored chat member into the domain ChatMembers, with firebase_key placed before
 * thread_id.
 */
package com.oa.v2.school.data.model

import com.oa.v2.school.domain.entity.ChatMembers
import javax.inject.Inject

class ChatMembersModelMapper @Inject constructor() {

    fun toOutput(model: ChatMembersModel) =
            ChatMembers(model.uid, model.auth, model.firebase_key, model.thread_id, model.name, model.avatar)
}
