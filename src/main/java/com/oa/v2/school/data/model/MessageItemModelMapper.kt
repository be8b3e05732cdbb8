/*
 * Builds the domain MessageItem from a stored chat message. The attachment URLs are wrapped in
 * Attachments, and a message with no attachments gets null.
 */
package com.oa.v2.school.data.model

import com.oa.v2.school.domain.entity.Attachments
import javax.inject.Inject
import com.oa.v2.school.domain.entity.MessageItem as MessageItemEntity

class MessageItemModelMapper @Inject constructor() {

    fun toOutput(model: MessageItem) = MessageItemEntity(model.id, model.thread_id, model.uid, model.auth, model.name,
            model.avatar, model.message, model.file_type, model.attachments?.let { Attachments(it.files) },
            model.isSender, model.isSend, model.ref, model.created_at)
}
