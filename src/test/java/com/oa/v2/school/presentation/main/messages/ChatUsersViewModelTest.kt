/*
 * Drives ChatUsersViewModel through a ChatUsersInteractor built on ChatTestKit's user-list
 * repository and preferences. It pages and searches the picker list, then calls startChat, which
 * reports an existing thread id or null. A ChatViewModel on the kit's message repository then
 * sends a first message to a user who has no thread yet, and another connected user sees it
 * appended. After that, startChat finds the new thread. Every step waits on LiveData through
 * waitFor, because the calls complete asynchronously.
 */
package com.oa.v2.school.presentation.main.messages

import com.oa.v2.school.domain.messages.ChatMessagesInteractor
import com.oa.v2.school.domain.messages.ChatUsersInteractor
import com.oa.v2.school.presentation.main.messages.ChatTestKit.Companion.waitFor
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChatUsersViewModelTest {

    private val kit = ChatTestKit()
    private val vm = kit.vm(ChatUsersViewModel(ChatUsersInteractor(kit.userListRepo, kit.preferences)))
    /**
     * Names on the current page; the list is empty while usersLiveData holds no data.
     */
    private val names get() = vm.usersLiveData.value?.data.orEmpty().map { it.name }

    @Test
    fun thePickerListsEveryoneButTheUserAndFindsOrStartsTheThread() {
        vm.getUsers(1)
        waitFor("the users") { names.isNotEmpty() }
        assertEquals(listOf("Dan Cruz", "Lia Gomez", "Ben Santos", "Rosa Lim", "Carla Reyes"), names)
        vm.getUsers(2)
        // Asking for page 2 after the five users ends the list, so the wait is on hasCompleted and
        // not on names.
        waitFor("the end") { vm.hasCompleted.value?.data == true }
        vm.getUsers(1, "ben")
        waitFor("the search") { names == listOf("Ben Santos") }

        vm.getUsers(1)
        waitFor("the users") { names.size == 5 }
        val (dan, lia) = vm.usersLiveData.value!!.data!!
        // Starts as a sentinel that is not null, so the later wait for null can pass only once
        // startChat has posted its answer.
        var found: String? = "none yet"
        vm.threadLiveData.observeForever { found = it.data }
        vm.startChat(listOf(dan))
        waitFor("Dan's thread") { found == "t1" }
        found = "none yet"
        vm.startChat(listOf(lia))
        waitFor("no thread with Lia") { found == null }

        // No thread yet: the first message makes one with Lia.
        val chat = kit.vm(ChatViewModel(ChatMessagesInteractor(kit.messagesRepo))).apply { users = listOf(lia) }
        chat.liveMessage.observeForever { }
        OtherUser(1003, 1).use { other ->
            chat.sendMessage("Hi Lia")
            val message = other.await("append_message")
            waitFor("the new thread") { chat.chatId != null }
            // The peer's append_message carries the thread id that the view model has just
            // learned.
            assertEquals(chat.chatId, (message as org.json.JSONObject).getString("thread_id"))
            assertEquals("Hi Lia", chat.messagesLiveData.value?.data?.single()?.message)
        }
        found = "none yet"
        vm.startChat(listOf(lia))
        waitFor("Lia's thread") { found == chat.chatId }
    }
}
