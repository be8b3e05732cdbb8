/*
 * Exercises ChatViewModel fixed to thread t1, over ChatMessagesInteractor and the kit's message
 * repository. It covers paged history, sending and receiving messages and typing state with
 * another connected user, uploading an attachment before it is sent, and a refused send. The
 * OtherUser helper emits and awaits socket events on the other side, so each test checks both what
 * the peer receives and what the view model's LiveData ends up holding. Waits poll with waitFor
 * because results arrive off the test thread.
 */
package com.oa.v2.school.presentation.main.messages

import com.oa.v2.school.domain.entity.AttachedFile
import com.oa.v2.school.domain.entity.TypingUser
import com.oa.v2.school.domain.messages.ChatMessagesInteractor
import com.oa.v2.school.presentation.common.Status
import com.oa.v2.school.presentation.main.messages.ChatTestKit.Companion.waitFor
import net.gotev.uploadservice.UploadService
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ChatViewModelTest {

    private val kit = ChatTestKit()
    private val vm = kit.vm(ChatViewModel(ChatMessagesInteractor(kit.messagesRepo))).apply { chatId = "t1" }
    private val messages get() = vm.messagesLiveData.value?.data.orEmpty()

    @Test
    fun earlierMessagesComeOldestFirstPageByPage() {
        vm.getMessages(1)
        waitFor("the latest page") { messages.isNotEmpty() }
        assertEquals("Hi Ana, did you finish the worksheet?", messages[0].message)
        // isSender is 0 for the other party's message and 1 for the user's own, so the first two
        // rows are one of each.
        assertEquals(listOf(0, 1), messages.take(2).map { it.isSender })
        vm.getMessages(2)
        waitFor("the end") { vm.hasCompleted.value?.data == true }
    }

    @Test
    fun whatEitherSideWritesAndTypesReachesTheOther() {
        vm.liveMessage.observeForever { }
        var typing: TypingUser? = null
        vm.typingLiveData.observeForever { typing = it }
        OtherUser(1002, 1).use { dan ->
            vm.sendMessage("See you at school")
            val got = dan.await("append_message") { it.getJSONObject("message").getString("message") == "See you at school" } as JSONObject
            // The same message carries isSender 0 for the receiver and, in the check two lines
            // down, 1 for the sender.
            assertEquals(0, got.getJSONObject("message").getInt("isSender"))
            waitFor("the sent message") { messages.lastOrNull()?.message == "See you at school" }
            assertEquals(1, messages.last().isSender)

            dan.emit("send_message", "thread_id" to "t1", "message" to "OK!")
            waitFor("Dan's message") { messages.lastOrNull()?.message == "OK!" }
            assertEquals("Dan Cruz", messages.last().name)

            // Status 1 turns typing on, and the view model exposes the typing user's name with it.
            dan.emit("set_typing", "thread_id" to "t1", "status" to 1)
            waitFor("Dan typing") { typing?.status == 1 }
            assertEquals("Dan Cruz", typing?.name)
            vm.setTyping(true)
            dan.await("is_typing") { it.getString("thread_id") == "t1" && it.getInt("status") == 1 }
        }
    }

    @Test
    fun anAttachmentIsUploadedThenSentAsAMessage() {
        // A real file in the app cache, so the upload service has bytes to send.
        val file = File(kit.app.cacheDir, "notes.pdf").apply { writeText("lab notes") }
        var sent: Any? = null
        vm.sentLiveData.observeForever { if (it.status == Status.SUCCESS) sent = it.data }
        OtherUser(1002, 1).use { dan ->
            vm.sendMessage("My notes", listOf(AttachedFile(file.path, "file")))
            // Android runs the upload service the request starts.
            val intent = shadowOf(kit.app).nextStartedService
            assertEquals(UploadService::class.java.name, intent.component?.className)
            // Robolectric does not run started services by itself, so the test builds
            // UploadService from the recorded intent and runs one start command.
            Robolectric.buildService(UploadService::class.java, intent).create().startCommand(0, 1)

            val message = (dan.await("append_message") { it.getJSONObject("message").getString("message") == "My notes" } as JSONObject)
                    .getJSONObject("message")
            assertEquals(2, message.getInt("file_type"))
            val files = message.getJSONObject("attachments").getJSONArray("files")
            // Index 2 of files holds the file name, and index 0 holds a URL from which the
            // uploaded bytes can be read back.
            assertEquals("notes.pdf", files.getString(2))
            assertEquals("lab notes", java.net.URL(files.getString(0)).readText())
            // sentLiveData succeeds first with the UploadData of the upload; the wait passes only
            // once a later success carries something else, the sent message.
            waitFor("the message sent") { sent != null && sent !is com.oa.v2.school.data.common.UploadData }
        }
    }

    @Test
    fun aRefusedMessageFailsWithTheServersAnswer() {
        var error: String? = null
        vm.sentLiveData.observeForever { if (it.status == Status.ERROR) error = it.msg }
        // A blank message, refused by the server, whose answer text becomes the error message.
        vm.sendMessage("  ")
        waitFor("the refusal") { error != null }
        assertEquals("The chat server refused the request.", error)
    }
}
