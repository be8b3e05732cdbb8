/*
 * Shows a paged, searchable list of chats in a RecyclerView driven by ItemChatController, with
 * pages loaded through ChatListViewModel and redrawn from LiveData observers. The paging state
 * (index, search, isLoading, hasCompleted) lives in fields shared by the scroll listener, the
 * refresh and filter handlers and the observers. Refresh and filter both restart at page 0 with
 * the current search text. Each SUCCESS response replaces chatList, and updateChatList hands it to
 * the controller sorted newest-first, along with both flags. An adapter observer fades a
 * new-conversation indicator in or out when rows are inserted or moved above the first visible
 * one.
 */
package com.oa.v2.school.presentation.main.messages

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.widget.EditText
import android.widget.FrameLayout
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.github.florent37.kotlin.pleaseanimate.please
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.oa.v2.school.R
import com.oa.v2.school.common.displayPoint
import com.oa.v2.school.common.gone
import com.oa.v2.school.common.isVisible
import com.oa.v2.school.common.textChanges
import com.oa.v2.school.common.visible
import com.oa.v2.school.di.OAViewModelFactory
import com.oa.v2.school.domain.entity.ChatItem
import com.oa.v2.school.presentation.common.BaseFragment
import com.oa.v2.school.presentation.common.Response
import com.oa.v2.school.presentation.common.ResponseList
import com.oa.v2.school.presentation.common.ScreenKeys
import com.oa.v2.school.presentation.common.Status
import com.oa.v2.school.presentation.controller.ItemChatController
import com.oa.v2.school.presentation.main.MainActivity
import com.oa.v2.school.presentation.widget.BetterBounceInterpolator
import com.oa.v2.school.presentation.widget.CustomCabView
import com.oa.v2.school.presentation.widget.EndlessRecyclerViewScrollListener
import dagger.android.support.AndroidSupportInjection
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import kotlinx.android.synthetic.main.dialog_for_chat.view.*
import kotlinx.android.synthetic.main.fragment_chat_list.*
import javax.inject.Inject

/**
 * Receives row taps and settings taps from the controller, pull-to-refresh from the swipe layout,
 * and creation and finish events from the search bar.
 */
class ChatListFragment @Inject constructor() : BaseFragment(), ItemChatController.Callback,
    SwipeRefreshLayout.OnRefreshListener,
    CustomCabView.Callback {

    @Inject
    lateinit var viewModelFactory: OAViewModelFactory<ChatListViewModel>

    /**
     * Reassigned on every buildSheetDialog call, so it only ever refers to the most recently built
     * sheet.
     */
    private var bottomSheet: BottomSheetDialog? = null

    /**
     * Screen coordinates of the search menu icon, captured when it is tapped and passed to
     * CustomCabView.start as the bar's origin.
     */
    private var actionModeCx = 0
    private var actionModeCy = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        // Without this call the fragment's onCreateOptionsMenu and onOptionsItemSelected would not
        // be invoked.
        setHasOptionsMenu(true)
        super.onCreate(savedInstanceState)
    }

    override fun onAttach(context: Context) {
        // Injection runs before super.onAttach, so viewModelFactory is set before the lazy
        // viewModel is first read in onViewCreated.
        AndroidSupportInjection.inject(this)
        super.onAttach(context)
    }

    /**
     * Every resume jumps the list back to its first row; the view already exists here because
     * onResume runs after onViewCreated.
     */
    override fun onResume() {
        (rcv_chat_list.layoutManager as LinearLayoutManager).scrollToPositionWithOffset(0, 0)
        super.onResume()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // Clearing first drops items added by the activity or other fragments, so only the items
        // from menu_add remain.
        menu.clear()
        inflater.inflate(R.menu.menu_add, menu)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_chat_list, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Order matters: initViews sets the LinearLayoutManager that initListeners casts, and the
        // observers are bound before the first request so its response is not missed.
        initViews()
        initListeners()
        initBindings()
        updateChatList()

        // Requests page 0, because index starts at 0.
        viewModel.getChatList(index)
        viewModel.observeLiveChatList()
        viewModel.observeRemoveChatList()

        mainActivity?.getChatCount()
    }

    private fun initListeners() {
        // register
        controller.adapter.registerAdapterDataObserver(adapterObserver)

        // The listener only asks for the next page when the last page has not been reported and no
        // request is pending. For example, after pages 0 and 1 index is 1, so the next call
        // requests index 2 with the current search text.
        scrollListener = object : EndlessRecyclerViewScrollListener(rcv_chat_list.layoutManager as LinearLayoutManager, 10) {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                if (recyclerView.layoutManager is LinearLayoutManager) {
                    // Once the newest row is fully in view, the indicator has nothing left to
                    // point to.
                    if ((recyclerView.layoutManager as LinearLayoutManager).findFirstCompletelyVisibleItemPosition() == 0)
                        hideNewConvo()
                }
            }

            override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView) {
                if (!hasCompleted && !isLoading) {
                    // Incremented before the request, so index always names the page being asked
                    // for.
                    index += 1
                    viewModel.getChatList(index, search)
                }
            }
        }

        rcv_chat_list.setController(controller)
        srl_chat_list.setOnRefreshListener(this)
        scrollListener?.let {
            rcv_chat_list.addOnScrollListener(it)
        }

        view_new_conversation.setOnClickListener {
            hideNewConvo()
            (rcv_chat_list.layoutManager as LinearLayoutManager).scrollToPositionWithOffset(0, 0)
        }
    }

    private fun initViews() {
        // Registered under the same key that onDestroy later removes.
        mainActivity?.addFragRef("ChatListFragment", this)
        rcv_chat_list.layoutManager = LinearLayoutManager(activity)
        // Disables multi-touch splitting, so two rows cannot receive touches at the same time.
        rcv_chat_list.setMotionEventSplittingEnabled(false)
    }

    private fun initBindings() {
        viewModel.apply {
            // Every observer is bound to viewLifecycleOwner, so it detaches in onDestroyView
            // before the synthetic view references go stale.
            chatItemLiveData.observe(viewLifecycleOwner, chatListObserver)
            hasCompleted.observe(viewLifecycleOwner, hasCompletedObserver)
            // This observer ignores every value; it only keeps an observer attached for the view's
            // lifetime.
            deletedThreadItemLiveData.observe(viewLifecycleOwner, Observer { })
            isSeenSingleData().observe(viewLifecycleOwner, Observer { seen ->
                if (seen == true) {
                    mainActivity?.getChatCount()
                }
            })
        }
    }

    /**
     * Starts a new search from page 0, clearing hasCompleted so paging can continue for the new
     * result set; a blank filter also scrolls back to the top.
     */
    override fun onFilter(filter: String) {
        index = 0
        search = filter
        hasCompleted = false
        viewModel.getChatList(index, search)

        if (search.isBlank()) {
            rcv_chat_list.smoothScrollToPosition(0)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        when (item.itemId) {
            R.id.menu_add -> {
                // Opens the user picker, passing the screen width and 0 as the two extra
                // arguments.
                mainActivity?.navigator?.goTo(ScreenKeys.CHAT_USERS, activity!!.displayPoint().x, 0)
            }
            R.id.message_search -> {
                // Filled with the icon's x and y on screen; if the view is not found, both stay 0.
                val location = IntArray(2)
                mainActivity?.findViewById<View>(R.id.message_search)?.getLocationOnScreen(location)
                actionModeCx = location[0]
                actionModeCy = location[1]

                // The bar is placed in the frame_stub container, uses the mode_class_list layout
                // and reports back to this fragment through onCabCreated and onCabFinished.
                CustomCabView(mainActivity!!, mainActivity!!.findViewById<FrameLayout>(R.id.frame_stub).id)
                    .layout(R.layout.mode_class_list)
                    .start(this, actionModeCx, actionModeCy)
            }
        }

        // The super result is returned even for the handled items.
        return super.onOptionsItemSelected(item)
    }

    private fun buildSheetDialog(chatItem: ChatItem) {
        bottomSheet = BottomSheetDialog(context!!)
        val view = layoutInflater.inflate(R.layout.dialog_for_chat, null)
        bottomSheet!!.setContentView(view)
        val deleteChat = view.ll_chat_delete
        val leaveChat = view.ll_leave_chat

        // A group has is_group equal to 1. Only groups offer leave, and delete is shown only when
        // the user id and type match creds. For one-to-one chats the delete row keeps its
        // visibility from the layout.
        if (chatItem.details?.is_group == 1) {
            leaveChat.visible()

            // For example, user_id 12 and user_type 2 give "12-2".
            val chatUser = "${chatItem.details?.user_id}-${chatItem.details?.user_type}"

            // only the chat's own user may delete it
            if (viewModel.creds == chatUser) {
                deleteChat.visible()
            } else {
                deleteChat.gone()
            }
        } else {
            leaveChat.gone()
        }

        // Delete and leave both dismiss the sheet, then ask for confirmation; the only difference
        // is the delete flag passed to deleteChat.
        deleteChat.setOnClickListener {
            bottomSheet?.dismiss()
            activity?.let {
                AlertDialog.Builder(it)
                    .setTitle("Delete Chat")
                    .setMessage("Are you sure to delete this chat?")
                    .setPositiveButton("Yes") { _, _ ->
                        viewModel.deleteChat(chatItem, delete = true)
                    }
                    .setNegativeButton("Cancel") { dialog, _ ->
                        dialog.dismiss()
                    }
                    .create()
                    .show()
            }
        }

        leaveChat.setOnClickListener {
            bottomSheet?.dismiss()
            activity?.let {
                AlertDialog.Builder(it)
                    .setTitle("Leave Chat")
                    .setMessage("Are you sure to leave this chat?")
                    .setPositiveButton("Yes") { _, _ ->
                        viewModel.deleteChat(chatItem, delete = false)
                    }
                    .setNegativeButton("Cancel") { dialog, _ ->
                        dialog.dismiss()
                    }
                    .create()
                    .show()
            }
        }

        bottomSheet?.show()
    }

    override fun onCabCreated(cab: CustomCabView): Boolean {

        mainActivity?.customCabView = cab
        cab.view?.findViewById<EditText>(R.id.edt_search_class)?.requestFocus()
        // Typing only updates the search field and sends no request. The subscription is held in
        // disposable until onCabFinished clears it.
        cab.view?.findViewById<EditText>(R.id.edt_search_class)?.textChanges(Consumer {
            search = it.toString()
        }, disposable)
        mainActivity?.navigator?.showKeyboard()
        return true

    }

    override fun onCabFinished(cab: CustomCabView): Boolean {
        // Closing the search bar drops its field's subscription, clears the filter and reloads from
        // the first page.
        disposable.clear()
        search = ""
        onRefresh()
        return true
    }

    /**
     * callbacks for controller
     */

    override fun onView(chatitem: ChatItem) {
        // The view model is told about the opened chat before navigating with its id, name and
        // group flag.
        viewModel.onView(chatitem)
        mainActivity?.navigator?.goTo(ScreenKeys.CHAT_MESSAGES, chatitem.id, chatitem.details?.name, chatitem.details?.is_group)
    }

    override fun onPopSetting(chatitem: ChatItem) = buildSheetDialog(chatitem)

    /**
     * Show the new conversation indicator
     */
    private fun showNewConvo() {
        // The row is made visible when the 165 ms fade-in starts, so the alpha change can be seen.
        view?.findViewById<View>(com.oa.v2.wccqc.R.id.view_new_conversation)?.let { newConvo ->
            please(165L, BetterBounceInterpolator(1)) {
                animate(newConvo) toBe {
                    alpha(1f)
                }
            }.withStartAction {
                newConvo.visible()
            }.start()
        }
    }

    /**
     * Hide the new conversation indicator
     */
    private fun hideNewConvo() {
        view?.findViewById<View>(com.oa.v2.wccqc.R.id.view_new_conversation)?.let { newConvo ->
            val anim = please(165L, AccelerateInterpolator()) {
                animate(newConvo) toBe {
                    alpha(0f)
                }
            }
            // A row that is already hidden gets alpha 0 applied through now() instead of a visible
            // fade.
            if (newConvo.isVisible()) {
                anim.start()
            } else {
                anim.now()
            }
        }
    }

    /**
     * Destroy
     */
    override fun onDestroy() {
        super.onDestroy()

        mainActivity?.removeFragRef("ChatListFragment")
    }

    override fun onDestroyView() {

        // If the search bar is still showing, both bar objects are finished, their references on
        // the activity are cleared and the keyboard is hidden, so none of them outlives this view.
        if (mainActivity?.customCabView != null && mainActivity?.customCabView?.isShowing == true) {
            mainActivity?.customCab?.finish()
            mainActivity?.customCabView?.finish()
            mainActivity?.customCab = null
            mainActivity?.customCabView = null
            mainActivity?.navigator?.hideKeyboard()
        }

        // unregister
        controller.adapter.unregisterAdapterDataObserver(adapterObserver)

        super.onDestroyView()
    }

    override fun onRefresh() {

        // Clears the listener's own paging state so that scrolling can trigger loads again from
        // the start.
        scrollListener?.resetState()
        hasCompleted = false
        isLoading = false
        index = 0

        viewModel.getChatList(index, search)
        mainActivity?.getChatCount()
    }

    /**
     * Data
     */

    internal val viewModel: ChatListViewModel by lazy {
        // The view model is scoped to this fragment and built by the injected factory.
        ViewModelProviders.of(this, viewModelFactory).get(ChatListViewModel::class.java)
    }

    companion object {
        fun newInstance() = ChatListFragment()
    }

    private val disposable = CompositeDisposable()
    /**
     * Created on first use, which needs mainActivity to be non-null at that moment.
     */
    private val controller by lazy { ItemChatController(mainActivity!!, this) }
    private var scrollListener: EndlessRecyclerViewScrollListener? = null
    private var index = 0
    private var isLoading = false
    private var hasCompleted = false
    private var search: kotlin.String = ""
    private var firstReload = true
    private var chatList: ArrayList<ChatItem> = arrayListOf()
    private var adapterObserver = AdapterObserver()

    /**
     * Keeps the list at the top on new items and shows the new conversation
     * indicator when items arrive above the first visible one.
     */
    inner class AdapterObserver : RecyclerView.AdapterDataObserver() {
        // Example: with lmPos 0, an insert at 0 scrolls to the top and hides the indicator. With
        // lmPos 5, an insert at 2 shows it. lmPos -1 (no fully visible row) always hides it.
        override fun onItemRangeInserted(positionStart: kotlin.Int, itemCount: kotlin.Int) {
            val lmPos = (rcv_chat_list.layoutManager as LinearLayoutManager).findFirstCompletelyVisibleItemPosition()
            if (positionStart == lmPos) {
                (rcv_chat_list.layoutManager as LinearLayoutManager).scrollToPositionWithOffset(0, 0)
            }
            if (positionStart != lmPos && positionStart <= lmPos && lmPos != -1)
                showNewConvo()
            else
                hideNewConvo()
        }

        override fun onItemRangeMoved(fromPosition: kotlin.Int, toPosition: kotlin.Int, itemCount: kotlin.Int) {
            // Uses the first partly visible row, unlike the insert case. With lmPos 4, a move to 0
            // shows the indicator, while a move to 4 scrolls to the top and hides it.
            val lmPos = (rcv_chat_list.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()
            if (lmPos == toPosition) {
                (rcv_chat_list.layoutManager as LinearLayoutManager).scrollToPositionWithOffset(0, 0)
            }
            if (toPosition <= lmPos && lmPos != toPosition)
                showNewConvo()
            else
                hideNewConvo()
        }
    }

    private val chatListObserver = Observer<ResponseList<ChatItem>> { responseList ->
        when (responseList?.status) {
            Status.SUCCESS -> {
                if (index == 0) {
                    firstReload = false
                }

                isLoading = false
                responseList.data?.let {
                    // The list is replaced rather than appended to, so each response must carry
                    // every item to be shown. Each entry is rebuilt through the ChatItem
                    // constructor.
                    chatList.clear()
                    chatList = ArrayList(it.size)
                    it.forEach { chatItem ->
                        chatList.add(ChatItem(chatItem))
                    }
                    updateChatList()
                }
            }
            Status.LOADING -> {
                // Redraws so the controller receives isLoading set to true; any status other than
                // SUCCESS or LOADING leaves the flags unchanged.
                isLoading = true
                updateChatList()
            }
            else -> {}
        }
    }

    private val hasCompletedObserver = Observer<Response<Boolean>> { responseList ->
        when (responseList?.status) {
            Status.SUCCESS -> {
                // A null payload is treated as more pages remaining.
                hasCompleted = responseList.data ?: false
                updateChatList()
            }
            else -> {}
        }
    }

    private fun updateChatList() {
        // The spinner stops on every redraw, including the LOADING one.
        srl_chat_list.isRefreshing = false
        // Sorted descending by updated_at. Items with null details or a null updated_at compare as
        // smallest, so they end up last.
        controller.setData(chatList.sortedByDescending { it.details?.updated_at }, hasCompleted, isLoading)
    }

}
