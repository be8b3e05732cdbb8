/*
 * Turns a stored chat thread into the domain ChatItem. Its descriptive fields are grouped into
 * ChatDetails, and its members are mapped with ChatMembersModelMapper.
 */
package com.oa.v2.school.data.model

import com.oa.v2.school.domain.entity.ChatDetails
import javax.inject.Inject
import com.oa.v2.school.domain.entity.ChatItem as ChatItemEntity

class ChatItemModelMapper @Inject constructor(private val membersMapper: ChatMembersModelMapper) {

    fun toOutput(model: ChatItem) = ChatItemEntity().apply {
        id = model.id
        details = ChatDetails(model.name, model.description, model.image, model.is_group, model.user_id,
                model.user_type, model.last_message, model.updated_at)
        // A thread counts as seen unless its own id is in unseenThreads. A missing list also
        // counts as seen.
        isSeen = model.unseenThreads?.contains(model.id) != true
        members = model.listMembers?.map { membersMapper.toOutput(it) }
    }
}
