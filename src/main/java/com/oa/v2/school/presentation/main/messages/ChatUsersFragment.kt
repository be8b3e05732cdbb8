/*
 * Lets the user pick one or more users from a paged, searchable list and start a chat with them.
 * Loading always goes through load, which records the page, sets isLoading and asks
 * ChatUsersViewModel. Each users list clears isLoading and redraws, and an empty page sets
 * hasCompleted so the scroll listener stops asking. Picks live only in this fragment, in an
 * ordered set toggled by onPick; Chat sends them to startChat, and the thread id that comes back
 * decides whether an existing thread or a new chat opens.
 */
package com.oa.v2.school.presentation.main.messages

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.core.widget.doAfterTextChanged
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.oa.v2.school.R
import com.oa.v2.school.di.OAViewModelFactory
import com.oa.v2.school.domain.entity.ListUsers
import com.oa.v2.school.presentation.common.BaseFragment
import com.oa.v2.school.presentation.common.ScreenKeys
import com.oa.v2.school.presentation.controller.ItemChatUserController
import com.oa.v2.school.presentation.widget.EndlessRecyclerViewScrollListener
import dagger.android.support.AndroidSupportInjection
import kotlinx.android.synthetic.main.fragment_chat_users.*
import javax.inject.Inject

/**
 * New chat (CHAT_USERS): the users to pick, page by page and searchable; Chat opens the thread the
 * user already has with those picked, or a new chat with them.
 */
class ChatUsersFragment : BaseFragment(), ItemChatUserController.Callback {

    @Inject
    lateinit var viewModelFactory: OAViewModelFactory<ChatUsersViewModel>

    internal val viewModel: ChatUsersViewModel by lazy { ViewModelProviders.of(this, viewModelFactory).get(ChatUsersViewModel::class.java) }
    /**
     * Created with the fragment; its Callback is this fragment's onPick.
     */
    private val controller = ItemChatUserController(this)
    private var users = listOf<ListUsers>()
    /**
     * A linked set keeps the order of picking, which the joined names follow.
     */
    private val picked = linkedSetOf<ListUsers>()
    private var page = 1
    private var isLoading = false
    private var hasCompleted = false
    /**
     * The search in effect; each later page reuses it.
     */
    private var search = ""

    override fun onAttach(context: Context) {
        AndroidSupportInjection.inject(this)
        super.onAttach(context)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflater.inflate(R.layout.fragment_chat_users, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val layoutManager = LinearLayoutManager(activity)
        rcv_chat_users.layoutManager = layoutManager
        rcv_chat_users.setController(controller)
        val scrollListener = object : EndlessRecyclerViewScrollListener(layoutManager, 5) {
            override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView) {
                // The listener's own page count is ignored; the fragment's page is the one
                // advanced.
                if (!hasCompleted && !isLoading) load(this@ChatUsersFragment.page + 1)
            }
        }
        rcv_chat_users.addOnScrollListener(scrollListener)

        viewModel.usersLiveData.observe(viewLifecycleOwner, Observer {
            isLoading = false
            users = it.data.orEmpty()
            render()
        })
        // Only stops paging once a page is empty; nothing is redrawn, since the users have not
        // changed.
        viewModel.hasCompleted.observe(viewLifecycleOwner, Observer { hasCompleted = it.data ?: false })
        // The picks are read before this screen is left.
        viewModel.threadLiveData.observe(viewLifecycleOwner, Observer { response ->
            val chosen = picked.toList()
            mainActivity?.navigator?.apply {
                back()
                // The group flag is 1 with more than one user, and the users go along only when no
                // thread exists; picking A and B with no thread gives a new group chat with names
                // "A, B" and both users.
                goTo(ScreenKeys.CHAT_MESSAGES, response.data, chosen.joinToString { it.name.orEmpty() }, if (chosen.size > 1) 1 else 0,
                        chosen.takeIf { response.data == null })
            }
        })
        viewModel.errorLiveData.observe(viewLifecycleOwner, Observer { Toast.makeText(activity, it, Toast.LENGTH_SHORT).show() })

        edt_chat_users_search.doAfterTextChanged {
            // Each change of text resets the listener and starts again at page 1, with no delay
            // between keystrokes.
            search = it.toString()
            scrollListener.resetState()
            load(1)
        }
        // onPick keeps the button enabled only while at least one user is picked.
        btn_chat_users_start.setOnClickListener { viewModel.startChat(picked.toList()) }
        load(1)
    }

    private fun load(page: Int) {
        this.page = page
        isLoading = true
        render()
        viewModel.getUsers(page, search)
    }

    /**
     * picked is copied, so the controller holds a set that later toggles do not change.
     */
    private fun render() = controller.setData(users, picked.toSet(), isLoading)

    override fun onPick(user: ListUsers) {
        // Toggles by ListUsers equality: a user already picked is removed, otherwise added.
        if (!picked.remove(user)) picked.add(user)
        btn_chat_users_start.isEnabled = picked.isNotEmpty()
        render()
    }
}
