/*
 * Checks ChatCountInteractor's unseen thread ids, once through getChatCount and live through
 * observeChatCount. Another user messages thread t1, and the signed-in user then opens t1 through
 * ChatListViewModel. The live subscription is taken before anything is sent, so no update is
 * missed.
 */
package com.oa.v2.school.presentation.main.messages

import com.oa.v2.school.domain.entity.ChatItem
import com.oa.v2.school.domain.messages.ChatCountInteractor
import com.oa.v2.school.domain.messages.ChatListInteractor
import com.oa.v2.school.presentation.main.messages.ChatTestKit.Companion.waitFor
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChatCountTest {

    private val kit = ChatTestKit()
    private val count = ChatCountInteractor(kit.listRepo)

    @Test
    fun theUnseenThreadsCountGrowsWithANewMessageAndShrinksWhenTheThreadIsOpened() {
        val live = count.observeChatCount().test()
        assertTrue(count.getChatCount().test().awaitCount(1).values().single().data!!.contains("t3"))
        OtherUser(1002, 1).use { dan -> dan.emit("send_message", "thread_id" to "t1", "message" to "Are you there?") }
        waitFor("t1 unseen") { live.values().lastOrNull()?.data?.contains("t1") == true }

        val list = kit.vm(ChatListViewModel(ChatListInteractor(kit.listRepo, kit.messagesRepo, kit.groupRepo, kit.preferences)))
        var seen = false
        list.isSeenSingleData().observeForever { seen = it }
        // onView marks t1 seen. The wait needs both the seen flag and t1 gone from the latest
        // count, while t3 must stay unseen.
        list.onView(ChatItem().apply { id = "t1" })
        waitFor("the thread seen") { seen && live.values().last().data?.contains("t1") == false }
        assertTrue(live.values().last().data!!.contains("t3"))
    }
}
