/*
 * Shows one thread in a list that starts from the bottom and asks for older pages when the user
 * scrolls up past the top. It follows ChatViewModel for the messages, the completion flag, typing
 * notices and send errors. The arguments give the thread id and, for a new chat, the users as
 * JSON; only with a thread id does it load the thread and page 1 and report typing. page,
 * isLoading and hasCompleted guard paging: loadMessages sets isLoading, each new message list
 * clears it, and an empty earlier page sets hasCompleted, after which scrolling up asks for
 * nothing. render hands all three to the controller after each change.
 */
package com.oa.v2.school.presentation.main.messages

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.core.widget.doAfterTextChanged
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.oa.v2.school.R
import com.oa.v2.school.common.gone
import com.oa.v2.school.common.visible
import com.oa.v2.school.di.OAViewModelFactory
import com.oa.v2.school.domain.entity.AttachedFile
import com.oa.v2.school.domain.entity.ListUsers
import com.oa.v2.school.domain.entity.MessageItem
import com.oa.v2.school.presentation.common.BaseFragment
import com.oa.v2.school.presentation.common.ScreenKeys
import com.oa.v2.school.presentation.common.Status
import com.oa.v2.school.presentation.controller.ItemMessageController
import com.schinizer.rxunfurl.RxUnfurl
import dagger.android.support.AndroidSupportInjection
import kotlinx.android.synthetic.main.fragment_chat_messages.*
import javax.inject.Inject

/**
 * An open thread (the chat screen): its messages, earlier ones as the user scrolls up, those that
 * come while it is open, who is typing; the user writes, or attaches a file. A new chat has the
 * users it is with instead of a thread, until its first message.
 */
class ChatMessagesFragment : BaseFragment() {

    @Inject
    lateinit var viewModelFactory: OAViewModelFactory<ChatViewModel>

    @Inject
    lateinit var rxUnfurl: RxUnfurl

    /**
     * Scoped to this fragment, so it outlives configuration changes but not the fragment.
     */
    internal val viewModel: ChatViewModel by lazy { ViewModelProviders.of(this, viewModelFactory).get(ChatViewModel::class.java) }
    /**
     * Built on first use; mainActivity must not be null at that moment, or the !! throws.
     */
    private val controller by lazy { ItemMessageController(mainActivity!!, rxUnfurl) }
    /**
     * The last list received, oldest first; each update is compared with it to tell whether a new
     * last message came.
     */
    private var messages = listOf<MessageItem>()
    /**
     * The highest page asked for; reaching the top asks for page + 1.
     */
    private var page = 1
    private var isLoading = false
    private var hasCompleted = false
    /**
     * The typing state last sent, so setTyping is called only when it flips.
     */
    private var typing = false

    override fun onAttach(context: Context) {
        AndroidSupportInjection.inject(this)
        super.onAttach(context)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The group details menu appears only when is_group is 1, and it must be set here, before
        // the menu is built.
        setHasOptionsMenu(arguments?.getInt("is_group") == 1)
        super.onCreate(savedInstanceState)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        menu.clear()
        inflater.inflate(R.menu.menu_chat, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Passes the name and description of the loaded chat item; if that has not loaded yet,
        // both go as null and the screen still opens.
        if (item.itemId == R.id.menu_group_details) viewModel.chatItemLiveData.value?.data?.details.let {
            mainActivity?.navigator?.goTo(ScreenKeys.CHAT_GROUP_DETAILS, viewModel.chatId, it?.name, it?.description)
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflater.inflate(R.layout.fragment_chat_messages, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Both come from newInstance: a thread id, or the picked users as JSON for a new chat.
        viewModel.chatId = arguments?.getString("thread_id")
        viewModel.users = arguments?.getString("users")?.let { Gson().fromJson(it, Array<ListUsers>::class.java).toList() }

        // stackFromEnd starts the list at its bottom, where the newest messages are.
        rcv_chat_messages.layoutManager = LinearLayoutManager(activity).apply { stackFromEnd = true }
        rcv_chat_messages.setController(controller)
        rcv_chat_messages.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // dy < 0 means an upward scroll, and canScrollVertically(-1) being false means the
                // top is reached; isLoading and hasCompleted keep it from asking twice or past the
                // last page.
                if (dy < 0 && !recyclerView.canScrollVertically(-1) && !isLoading && !hasCompleted) loadMessages(page + 1)
            }
        })

        // newest is true when the last message differs from the one shown before, as on the first
        // load or a live message, but not when an earlier page is put in front; only then does the
        // list jump to the bottom.
        viewModel.messagesLiveData.observe(viewLifecycleOwner, Observer { response ->
            val newest = response.data?.lastOrNull() != messages.lastOrNull()
            isLoading = false
            messages = response.data.orEmpty()
            render()
            if (newest) rcv_chat_messages.scrollToPosition(controller.adapter.itemCount - 1)
        })
        viewModel.hasCompleted.observe(viewLifecycleOwner, Observer {
            // A null flag counts as not completed.
            hasCompleted = it.data ?: false
            render()
        })
        // Observed only so the map in liveMessage runs, since LiveData.map runs only while
        // observed, and that map is what adds incoming messages to messagesLiveData.
        viewModel.liveMessage.observe(viewLifecycleOwner, Observer { })
        viewModel.typingLiveData.observe(viewLifecycleOwner, Observer {
            // A status of 1 shows the notice; any other value hides it, though the text is still
            // set.
            if (it.status == 1) txt_chat_typing.visible() else txt_chat_typing.gone()
            txt_chat_typing.text = "${it.name} is typing..."
        })
        viewModel.sentLiveData.observe(viewLifecycleOwner, Observer {
            // Only errors reach the user; upload progress and success change no view.
            if (it.status == Status.ERROR) Toast.makeText(activity, it.msg, Toast.LENGTH_SHORT).show()
        })

        imgbtn_chat_send.setOnClickListener {
            // The box is cleared right after the call, without waiting for the send to finish.
            viewModel.sendMessage(edt_chat_message.text.toString())
            edt_chat_message.setText("")
        }
        imgbtn_chat_attach.setOnClickListener {
            // REQUEST_FILE ties the result to onActivityResult; a file of any type may be picked.
            startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("*/*"), REQUEST_FILE)
        }
        // Others see the user typing while the box has text.
        edt_chat_message.doAfterTextChanged {
            // Fires only when the box changes between empty and not empty, so typing within
            // existing text sends nothing; a new chat without a thread id never reports typing.
            if (viewModel.chatId != null && typing != !it.isNullOrEmpty()) {
                typing = !typing
                viewModel.setTyping(typing)
            }
        }

        // A new chat has nothing to load; its messages arrive through liveMessage once the first
        // is sent.
        if (viewModel.chatId != null) {
            viewModel.getChatItem()
            loadMessages(1)
        }
    }

    private fun loadMessages(page: Int) {
        // render runs with isLoading true, so the controller has the loading state before the
        // request goes out.
        this.page = page
        isLoading = true
        render()
        viewModel.getMessages(page)
    }

    private fun render() = controller.setData(messages, isLoading, hasCompleted)

    /**
     * The picked file goes with the text written so far.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A path in the SELECTED_DOCS extra comes first; without one, the path of the returned Uri
        // is used.
        val path = data?.getStringArrayListExtra("SELECTED_DOCS")?.firstOrNull() ?: data?.data?.path
        if (requestCode == REQUEST_FILE && resultCode == Activity.RESULT_OK && path != null) {
            viewModel.sendMessage(edt_chat_message.text.toString(), listOf(AttachedFile(path, "file")))
            edt_chat_message.setText("")
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onDestroyView() {
        // The controller lives as long as the fragment, so its subscriptions are cleared here,
        // with the view.
        controller.disposable.clear()
        super.onDestroyView()
    }

    companion object {
        /**
         * The request code that onActivityResult checks.
         */
        const val REQUEST_FILE = 31

        /**
         * A thread by its id, or a new chat with the users picked.
         */
        fun newInstance(threadId: String?, isGroup: Int?, users: List<ListUsers>? = null) = ChatMessagesFragment().apply {
            // is_group is 0 when not given, and users is left out when null, so viewModel.users
            // stays null for an existing thread.
            arguments = Bundle().apply {
                putString("thread_id", threadId)
                putInt("is_group", isGroup ?: 0)
                users?.let { putString("users", Gson().toJson(it)) }
            }
        }
    }
}
