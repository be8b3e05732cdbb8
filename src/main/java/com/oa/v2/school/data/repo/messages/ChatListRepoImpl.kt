/*
 * Supplies the chat list from the messaging API and from live streams. Every thread passed on is
 * saved through ChatItemModelDao before it is mapped to the domain ChatItem. Live changes come
 * from the subject on the ChatItem model, and removals come from the DeletedThreadModel subject,
 * kept only when they concern the current user. Unseen thread ids come from the API once, or
 * continuously from unseenThreads.
 */
package com.oa.v2.school.data.repo.messages

import com.oa.v2.school.common.handle
import com.oa.v2.school.common.handleList
import com.oa.v2.school.data.api.MessagingAPI
import com.oa.v2.school.data.model.ChatItem
import com.oa.v2.school.data.model.ChatItemModelDao
import com.oa.v2.school.data.model.ChatItemModelMapper
import com.oa.v2.school.data.model.DeletedThreadModel
import com.oa.v2.school.data.model.unseenThreads
import com.oa.v2.school.domain.common.Preferences
import com.oa.v2.school.domain.messages.chatCreds
import com.oa.v2.school.presentation.common.Response
import io.reactivex.Observable
import javax.inject.Inject

/**
 * The threads come from the chat server and are kept in the store as they arrive.
 */
class ChatListRepoImpl @Inject constructor(private val messagingAPI: MessagingAPI,
                                           private val chatItemModelDao: ChatItemModelDao,
                                           private val chatItemModelMapper: ChatItemModelMapper,
                                           private val preferences: Preferences) : ChatListRepo {

    /**
     * Null data is treated as an empty page, so nothing is saved and an empty list is emitted.
     */
    override fun getChatList(index: Int, search: String?) = messagingAPI.getChatList(index, search).flatMap { response ->
        val items = response.data.orEmpty()
        chatItemModelDao.save(items)
        items.map { chatItemModelMapper.toOutput(it) }.handleList()
    }

    /**
     * ofType keeps only ChatItem models from the subject. Each one is saved before it is emitted,
     * so the store already holds it when a subscriber sees it.
     */
    override fun liveChatList(): Observable<com.oa.v2.school.domain.entity.ChatItem> = ChatItem.subject.ofType(ChatItem::class.java).map {
        chatItemModelDao.save(listOf(it))
        chatItemModelMapper.toOutput(it)
    }

    // A removal names the member removed; a deleted group lists its users.
    override fun liveRemovedThreads(): Observable<String> = DeletedThreadModel.subject.filter { deleted ->
        val me = preferences.readUser().chatCreds()
        // The user's chatCreds are read again for each event. For a removal, only the removed
        // member is compared; uid 5 and auth 2 give "5-2". For a deleted group, a match by any
        // listed user counts, and a null list never matches.
        if (deleted.isRemoved == 1) "${deleted.uid}-${deleted.auth}" == me
        else deleted.listUsers?.any { "${it.uid}-${it.auth}" == me } == true
    }.map { it.thread_id.orEmpty() }

    /**
     * Null data becomes an empty list of thread ids.
     */
    override fun getChatCount() = messagingAPI.getUnseenThreads().flatMap { it.data.orEmpty().handle() }

    /**
     * Each id from unseenThreads becomes its string form, and the list is wrapped as a success.
     */
    override fun liveChatCount(): Observable<Response<List<String>>> = unseenThreads.map { ids -> Response.success(ids.map { it.toString() }) }
}
