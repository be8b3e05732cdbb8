/*
 * Runs the whole app with a logged-in student and drives the chat screens through their views. It
 * covers the thread list with search, badge and leaving a group; the user picker for a new chat; a
 * thread's messages, files, links and typing; and a group's details. setUp signs out, binds the
 * MQTT service, logs in, starts the app-startup provider and the main activity, then selects tab 1
 * and waits for ChatListFragment. release unbinds MQTT after each test. Other users act through
 * OtherUser sockets, and each test checks both the views and the socket events those users
 * receive.
 */
package com.oa.v2.school.presentation.main.messages

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.startup.InitializationProvider
import com.oa.v2.school.AppDelegate
import com.oa.v2.school.R
import com.oa.v2.school.bindMqttService
import com.oa.v2.school.data.api.FakeLoginAPI
import com.oa.v2.school.logIn
import com.oa.v2.school.presentation.common.ScreenKeys
import com.oa.v2.school.presentation.main.MainActivity
import com.oa.v2.school.presentation.main.messages.ChatTestKit.Companion.ANA
import com.oa.v2.school.releaseMqtt
import com.oa.v2.school.waitFor
import kotlinx.android.synthetic.main.activity_main.*
import net.gotev.uploadservice.UploadService
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

/**
 * The Messages tab and the screens it opens, in the running app of Ana (a student) against the
 * stand-in server; the others write through their own sockets.
 */
@RunWith(RobolectricTestRunner::class)
class MessagesScreensTest {

    private val app = RuntimeEnvironment.getApplication() as AppDelegate
    private lateinit var main: MainActivity
    /**
     * The fragment now in the main container; navigation replaces it, so it is read anew on each
     * access.
     */
    private val top: Fragment get() = main.supportFragmentManager.findFragmentById(R.id.fl_main_fragment_container)!!

    @Before
    fun setUp() {
        FakeLoginAPI.signedOut(app)
        bindMqttService(app)
        logIn(app, "2024-0001", "student123")
        // On a device the manifest's InitializationProvider starts the process lifecycle the chat's live streams follow.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.oa.v2.school.androidx-startup")
        main = Robolectric.buildActivity(MainActivity::class.java).setup().visible().get()
        // Index 1 of the bottom tabs shows ChatListFragment, which the wait confirms.
        main.btmtl_main.getTabAt(1)!!.select()
        assertTrue(waitFor { top is ChatListFragment })
    }

    @After
    fun release() = releaseMqtt(app)

    private fun list(id: Int) = top.requireView().findViewById<RecyclerView>(id)

    /** The row of the list that shows the text in that view, scrolled into view, or null. */
    private fun RecyclerView.row(id: Int, text: String): View? = (0 until (adapter?.itemCount ?: 0)).firstNotNullOfOrNull { i ->
        scrollToPosition(i)
        // Idling the main looper lets the scroll lay out the row at i before the visible children
        // are searched; rows off screen are not children, so each position is scrolled to in turn.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        (0 until childCount).map { getChildAt(it) }.firstOrNull { it.findViewById<TextView>(id)?.text?.toString() == text }
    }

    /**
     * Only rows that are currently laid out count, so the result is the visible texts in order.
     */
    private fun RecyclerView.texts(id: Int) = (0 until childCount).mapNotNull { getChildAt(it).findViewById<TextView>(id)?.text?.toString() }

    /**
     * Presses the positive button of the latest dialog, which must be an AlertDialog.
     */
    private fun confirm() = (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()

    /**
     * OtherUser.creds has the form uid-auth; this splits it into the JSON object that group events
     * carry in user_info.
     */
    private fun creds(user: OtherUser) = JSONObject().put("uid", user.creds.substringBefore("-")).put("auth", user.creds.substringAfter("-"))

    private fun openGroupDetails(id: Int, text: String) {
        // The row is searched once while waiting for it and again to click it, which opens the
        // thread.
        list(R.id.rcv_chat_list).apply { assertTrue(waitFor { row(id, text) != null }) }.row(id, text)!!.performClick()
        assertTrue(waitFor { top is ChatMessagesFragment })
        // Waiting for chatItemLiveData keeps the menu action from running before the thread's data
        // has loaded.
        assertTrue(waitFor { (top as ChatMessagesFragment).viewModel.chatItemLiveData.value != null })
        top.onOptionsItemSelected(RoboMenuItem(R.id.menu_group_details))
        assertTrue(waitFor { top is ChatGroupDetailsFragment })
    }

    /**
     * Runs the upload the app has just started: it takes the next started service intent and
     * drives one start command of UploadService.
     */
    private fun upload() = Robolectric.buildService(UploadService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)

    @Test
    fun theTabListsSearchesAndFollowsThreadsShowsTheBadgeAndALongPressLeavesAGroup() {
        val threads = list(R.id.rcv_chat_list)
        // Both a group thread and a one-to-one thread must be loaded before the search.
        assertTrue(waitFor { threads.row(R.id.txt_chat_name, "Science 7 Study Group") != null && threads.row(R.id.txt_chat_name, "Ben Santos") != null })

        (top as ChatListFragment).onOptionsItemSelected(RoboMenuItem(R.id.message_search))
        val search = main.findViewById<EditText>(R.id.edt_search_class)
        search.setText("study")
        // Setting the text and sending the search action filters the list to the matching group;
        // an empty query brings the full list back.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        assertTrue(waitFor { threads.texts(R.id.txt_chat_name) == listOf("Science 7 Study Group") })
        search.setText("")
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        assertTrue(waitFor { threads.row(R.id.txt_chat_name, "Ben Santos") != null })
        // Back closes the search before the live part of the test.
        main.onBackPressed()

        OtherUser(2001, 2).use { ben ->
            OtherUser(5001, 5).use { carla ->
                ben.emit("send_message", "message" to "Quiz group", "is_group" to 1,
                        "user_info" to JSONObject().put("0", JSONObject().put("uid", ANA.substringBefore("-")).put("auth", ANA.substringAfter("-"))).put("1", creds(carla)))
                assertTrue(waitFor { threads.row(R.id.txt_chat_message, "Quiz group") != null })
                assertTrue(waitFor { main.btmtl_main.getTabAt(1)!!.customView!!.findViewById<View>(R.id.tab_badge).visibility == View.VISIBLE })

                // A long press opens the thread's options dialog, and leaving asks for
                // confirmation. The sender then receives remove_member with the logged-in user's
                // credentials.
                threads.row(R.id.txt_chat_message, "Quiz group")!!.performLongClick()
                ShadowDialog.getLatestDialog().findViewById<View>(R.id.ll_leave_chat).performClick()
                confirm()
                ben.await("remove_member") { "${it.getString("uid")}-${it.getString("auth")}" == ANA }
                assertTrue(waitFor { threads.row(R.id.txt_chat_message, "Quiz group") == null })
            }
        }
    }

    @Test
    fun aNewChatPicksAUserAndOpensTheirThread() {
        (top as ChatListFragment).onOptionsItemSelected(RoboMenuItem(R.id.menu_add))
        assertTrue(waitFor { top is ChatUsersFragment })
        val users = list(R.id.rcv_chat_users)
        assertTrue(waitFor { users.row(R.id.txt_user_name, "Dan Cruz") != null })
        // The user's own name must not be listed among those to pick.
        assertTrue(users.row(R.id.txt_user_name, "Ana Reyes") == null)
        // In this list, typing into the search field alone filters it, with no search action.
        top.requireView().findViewById<EditText>(R.id.edt_chat_users_search).setText("rosa")
        assertTrue(waitFor { users.texts(R.id.txt_user_name) == listOf("Rosa Lim") })
        users.row(R.id.txt_user_name, "Rosa Lim")!!.performClick()
        // Selecting a row and then the start button opens the thread, with the picked user's name
        // in the toolbar.
        main.findViewById<View>(R.id.btn_chat_users_start).performClick()
        assertTrue(waitFor { top is ChatMessagesFragment })
        assertEquals("Rosa Lim", main.txt_tlbar_main.text.toString())

        OtherUser(2002, 2).use { rosa ->
            main.findViewById<EditText>(R.id.edt_chat_message).setText("Hi Rosa")
            main.findViewById<View>(R.id.imgbtn_chat_send).performClick()
            rosa.await("append_message") { it.getJSONObject("message").getString("message") == "Hi Rosa" }
        }
    }

    @Test
    fun aThreadShowsEarlierMessagesSendsTextAndFilesAndFollowsTheOther() {
        list(R.id.rcv_chat_list).apply { assertTrue(waitFor { row(R.id.txt_chat_name, "Ben Santos") != null }) }
                .row(R.id.txt_chat_name, "Ben Santos")!!.performClick()
        assertTrue(waitFor { top is ChatMessagesFragment })
        val messages = list(R.id.rcv_chat_messages)
        assertTrue(waitFor { messages.row(R.id.txt_message, "Please bring your lab notebook tomorrow.") != null })

        OtherUser(2001, 2).use { ben ->
            main.findViewById<EditText>(R.id.edt_chat_message).setText("I will")
            main.findViewById<View>(R.id.imgbtn_chat_send).performClick()
            ben.await("append_message") { it.getJSONObject("message").getString("message") == "I will" }

            val file = File(app.cacheDir, "lab.pdf").apply { writeText("lab report") }
            // Simulates the document picker's result: SELECTED_DOCS holds the chosen paths, which
            // start an upload that upload() then runs.
            top.onActivityResult(ChatMessagesFragment.REQUEST_FILE, Activity.RESULT_OK,
                    Intent().putStringArrayListExtra("SELECTED_DOCS", arrayListOf(file.path)))
            upload()
            ben.await("append_message") { it.getJSONObject("message").getInt("file_type") == 2 }
            assertTrue(waitFor { messages.row(R.id.tv_file_title, "lab.pdf") != null })
            messages.row(R.id.tv_file_title, "lab.pdf")!!.performClick()
            // Tapping the file row starts a viewing activity whose data ends with the file name.
            assertTrue(shadowOf(app).nextStartedActivity.dataString!!.endsWith("lab.pdf"))

            // The nanoTime suffix makes the link text unique, so the row found belongs to this
            // run's message.
            val link = "http://127.0.0.1:8780/files/avatar-2001.png?at=${System.nanoTime()}"
            ben.emit("send_message", "thread_id" to "t2", "message" to link)
            assertTrue(waitFor { messages.row(R.id.txt_message, link) != null })
            // ll_link_root is the link preview in the row; tapping it starts an activity on the
            // same URL.
            messages.row(R.id.txt_message, link)!!.findViewById<View>(R.id.ll_link_root).performClick()
            assertEquals(link, shadowOf(app).nextStartedActivity.dataString)

            ben.emit("set_typing", "thread_id" to "t2", "status" to 1)
            val typing = main.findViewById<TextView>(R.id.txt_chat_typing)
            // Typing from the other user shows the indicator with that user's name.
            assertTrue(waitFor { typing.visibility == View.VISIBLE })
            assertEquals("Ben Santos is typing...", typing.text.toString())
        }
    }

    @Test
    fun aGroupsDetailsListMembersSaveItsInfoAndPhotoAndAddMembers() {
        openGroupDetails(R.id.txt_chat_name, "Science 7 Study Group")
        assertEquals("Science 7 Study Group", main.findViewById<EditText>(R.id.edt_group_name).text.toString())
        val members = list(R.id.rcv_group_members)
        assertTrue(waitFor { members.row(R.id.txt_user_name, "Carla Reyes") != null })

        OtherUser(2001, 2).use { ben ->
            main.findViewById<EditText>(R.id.edt_group_description).setText("Bring goggles")
            main.findViewById<View>(R.id.btn_group_save).performClick()
            // Saving sends thread_list_update with the new description to the members, and the app
            // confirms with a toast.
            ben.await("thread_list_update") { it.getJSONObject("thread").optString("description") == "Bring goggles" }
            assertTrue(waitFor { ShadowToast.getTextOfLatestToast() == "Group updated." })
            val photo = File(app.cacheDir, "group.png").apply { writeBytes(byteArrayOf(1)) }
            // The picked photo comes back as a file URI; its upload ends in another
            // thread_list_update whose image ends with the file name.
            top.onActivityResult(ChatGroupDetailsFragment.REQUEST_PHOTO, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
            upload()
            ben.await("thread_list_update") { it.getJSONObject("thread").optString("image").endsWith("group.png") }

            // The first tap lists candidates in the same members list; picking one and tapping
            // again adds that user next to the existing members.
            main.findViewById<View>(R.id.btn_group_add).performClick()
            assertTrue(waitFor { members.row(R.id.txt_user_name, "Rosa Lim") != null })
            members.row(R.id.txt_user_name, "Rosa Lim")!!.performClick()
            main.findViewById<View>(R.id.btn_group_add).performClick()
            assertTrue(waitFor { members.row(R.id.txt_user_name, "Rosa Lim") != null && members.row(R.id.txt_user_name, "Carla Reyes") != null })
        }
    }

    @Test
    fun aGroupTheUserMadeLosesAMemberAndIsDeleted() {
        OtherUser(2001, 2).use { ben ->
            OtherUser(5001, 5).use { carla ->
                val text = "Our group ${System.nanoTime()}"
                // Creates the group from a separate socket before the screen looks for it; waiting
                // for response means the server has answered.
                OtherUser(1001, 1).use {
                    it.emit("send_message", "message" to text, "is_group" to 1, "user_info" to JSONObject().put("0", creds(ben)).put("1", creds(carla)))
                    it.await("response")
                }
                openGroupDetails(R.id.txt_chat_message, text)
                val members = list(R.id.rcv_group_members)
                assertTrue(waitFor { members.row(R.id.txt_user_name, "Carla Reyes") != null })
                // Tapping a member asks whether to remove them; on confirm, the removed member
                // gets remove_member with their own credentials.
                members.row(R.id.txt_user_name, "Carla Reyes")!!.performClick()
                confirm()
                carla.await("remove_member") { "${it.getString("uid")}-${it.getString("auth")}" == carla.creds }
                assertTrue(waitFor { members.row(R.id.txt_user_name, "Carla Reyes") == null })

                // Deleting sends delete_group to the remaining members and returns to the thread
                // list, whose toolbar title is Messages.
                main.findViewById<View>(R.id.btn_group_delete).performClick()
                confirm()
                ben.await("delete_group")
                assertTrue(waitFor { top is ChatListFragment })
                assertEquals("Messages", main.getTxtToolbar().text.toString())
            }
        }
    }
}
