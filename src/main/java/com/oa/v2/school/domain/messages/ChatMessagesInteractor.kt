/*
 * Forwards thread, message and typing calls to ChatMessagesRepo, turning the UI's arguments into
 * the repo's: typing true or false becomes 1 or 0, and each message gets a fresh random UUID. When
 * thread_id is null, sendMessage also sends the users as the indexed map and a group flag: 1 for
 * two or more users, 0 for one or none. For example, three users give 1. With a thread, both are
 * null.
 */
package com.oa.v2.school.domain.messages

import com.oa.v2.school.data.repo.messages.ChatMessagesRepo
import com.oa.v2.school.domain.entity.AttachedFile
import com.oa.v2.school.domain.entity.ListUsers
import java.util.UUID
import javax.inject.Inject

class ChatMessagesInteractor @Inject constructor(private val chatMessagesRepo: ChatMessagesRepo) : ChatMessagesUseCases {

    override fun getChatItem(thread_id: String?) = chatMessagesRepo.getChatItem(thread_id)

    override fun getMessages(thread_id: String?, page: Int) = chatMessagesRepo.getChatMessage(thread_id, page)

    // ref tells the sender's own copy of the message apart when it comes back.
    override fun sendMessage(thread_id: String?, text: String?, files: List<AttachedFile>?, users: List<ListUsers>?) =
            chatMessagesRepo.sendMessage(thread_id, text, files, UUID.randomUUID().toString(),
                    if (thread_id == null) users?.toUserInfo() else null,
                    if (thread_id == null) (if ((users?.size ?: 0) > 1) 1 else 0) else null, null)

    override fun setTyping(thread_id: String?, typing: Boolean) = chatMessagesRepo.setTypingStatus(thread_id, if (typing) 1 else 0)

    override fun liveChatMessage() = chatMessagesRepo.liveChatMessage()

    override fun liveTypingUser() = chatMessagesRepo.liveTypingUser()
}
