/*
 * Checks ChatMessagesRepoImpl as ChatTestKit wires it, in three cases. Thread deletions arrive as
 * DeletedThreadModel events and prune the local ChatItem store. The unseen count reacts to the
 * thread screen's lifecycle. An upload fails when the server's reply refuses it. The repo delivers
 * all of these asynchronously, so the tests wait with waitFor or the test observers' await methods
 * instead of asserting right after a call.
 */
package com.oa.v2.school.data.repo.messages

import androidx.lifecycle.Lifecycle
import com.oa.v2.school.AppDelegate
import com.oa.v2.school.data.common.UploadReceiver
import com.oa.v2.school.data.model.ChatItem
import com.oa.v2.school.data.model.ChatItemModelDao
import com.oa.v2.school.data.model.DeletedThreadModel
import com.oa.v2.school.data.model.UIDAuthModel
import com.oa.v2.school.domain.entity.AttachedFile
import com.oa.v2.school.presentation.main.messages.ChatTestKit
import com.oa.v2.school.presentation.main.messages.ChatTestKit.Companion.ANA
import com.oa.v2.school.presentation.main.messages.ChatTestKit.Companion.waitFor
import com.oa.v2.school.presentation.main.messages.OtherUser
import io.realm.RealmList
import net.gotev.uploadservice.ServerResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChatMessagesRepoImplTest {

    private val kit = ChatTestKit()
    private val repo = kit.messagesRepo
    private val dao = ChatItemModelDao()
    private fun stored(id: String) = dao.getBy(chatItemSpecification(id)) != null

    @Test
    fun aThreadGoesFromTheStoreOnlyWhenTheUserIsTheOneRemovedOrAMemberOfTheDeletedGroup() {
        dao.save(listOf("a", "b", "c").map { ChatItem().apply { id = it } })
        val handled = mutableListOf<String?>()
        // handled records every event the repo passes on, and send waits on its size so that
        // events go one at a time.
        repo.liveDeleteThread().observeForever { handled.add(it.thread_id) }
        // removed collects the thread ids that the list repo reports as removed.
        val removed = kit.listRepo.liveRemovedThreads().test()
        // ANA holds the uid and the auth joined by a hyphen.
        val (uid, auth) = ANA.split("-")
        // One at a time: the repository hands them on with postValue, which keeps only the last of a burst.
        fun send(thread: String, removedUid: String?, users: List<UIDAuthModel>?) {
            DeletedThreadModel.send(DeletedThreadModel().apply {
                thread_id = thread
                this.uid = removedUid
                this.auth = auth
                // A missing list marks a single user's removal (isRemoved 1), while a list marks a
                // group deletion.
                isRemoved = if (users == null) 1 else null
                listUsers = users?.let { RealmList<UIDAuthModel>().apply { addAll(it) } }
            })
            val count = handled.size
            waitFor("the event") { handled.size > count }
        }

        // Another user's removal keeps a, the user's own removal drops b, and a group without the
        // user keeps c.
        send("a", "someone-else", null)
        send("b", uid, null)
        send("c", null, listOf(UIDAuthModel("x", "y")))
        assertTrue(stored("a") && !stored("b") && stored("c"))
        // Once the user is in the list, c goes too.
        send("c", null, listOf(UIDAuthModel("x", "y"), UIDAuthModel(uid, auth)))
        assertFalse(stored("c"))
        // Only the events that removed a thread reach the list repo.
        assertEquals(listOf("b", "c"), removed.values())
    }

    @Test
    fun leavingTheThreadScreenTellsTheServerSoNewMessagesCountAsUnseenAgain() {
        val unseen = kit.listRepo.liveChatCount().test()
        // Opening page 1 of t2 makes the user a viewer of it, so messages there do not count as
        // unseen.
        repo.getChatMessage("t2", 1).test().awaitCount(1)
        OtherUser(2001, 2).use { ben ->
            ben.emit("send_message", "thread_id" to "t2", "message" to "Seen at once")
            ben.await("response")
            unseen.awaitCount(2)
            // The second count, which follows the message, still lacks t2.
            assertFalse(unseen.values().last().data!!.contains("t2"))

            kit.owner.registry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
            // Destroying the screen's lifecycle empties AppDelegate.stackData.
            assertTrue(AppDelegate.stackData.isEmpty())
            // A reply on the same socket: the server has cleared Ana's thread before Ben writes again.
            kit.api.getGroupMembers("t2").test().also { waitFor("members") { it.valueCount() > 0 } }
            ben.emit("send_message", "thread_id" to "t2", "message" to "Now unseen")
            waitFor("t2 unseen") { unseen.values().last().data!!.contains("t2") }
        }
    }

    @Test
    fun aRefusedUploadFailsWithTheServersMessage() {
        val file = createTempFile(directory = kit.app.cacheDir)
        val sent = repo.sendMessage("t1", "x", listOf(AttachedFile(file.path, "image")), null, null, null, null).test()
        // The upload service reports HTTP 200, but the body's status 0 and its message decide the
        // result.
        UploadReceiver().onCompleted(kit.app, null, ServerResponse(200, """{"status":0,"data":{"files":[],"file_type":0},"message":"File too large."}""".toByteArray(), LinkedHashMap()))
        sent.awaitDone(5, java.util.concurrent.TimeUnit.SECONDS).assertErrorMessage("File too large.")
    }
}
