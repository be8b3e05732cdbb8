/*
 * Backs the thread list. It pages and searches threads through ChatListRepo and exposes live
 * streams of changed and removed threads. It marks threads seen, or deletes them, through the
 * messages and group repos. The chat credentials are built from Preferences on each call, so they
 * follow whichever user is stored at that moment.
 */
package com.oa.v2.school.domain.messages

import com.oa.v2.school.data.repo.messages.ChatGroupDetailsRepo
import com.oa.v2.school.data.repo.messages.ChatListRepo
import com.oa.v2.school.data.repo.messages.ChatMessagesRepo
import com.oa.v2.school.domain.common.Preferences
import com.oa.v2.school.domain.entity.ChatItem
import javax.inject.Inject

class ChatListInteractor @Inject constructor(private val chatListRepo: ChatListRepo,
                                             private val chatMessagesRepo: ChatMessagesRepo,
                                             private val chatGroupDetailsRepo: ChatGroupDetailsRepo,
                                             private val preferences: Preferences) : ChatListUseCases {

    override fun getChatList(index: Int, search: String) = chatListRepo.getChatList(index, search)

    override fun observeChatList() = chatListRepo.liveChatList()

    override fun observeRemovedThreads() = chatListRepo.liveRemovedThreads()

    override fun liveDeleteThread() = chatMessagesRepo.liveDeleteThread()

    /**
     * is_group comes from the thread's details and may be null; delete maps to 1 and leave to 0.
     */
    override fun deleteChat(item: ChatItem, delete: Boolean) =
            chatGroupDetailsRepo.deleteThread(item.id, item.details?.is_group, if (delete) 1 else 0)

    override fun setSeen(thread_id: String?) = chatMessagesRepo.updateUserStatus(thread_id, creds())

    override fun creds() = preferences.readUser().chatCreds()
}
