/*
 * Takes a group chat through ChatGroupDetailsViewModel. The signed-in user creates the group by
 * sending a first message to two users, then lists members, renames the group, adds and removes a
 * member, and deletes it. Two OtherUser sockets check that each change is broadcast to the
 * members. ChatItemModelDao checks that the stored thread follows the rename and the deletion. The
 * list view model is subscribed first, so the new thread is stored and its id can be handed to the
 * details view model.
 */
package com.oa.v2.school.presentation.main.messages

import com.oa.v2.school.data.model.ChatItemModelDao
import com.oa.v2.school.data.repo.messages.chatItemSpecification
import com.oa.v2.school.domain.messages.ChatGroupInteractor
import com.oa.v2.school.domain.messages.ChatListInteractor
import com.oa.v2.school.presentation.common.Status
import com.oa.v2.school.presentation.main.messages.ChatTestKit.Companion.waitFor
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChatGroupDetailsViewModelTest {

    private val kit = ChatTestKit()
    private val vm = kit.vm(ChatGroupDetailsViewModel(ChatGroupInteractor(kit.groupRepo, kit.addingRepo, kit.preferences)))
    private val members get() = vm.membersLiveData.value?.data.orEmpty().map { it.name }
    private val users get() = vm.usersLiveData.value?.data.orEmpty()

    @Test
    fun theCreatorRenamesAddsRemovesAndDeletesAndTheMembersAreTold() {
        OtherUser(2001, 2).use { ben ->
            OtherUser(1002, 1).use { dan ->
                // Ana's group with Ben, as the Messages tab lists it (and stores it).
                val list = kit.vm(ChatListViewModel(ChatListInteractor(kit.listRepo, kit.messagesRepo, kit.groupRepo, kit.preferences)))
                // subscribedAtOnce makes the live list subscribe on this thread before the message
                // is sent, so the new group's first update is caught.
                kit.subscribedAtOnce { list.observeLiveChatList() }
                val chat = kit.vm(ChatViewModel(com.oa.v2.school.domain.messages.ChatMessagesInteractor(kit.messagesRepo)))
                // ListUsers takes the uid hash and the auth hash split from the creds; md5 builds
                // the same pair for uid 5001 with type 5.
                chat.users = listOf(com.oa.v2.school.domain.entity.ListUsers(ben.creds.substringBefore("-"), ben.creds.substringAfter("-"), "Ben Santos", null, null),
                        com.oa.v2.school.domain.entity.ListUsers("5001".md5(), "5".md5(), "Carla Reyes", null, null))
                chat.liveMessage.observeForever { }
                chat.sendMessage("Project group")
                waitFor("the group") { chat.chatId != null && list.chatItemLiveData.value?.data?.any { it.id == chat.chatId } == true }
                vm.chatId = chat.chatId

                vm.getMembers()
                // Three members: the creator and the two chosen users.
                waitFor("the members") { members.size == 3 }
                assertEquals(listOf("Ana Reyes", "Ben Santos", "Carla Reyes"), members)

                vm.updateGroupInfo("Lab Partners", "Friday lab")
                ben.await("thread_list_update") { it.getJSONObject("thread").getString("name") == "Lab Partners" }
                waitFor("the change") { vm.updatedLiveData.value?.status == Status.SUCCESS }
                assertEquals("Lab Partners", ChatItemModelDao().getBy(chatItemSpecification(vm.chatId))?.name)

                vm.getUsers(1)
                waitFor("the users to add") { users.isNotEmpty() }
                assertEquals(listOf("Dan Cruz", "Lia Gomez", "Rosa Lim"), users.map { it.name })
                // The first user offered by getUsers(1) is added; that user's socket must receive
                // append_thread for this thread, and the member count reaches four.
                vm.addMembers(listOf(users[0]))
                dan.await("append_thread") { it.getJSONObject("thread").getString("id") == vm.chatId }
                waitFor("four members") { members.size == 4 }

                vm.removeMember(vm.membersLiveData.value!!.data!!.first { it.name == "Dan Cruz" })
                // The removal is matched on thread id and on the uid-auth pair equalling the
                // removed user's creds.
                dan.await("remove_member") { it.getString("thread_id") == vm.chatId && "${it.getString("uid")}-${it.getString("auth")}" == dan.creds }
                waitFor("three members") { members.size == 3 }

                vm.deleteGroup()
                val deleted = ben.await("delete_group") { it.getString("thread_id") == vm.chatId } as JSONObject
                // The delete_group payload lists members under "users", and entry "1" must hold
                // the other original member's uid and auth.
                assertEquals(ben.creds, deleted.getJSONObject("users").getJSONObject("1").let { "${it.getString("uid")}-${it.getString("auth")}" })
                waitFor("the group deleted") { vm.deletedLiveData.value == true }
                assertEquals(null, ChatItemModelDao().getBy(chatItemSpecification(vm.chatId)))
            }
        }
    }

    private fun String.md5() = com.oa.v2.school.common.toMD5(this)
}
