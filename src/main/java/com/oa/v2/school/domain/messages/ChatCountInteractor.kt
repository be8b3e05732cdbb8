/*
 * Passes the chat-count requests straight to ChatListRepo: a one-time fetch and a live stream of
 * later changes.
 */
package com.oa.v2.school.domain.messages

import com.oa.v2.school.data.repo.messages.ChatListRepo
import javax.inject.Inject

class ChatCountInteractor @Inject constructor(private val chatListRepo: ChatListRepo) : ChatCountUseCases {

    override fun getChatCount() = chatListRepo.getChatCount()

    override fun observeChatCount() = chatListRepo.liveChatCount()
}
