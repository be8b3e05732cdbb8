/*
 * Shows a scrollable feed of posts in one of three modes: the news feed, a class feed or an event
 * feed, chosen by the "type" argument that Builder writes. Data flows from FeedViewModel LiveData
 * into observers that merge each page into feedItemList, and updateFeed hands a sorted copy to
 * ItemFeedController to render. Paging runs through an endless scroll listener that asks for items
 * older than the smallest loaded id, with clearTempList and lastMinId holding it to one request
 * per page, and pull-to-refresh resets that state. Row actions arrive through
 * ItemFeedController.Callback and either change items in place or navigate through the main
 * activity's navigator. Class feeds also keep a pending-post list whose size becomes a badge on
 * the menu bell icon.
 */
package com.oa.v2.school.presentation.main.feed

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.drawable.LayerDrawable
import android.os.Bundle
import android.os.Parcelable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.widget.CompoundButton
import android.widget.ProgressBar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.github.florent37.kotlin.pleaseanimate.please
import com.github.zawadz88.materialpopupmenu.popupMenu
import com.oa.v2.school.R
import com.oa.v2.school.common.askDialog
import com.oa.v2.school.common.coords
import com.oa.v2.school.common.displayPoint
import com.oa.v2.school.common.getTotalFileSize
import com.oa.v2.school.common.gone
import com.oa.v2.school.common.isVisible
import com.oa.v2.school.common.log
import com.oa.v2.school.common.setBadgeCount
import com.oa.v2.school.common.visible
import com.oa.v2.school.di.OAViewModelFactory
import com.oa.v2.school.domain.entity.CalendarItem
import com.oa.v2.school.domain.entity.ClassItem
import com.oa.v2.school.domain.entity.FeedItem
import com.oa.v2.school.domain.entity.Poll
import com.oa.v2.school.presentation.common.BaseFragment
import com.oa.v2.school.presentation.common.Response
import com.oa.v2.school.presentation.common.ResponseList
import com.oa.v2.school.presentation.common.ScreenKeys
import com.oa.v2.school.presentation.common.Status
import com.oa.v2.school.presentation.controller.ItemFeedController
import com.oa.v2.school.presentation.main.MainNavigator
import com.oa.v2.school.presentation.main.MainViewModel
import com.oa.v2.school.presentation.widget.BetterBounceInterpolator
import com.oa.v2.school.presentation.widget.EndlessRecyclerViewScrollListener
import com.tbruyelle.rxpermissions2.RxPermissions
import dagger.android.support.AndroidSupportInjection
import javax.inject.Inject
import kotlinx.android.synthetic.main.fragment_feed.*
import kotlinx.android.synthetic.main.fragment_feed.view.*
import org.apache.commons.io.FilenameUtils
import org.jetbrains.anko.support.v4.toast

class FeedFragment @Inject constructor() : BaseFragment(),
    ItemFeedController.Callback,
    SwipeRefreshLayout.OnRefreshListener,
    MainNavigator.OnBack {

    /**
     * Scoped to this fragment, so each feed instance gets its own FeedViewModel.
     */
    private val viewModel: FeedViewModel by lazy {
        ViewModelProviders.of(this, viewModelFactory)[FeedViewModel::class.java]
    }
    /**
     * Scoped to the host activity and shared with other screens. It carries tab reselection and
     * the request to open pending posts.
     */
    private val mainViewModel: MainViewModel by lazy {
        ViewModelProviders.of(mainActivity!!, viewModelFactory)[MainViewModel::class.java] }


    /**
     * Request codes that onActivityResult matches to tell document picks from photo picks.
     */
    private val REQUEST_FILE = 111
    private val REQUEST_PHOTO = 222
    private val controller:  ItemFeedController by lazy {
        ItemFeedController(mainActivity!!, this)
    }
    /**
     * Built in initListeners, and reset on refresh and whenever a load-more is refused.
     */
    private var scrollListener: EndlessRecyclerViewScrollListener? = null
    private val adapterObserver = AdapterObserver()
    private var isLiking = false
    /**
     * Smallest id already requested as a page cursor, so the same older page is not asked for
     * twice. It is cleared on refresh.
     */
    private var lastMinId: Long? = null
    /**
     * Backing list of loaded posts. It lives in the fragment rather than the view, so it survives
     * view recreation and lets onViewCreated skip the first load when it is already filled.
     */
    private var feedItemList = ArrayList<FeedItem>()
    private var pendingFeedItemList = ArrayList<FeedItem>()
    private var selectedFileList = ArrayList<String>()
    /**
     * True once a page came back with fewer than 10 items or the view model reported completion.
     * It is passed to the controller with each render.
     */
    private var hasCompleted = false
    /**
     * Acts as a gate for paging: it is set true after a non-empty page arrives and set false when
     * the next successful response is handled. onLoadMore only requests a page while it is true.
     */
    internal var clearTempList = false
    /**
     * Item that files from onActivityResult are submitted against. It is set in onSubmitFile.
     */
    private var submitFeedItem: FeedItem? = null
    /**
     * Item last chosen for editing or submission. The post-details and valid-date observers read
     * it when they navigate.
     */
    private var feeditem: FeedItem? = null
    /**
     * Throws if the fragment was created without arguments, so it must be built through Builder.
     */
    private val type: Int by lazy { arguments!!.getInt("type") }
    private val classItem: ClassItem? by lazy {
        when{
            type == CLASSFEED -> arguments!!.getParcelable<ClassItem>("param")
            else -> null
        }
    }

    /**
     * Cached posts handed in by the caller, read only for the news feed.
     */
    private val tempFeedItem: ArrayList<FeedItem>? by lazy {
        when{
           type == NEWSFEED -> arguments!!.getParcelableArrayList<FeedItem>("tempFeedItem")
           else -> null
        }
    }

    private val notifID: Long by lazy { arguments!!.getLong("notifID")}

    /**
     * Resolves to the class item's id for class feeds, else the id of a CalendarItem passed as
     * "param", else 0. Example: a news feed built with no param gets 0.
     */
    private val id: Long by lazy { classItem?.id ?: (arguments!!.getParcelable<Parcelable>("param") as? CalendarItem)?.id ?: 0L }
    private var bellIcon: LayerDrawable? = null
    @Inject
    lateinit var rxPermissions: RxPermissions
    @Inject
    lateinit var viewModelFactory: OAViewModelFactory<FeedViewModel>
    override fun onAttach(context: Context) {
        // Dagger injection happens before super.onAttach, so rxPermissions and viewModelFactory
        // are set before any lifecycle code reads them.
        AndroidSupportInjection.inject(this)
        super.onAttach(context)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Without this call the fragment's onCreateOptionsMenu would not be invoked.
        setHasOptionsMenu(true)
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_feed, container, false)
        // A missing "paddingBottom" key reads as 0, so the padding is only non-zero when Builder
        // set it.
        if (arguments != null) view.setPadding(0, 0, 0, arguments!!.getInt("paddingBottom"))
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViews()
        initListeners()
        initBindings()

        // The first load runs only when no posts are held, so a view recreated from the back stack
        // keeps its list instead of refetching.
        if (feedItemList.isEmpty())
            when (type) {
                NEWSFEED -> {
                    view.findViewById<ProgressBar>(R.id.pb_feed).visible()
                    // Precondition: a NEWSFEED fragment must be built with a non-null tempFeedItem
                    // list, or this throws.
                    feedItemList = tempFeedItem!!
                    // The controller receives a sorted copy, so the cached posts stay on screen
                    // even though the backing list is emptied next for the refresh.
                    updateFeed(isLoading = false)
                    feedItemList.clear()
                    onRefresh()
                }

                // Class and event feeds start with a size-1 request rather than a full refresh.
                CLASSFEED -> viewModel.getFeedItem(classItem = classItem, size = 1)
                EVENTFEED -> viewModel.getFeedItem(eventId = id, size = 1)
            }

        when(type) {
            NEWSFEED -> viewModel.observeFeedItem()
            CLASSFEED -> {
                // Pending posts are fetched only when none are held; otherwise the badge is
                // redrawn from the list already loaded.
                if (pendingFeedItemList.isEmpty()) viewModel.getPendingFeedItem(id)
                else updatePendingNotif(pendingFeedItemList.size)
                viewModel.observeFeedItem(classItem = classItem)
            }
            
            EVENTFEED -> viewModel.observeFeedItem(eventId = id)
        }

    }

    private fun initViews() {
        // The reference is registered under a fixed key and removed again in onDestroy.
        if (type == CLASSFEED) (mainActivity?.addFragRef("ClassFeedFragment", this))

        rcv_home_feed.layoutManager = LinearLayoutManager(activity)
        // Turns off touch splitting, so a multi-touch gesture is not dispatched to two rows at
        // once.
        rcv_home_feed.setMotionEventSplittingEnabled(false)

        hideNewPost()
    }

    private fun initListeners() {
        // The observer is unregistered in onDestroyView, since it reads views that go away with
        // the view.
        controller.adapter.registerAdapterDataObserver(adapterObserver)
        srl_feed.setOnRefreshListener(this)
        rcv_home_feed.layoutManager.let { layoutManager ->
            scrollListener = object : EndlessRecyclerViewScrollListener((layoutManager as LinearLayoutManager), 10) {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                    if (recyclerView.layoutManager is LinearLayoutManager) {
                        val lm = recyclerView.layoutManager as LinearLayoutManager
                        // Reaching the very top hides the "new post" banner, since the user can
                        // now see the newest items.
                        if (lm.findFirstCompletelyVisibleItemPosition() == 0) hideNewPost()
                    }
                }

                override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView) {
                    // While a page is still outstanding, clearTempList is false. The listener is
                    // then reset, so the same scroll position can trigger the request again later.
                    if (clearTempList) {
                        // Adds the loading row before the duplicate check, so it shows even when
                        // the request is skipped.
                        updateFeed(isLoading = true)
                        // The cursor is the smallest loaded id, and null ids count as 0. Example:
                        // with ids 50 down to 41 loaded, the request is for items before 41.
                        val id = feedItemList.minByOrNull { it.id ?: 0L }?.id ?: 0L;
                        // Example: if 41 was already requested and no older items arrived, the
                        // minimum is still 41, so nothing is sent.
                        if (lastMinId != null && id == lastMinId) return
                        when(type){
                            NEWSFEED -> viewModel.getFeedItem(id)
                            CLASSFEED -> viewModel.getFeedItem(id, classItem = classItem)
                            EVENTFEED -> viewModel.getFeedItem(id, eventId = this@FeedFragment.id)
                        }
                        lastMinId = id;
                    } else scrollListener?.resetState()
                }
            }
        }
        // The event feed gets no scroll listener, so it never loads further pages by scrolling.
        if (type == NEWSFEED || type == CLASSFEED) scrollListener?.let {
            rcv_home_feed.addOnScrollListener(it)
        }

        view_new_post.setOnClickListener {
            hideNewPost()
            // Scroll to the top after hiding the view.
            (rcv_home_feed.layoutManager as LinearLayoutManager).scrollToPositionWithOffset(0, 0)
        }
    }

    private fun initBindings() {
        viewModel.postDetailsLiveData.observe(this, postDetailsObserver)

        viewModel.hasCompleted.observe(this, hasCompletedObserver)

        viewModel.feedItemLiveData.observe(this, listObserver)

        viewModel.pendingFeedItemLiveData.observe(this, pendingListObserver)

        viewModel.progressLiveData.observe(this, progressObserver)

        viewModel.hasValidDate.observe(this, hasValidDateObserver)

        // Mirrors the view model's in-flight like state so onLike can ignore taps while a like
        // request runs.
        viewModel.isLikingLiveData.observe(this, Observer {
            isLiking = it ?: false
        })

        viewModel.errorLiveData.observe(this, Observer {
            it?.let { message -> toast(message) }
        })

        // Clears any earlier submission flag when the bindings are set up for a new view.
        viewModel.hasSubmitted.value = false

        mainViewModel.reselectedIndexLiveData.observe(this, Observer {
            if (it != null) {
                when (it) {
                    // Reselecting the tab at index 0 scrolls this feed back to the top.
                    0 -> rcv_home_feed.smoothScrollToPosition(0)
                }
            }
        })

        rcv_home_feed.setController(controller)

        mainViewModel.isPendingLiveData.observe(this, Observer{
            // A null value would throw here. After navigating, the flag is set back to false so
            // the same value does not open the pending screen again.
            if (it!!){
                viewModel.progressLiveData.value = null
                mainActivity?.navigator?.goTo(
                    ScreenKeys.PENDING_FEED,
                    activity!!.displayPoint().x, 0, 1, id, pendingFeedItemList, classItem)
                mainViewModel.isPendingLiveData.value = false
            }
        })
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // Clears items left by earlier inflation before adding this mode's menu.
        menu.clear()
        if(type == CLASSFEED) {
            inflater.inflate(
                R.menu.menu_class_feed,
                menu
            )
            // Post and pending items are shown only when the view model grants access for this
            // class.
            menu.findItem(R.id.menu_feed_post)?.isVisible = viewModel.hasAccessPostingClassFeed(classItem)
            menu.findItem(R.id.menu_pending_post)?.isVisible = viewModel.hasAccessPendingPost(classItem)
            // The bell icon is kept so updatePendingNotif can draw the pending count on it. It
            // stays null when the icon is not a LayerDrawable.
            bellIcon = menu.findItem(R.id.menu_pending_post)?.icon as? LayerDrawable

        } else if (type == NEWSFEED && viewModel.hasAccessPostingNewsFeed()) {
            inflater.inflate(
                R.menu.menu_feed_fragment,
                menu
            )
        }else {
            "No menu.".log()
        }
    }

    override fun performBack() {
        mainActivity?.navigator?.redirectOnFeed()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_feed_post -> {
                mainActivity?.navigator?.goTo(
                    ScreenKeys.FEED_POST,
                    activity!!.displayPoint().x, 0,
                    type,
                    id.let { if (it == 0L) null else it }
                )
            }

            R.id.menu_pending_post -> {
                mainActivity?.navigator?.goTo(
                    ScreenKeys.PENDING_FEED,
                    activity!!.displayPoint().x, 0, 1, id, pendingFeedItemList, classItem)
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Cancelled picks are ignored. Only RESULT_OK with a known request code reaches
        // submitFile.
        if(resultCode == Activity.RESULT_OK){
            if (requestCode == REQUEST_FILE){
                val selectedFiles = data?.getStringArrayListExtra("SELECTED_DOCS")
                selectedFiles?.let {
                    // Submits only when the total size of the picked files is under 50 × 1,024,000
                    // = 51,200,000 bytes. A null total counts as 0.
                    if ((it.getTotalFileSize() ?: 0L) < (50 * 1024000)){
                        selectedFileList.clear()
                        it.forEach { selected -> selectedFileList.add(selected) }
                        // The list is cleared and refilled before submitting, so only the latest
                        // pick is sent for submitFeedItem.
                        viewModel.submitFile(submitFeedItem, classItem?.id, selectedFileList, "")
                    }else toast("Cannot attach a file size exceeding 50MB.")
                }
            }else if (requestCode == REQUEST_PHOTO){
                val selectedPhotos = data?.getStringArrayListExtra("SELECTED_PHOTOS")
                selectedPhotos?.let {
                    var hasGif = false;
                    var gifCount = 0
                    // Counts the picked files whose extension is "gif", in any letter case.
                    it.forEach { photos -> if (FilenameUtils.getExtension(photos).equals("gif", true))
                        hasGif = true.apply { gifCount++ } }
                    // A single GIF rejects the whole batch. Example: three photos with one GIF
                    // show "1 files are not yet supported." and nothing is submitted.
                    if (hasGif) {toast("$gifCount files are not yet supported.");  return }
                    if ((it.getTotalFileSize() ?: 0L) < (50 * 1024000)){
                        selectedFileList.clear()
                        it.forEach { selected -> selectedFileList.add(selected) }
                        viewModel.submitFile(submitFeedItem, classItem?.id, selectedFileList, "")
                    }else toast("Cannot attach a file size exceeding 50MB.")
                }
            }
        }
    }

    override fun onDestroyView() {
        // Paired with the registration in initListeners. The observer touches rcv_home_feed, which
        // does not outlive the view.
        controller.adapter.unregisterAdapterDataObserver(adapterObserver)
        super.onDestroyView()
    }

    override fun onDestroy() {
        if (type == CLASSFEED) mainActivity?.removeFragRef("ClassFeedFragment")
        super.onDestroy()
    }

    // ItemFeedController.Callback
    override fun onPreview(feedItem: FeedItem, logType: Int) {
        when (type) {
            // The log type is sent as a string. Class feeds also pass the class id, and event
            // feeds send nothing.
            NEWSFEED -> viewModel.previewAttachment("home", feedItem.id, logType.toString())
            CLASSFEED -> viewModel.previewAttachment("classfeed", feedItem.id, logType.toString(), classItem?.id)
            EVENTFEED -> { }
        }
    }

    override fun onPreviewSubmittedFile(feedItem: FeedItem) {
        if (type == CLASSFEED) {
            mainActivity?.
                navigator?.goTo(ScreenKeys.SUBMITTED_FILE, view?.coords()?.x ?: 0, view?.coords()?.y ?: 0, feedItem.id, classItem?.id)
        }
    }

    override fun onLike(feedItem: FeedItem) {
        // Taps are ignored while a like request is in flight. The item is changed in place first,
        // and the request is sent after.
        if (!isLiking) {
            // Only the string "0" counts as not liked. Any other value is treated as liked and
            // gets toggled to "0". A null like count stays null.
            if (feedItem.isLiked == "0") {
                feedItem.isLiked = "1"
                feedItem.likes = feedItem.likes?.plus(1)
                updateFeed(isLoading = false)
            } else {
                feedItem.isLiked = "0"
                feedItem.likes = feedItem.likes?.minus(1)
                updateFeed(isLoading = false)
            }

            when (type) {
                NEWSFEED -> viewModel.likeFeedItem(feedItem)
                CLASSFEED -> viewModel.likeFeedItem(feedItem, classId = id)
                EVENTFEED -> viewModel.likeFeedItem(feedItem, eventId = id)
            }
        }
    }

    override fun onComment(feedItem: FeedItem) {
        when(type){
            // Throws when the item has no id.
            NEWSFEED -> mainActivity?.navigator?.goTo(ScreenKeys.FEED_COMMENT, NEWSFEED, feedItem.id!!)

            CLASSFEED ->mainActivity?.navigator?.goTo(ScreenKeys.FEED_COMMENT, CLASSFEED, feedItem.id!!, classItem)

            EVENTFEED -> mainActivity?.navigator?.goTo(ScreenKeys.FEED_COMMENT, EVENTFEED, feedItem.id!!, classItem)
        }

    }

    override fun onCounterView(feedItem: FeedItem, header: String, logType: Int) {
        when(type) {
            NEWSFEED -> mainActivity?.navigator?.goTo(ScreenKeys.COUNTER_VIEW, NEWSFEED, feedItem.id!!, header, logType, 0L)
            CLASSFEED -> mainActivity?.navigator?.goTo(ScreenKeys.COUNTER_VIEW, CLASSFEED, feedItem.id!!, header, logType, classItem?.id)
            EVENTFEED -> { }
        }

    }

    override fun onMore(feedItem: FeedItem, view: View) {
        val popup = popupMenu {
            section {
                item {
                    label = "Edit"
                    callback = {
                        feeditem = feedItem
                        viewModel.getPostDetails(feedItem, classItem)
                    }
                }
                // The pin entry appears only for pinnable items, and its label follows the current
                // pinned flag.
                if (feedItem.pinnable) item {
                    label = if (feedItem.pinned == 1) "Unpin" else "Pin"
                    callback = { viewModel.pinPost(feedItem, classItem?.id) }
                }
            }
        }
        popup.show(context!!, view)
    }

    override fun onVote(feedItem: FeedItem, poll: Poll, compoundButton: CompoundButton) {
        askDialog(this, "Are you sure of this choice?", " Poll", "Yes", "No") {
            when (type) {
                NEWSFEED -> viewModel.addVote(feedItem, poll, vote = NEWSFEED)
                CLASSFEED -> viewModel.addVote(feedItem, poll, classId = id, vote = CLASSFEED)
                EVENTFEED -> viewModel.addVote(feedItem, poll, eventId = id, vote = EVENTFEED)
            }
        }.setOnDismissListener{
            // Whatever is chosen, the button's checked state is flipped back after the dialog
            // closes. It is posted so it runs after the current event.
            compoundButton.apply { post { isChecked = !isChecked } }
        }
    }

    override fun onSubmitFile(feedItem: FeedItem, view: View) {
        // The result arrives in hasValidDateObserver, which navigates using the feeditem stored
        // here.
        viewModel.checkTime(classItem?.id, "classfeed", feedItem)
        feeditem = feedItem
        submitFeedItem = feedItem
    }

    /**
     * Reacts to rows added at the top of the adapter, meaning posts newer than those on screen.
     */
    inner class AdapterObserver : RecyclerView.AdapterDataObserver() {
        override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
            val layoutManager = rcv_home_feed.layoutManager as LinearLayoutManager
            val firstCompletelyVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition()
            if (positionStart == 0) {
                // Skips the case where the insert is the whole adapter, such as the first fill.
                // Example: 2 rows inserted at 0 into 12 total passes, since 2 < 12.
                if (itemCount < controller.adapter.itemCount) {
                    // Jumps to the top when the newest loaded post is editable or the user is
                    // already at the top. Otherwise the "new post" banner appears.
                    if (feedItemList.maxByOrNull { it.id ?: 0L }?.editable == true || firstCompletelyVisibleItemPosition == positionStart) {
                        // Scroll to the top.
                        (rcv_home_feed.layoutManager as LinearLayoutManager).scrollToPositionWithOffset(0, 0)
                        hideNewPost()
                    } else {
                        showNewPost()
                    }
                }
            }
        }
    }

    private val listObserver: Observer<ResponseList<FeedItem>> =
        object : Observer<ResponseList<FeedItem>> {
            override fun onChanged(t: ResponseList<FeedItem>) {
                when(t?.status){
                    Status.SUCCESS -> {
                        t?.data?.let{
                            when {
                                // A success ends the outstanding page: the gate is closed and the
                                // loading row is shown while the result is merged.
                                clearTempList -> {
                                    clearTempList = false
                                    updateFeed(isLoading = true)
                                }
                            }
                            when{
                                it.isEmpty() -> {
                                    requireView().pb_feed.gone()
                                    updateFeed(isLoading = false)
                                }

                                !it.isEmpty() -> {
                                    it.forEach { item ->
                                        if (feedItemList.contains(item)) feedItemList[feedItemList.indexOf(item)] = FeedItem(item)
                                        else feedItemList.add(FeedItem(item))
                                    }
                                    // A page shorter than 10 items is taken as the end of the
                                    // feed.
                                    if (it.size < 10) hasCompleted = true
                                    // Reopens the gate so the next scroll to the end may request
                                    // another page. It stays closed after an empty page.
                                    clearTempList = true
                                    requireView().pb_feed.gone()
                                    updateFeed(isLoading = false)
                                }
                            }
                        }
                    }

                    else -> { }
                }

                // Runs for every emission, whatever its status, so the refresh spinner always
                // stops.
                view?.findViewById<SwipeRefreshLayout>(R.id.srl_feed)?.isRefreshing = false
            }

        }

    private val hasCompletedObserver = Observer<Response<Boolean>> {
            response-> when(response?.status){
                Status.DEFAULT, Status.SUCCESS -> response?.data?.let { hasCompleted = it }
                else -> { }
            }
    }

    private val pendingListObserver = Observer<ResponseList<FeedItem>> {
        response -> when(response?.status){
            Status.DEFAULT, Status.SUCCESS -> response?.data?.let {
                pendingFeedItemList.clear()
                // A new list is created here, so screens already given the old list keep their own
                // copy.
                pendingFeedItemList = ArrayList(it.size)
                it.forEach { feed -> pendingFeedItemList.add(FeedItem(feed)) }
                updatePendingNotif(pendingFeedItemList.size)
            }

            else -> { }
        }
    }

    private val postDetailsObserver = Observer<Response<FeedItem>> {
            response -> when (response?.status) {
        Status.SUCCESS -> response?.data?.let {
            mainActivity?.navigator?.goTo(
                ScreenKeys.FEED_POST,
                view!!.x.toInt(),
                view!!.y.toInt(),
                type,
                id.let { if (it != 0L) it else null },
                it
            )
        }
        else -> { }
            }
    }

    private val hasValidDateObserver = Observer<Response<Int>> {
        response ->
        when(response?.status) {
            Status.SUCCESS -> mainActivity?.navigator?.goTo(
                ScreenKeys.SUBMISSION,
                view?.coords()?.x,
                view?.coords()?.y,
                classItem?.id,
                feeditem
            )
            // Shows the error's message as a toast. Any other status is ignored.
            Status.ERROR -> { toast(response?.error?.message.toString())  }
            else -> { }
        }
    }

    override fun onRefresh() {
        // Resets the paging cursor, the completion flag and the scroll listener, so paging starts
        // over from the newest items.
        lastMinId = null
        mainActivity?.getNotifCount()
        hasCompleted = false
        scrollListener?.resetState()
        when(type) {
            NEWSFEED -> viewModel.getFeedItem(refresh = 1)
            CLASSFEED -> {
                viewModel.getFeedItem(classItem = classItem, refresh = 1)
                // Class feeds also reload pending posts, which updates the bell badge.
                viewModel.getPendingFeedItem(id)
            }
            EVENTFEED -> viewModel.getFeedItem(eventId = id, refresh = 1)
        }
    }

    private fun showNewPost() {
        // Does nothing when the view is gone.
        val newPost = view?.view_new_post ?: return

        // Bounces the banner from its off-screen spot back to its layout position, making it
        // visible when the animation starts.
        please(duration = 165, interpolator = BetterBounceInterpolator(1)) {
            animate(newPost) toBe {
                originalPosition()
            }
        }.withStartAction {
            newPost.visible()
        }.start()
    }

    private fun hideNewPost() {
        val newPost = view?.view_new_post ?: return
        please(duration = 165, interpolator = AccelerateInterpolator()) {
            animate(newPost) toBe {
                outOfScreen(Gravity.LEFT)
            }
        }.run {
            // Animates only when the banner is showing. Otherwise it is moved off-screen at once.
            if (newPost.isVisible()) start() else now()
        }
    }

    private fun updatePendingNotif(count: Int) {
        // Does nothing until the menu has set bellIcon.
        bellIcon?.let { setBadgeCount(context!!, it, count.toString()) }
    }

    internal fun updateFeed(isLoading: Boolean) {
        if (type == NEWSFEED || type == CLASSFEED || type == EVENTFEED)
            // Renders a copy sorted by id, highest first, so the order of feedItemList itself does
            // not matter. Types other than the three constants render nothing.
            controller.setData(feedItemList.sortedByDescending { it.id }, isLoading, hasCompleted, type)
    }

    companion object {
        const val NEWSFEED = 0
        const val CLASSFEED = 1
        const val EVENTFEED = 2
    }


    /**
     * Use newInstance to set the mode and data, then build to turn them into the fragment's
     * arguments.
     */
    class Builder {
        private var type: Int = NEWSFEED
        private var paddingBottom: Int? = null
        private var tempFeedItem: ArrayList<FeedItem>? = null
        private var notifID: Long = 0L
        private var param: Parcelable? = null
        fun setPaddingBottom(paddingBottom: Int): Builder {
            this.paddingBottom = paddingBottom
            return this
        }

        fun newInstance(type: Int, param: Parcelable? = null, notifID: Long = 0, tempFeedItem: ArrayList<FeedItem>? = null): Builder {
            this.type = type
            this.param = param
            this.notifID = notifID
            this.tempFeedItem = tempFeedItem
            return this
        }

        fun build(): FeedFragment {
            val fragment = FeedFragment()
            val args = Bundle()
            // The padding is stored only when set, and onCreateView then reads 0.
            this.paddingBottom?.let { args.putInt("paddingBottom", it) }
            args.putInt("type", type)
            args.putLong("notifID", notifID)
            args.putParcelableArrayList("tempFeedItem", tempFeedItem)
            // Omitted when null. The id and classItem lookups then fall back to 0 and null.
            param?.let { args.putParcelable("param", it) }

            fragment.arguments = args
            return fragment
        }
    }
}
