/*
 * Covers ChatListViewModel's paged thread list and its name search. It also covers live changes
 * sent by other users from their own sockets, and leaving a group or deleting a single thread from
 * the list. threads reads chatItemLiveData only while it holds a SUCCESS value, so loading and
 * error states read as an empty list.
 */
package com.oa.v2.school.presentation.main.messages

import com.oa.v2.school.domain.entity.ChatItem
import com.oa.v2.school.domain.messages.ChatListInteractor
import com.oa.v2.school.presentation.common.Status
import com.oa.v2.school.presentation.main.messages.ChatTestKit.Companion.ANA
import com.oa.v2.school.presentation.main.messages.ChatTestKit.Companion.waitFor
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChatListViewModelTest {

    private val kit = ChatTestKit()
    private val vm = kit.vm(ChatListViewModel(ChatListInteractor(kit.listRepo, kit.messagesRepo, kit.groupRepo, kit.preferences)))
    private val threads get() = vm.chatItemLiveData.value?.takeIf { it.status == Status.SUCCESS }?.data.orEmpty()
    private fun thread(id: String?) = threads.firstOrNull { it.id == id }

    @Test
    fun theThreadsComePageByPageAndASearchKeepsThoseNamedSo() {
        vm.getChatList(0)
        waitFor("the first page") { thread("t3") != null }
        assertEquals("Science 7 Study Group", thread("t3")?.details?.name)
        assertEquals("Ben Santos", thread("t2")?.details?.name)
        assertEquals(ANA, vm.creds)

        // Page 1 holds t1 and is the last one, so hasCompleted turns true.
        vm.getChatList(1)
        waitFor("the end") { vm.hasCompleted.value?.data == true }
        assertTrue(thread("t1") != null)

        vm.getChatList(0, "study")
        waitFor("the search") { threads.map { it.id } == listOf("t3") }
        // An empty query brings the whole list back, at least three threads.
        vm.getChatList(0, "")
        waitFor("every thread again") { threads.size >= 3 }
    }

    @Test
    fun threadsChangeLiveAndLongPressLeavesAGroupOrDeletesAThread() {
        vm.getChatList(0)
        vm.observeLiveChatList()
        vm.observeRemoveChatList()
        vm.deletedThreadItemLiveData.observeForever { }
        waitFor("the threads") { thread("t1") != null }
        OtherUser(2001, 2).use { ben ->
            OtherUser(5001, 5).use { carla ->
                val ana = JSONObject().put("uid", ANA.substringBefore("-")).put("auth", ANA.substringAfter("-"))
                // is_group 1 with two user_info entries starts a group holding the signed-in user
                // and the second other user; it must arrive unseen.
                ben.emit("send_message", "message" to "Lab at 3", "is_group" to 1,
                        "user_info" to JSONObject().put("0", ana).put("1", JSONObject().put("uid", carla.creds.substringBefore("-")).put("auth", carla.creds.substringAfter("-"))))
                waitFor("the new group") { threads.any { it.details?.last_message == "Lab at 3" } }
                val group = threads.first { it.details?.last_message == "Lab at 3" }
                assertFalse(group.isSeen)

                // Without is_group, the message opens a single thread with just the signed-in
                // user.
                carla.emit("send_message", "message" to "Hello Ana", "user_info" to JSONObject().put("0", ana))
                waitFor("the new thread") { threads.any { it.details?.last_message == "Hello Ana" } }
                val single = threads.first { it.details?.last_message == "Hello Ana" }

                // delete = false leaves the group: the other member's socket is told of a removal
                // carrying the signed-in user's uid-auth pair, and the thread drops from the list.
                vm.deleteChat(ChatItem(group), delete = false)
                ben.await("remove_member") { it.getString("thread_id") == group.id && "${it.getString("uid")}-${it.getString("auth")}" == ANA }
                waitFor("the group to go") { thread(group.id) == null }

                vm.deleteChat(single, delete = true)
                waitFor("the thread to go") { thread(single.id) == null }
                // Reloading page 0 shows the deleted single thread stays gone, so it is gone from
                // the server's list too.
                vm.getChatList(0)
                waitFor("the list again") { thread("t1") != null }
                assertEquals(null, thread(single.id))
            }
        }
    }
}
