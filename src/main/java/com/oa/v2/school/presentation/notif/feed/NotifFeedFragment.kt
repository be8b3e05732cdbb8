/*
 * Shows one post opened from a notification, either a newsfeed post or a class-feed post depending
 * on the "type" argument, and lets the user like, vote, comment, preview and submit files on it.
 * onViewCreated attaches the RecyclerView to NotifFeedController, subscribes to
 * NotifFeedViewModel's LiveData, and then asks the view model for the post by notifID. The success
 * observers store the result and call updateData, which pushes notiffeedItem, isLoading,
 * hasComplete and type into the controller. Controller callbacks become view-model calls, with
 * classItem's id added for class posts. Builder writes the bundle keys that the lazy properties
 * read.
 */
package com.oa.v2.school.presentation.notif.feed

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.CompoundButton
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.github.zawadz88.materialpopupmenu.popupMenu
import com.oa.v2.school.R
import com.oa.v2.school.common.askDialog
import com.oa.v2.school.common.coords
import com.oa.v2.school.common.getTotalFileSize
import com.oa.v2.school.common.gone
import com.oa.v2.school.common.textChanges
import com.oa.v2.school.common.visible
import com.oa.v2.school.di.OAViewModelFactory
import com.oa.v2.school.domain.entity.ClassItem
import com.oa.v2.school.domain.entity.Comment
import com.oa.v2.school.domain.entity.FeedItem
import com.oa.v2.school.domain.entity.Poll
import com.oa.v2.school.presentation.common.Response
import com.oa.v2.school.presentation.common.ScreenKeys
import com.oa.v2.school.presentation.common.Status
import com.oa.v2.school.presentation.notif.controller.NotifFeedController
import com.oa.v2.school.presentation.widget.CircularRevealingFragment
import com.oa.v2.school.presentation.widget.VerticalEpoxyRecyclerView
import com.vanniktech.emoji.EmojiEditText
import dagger.android.support.AndroidSupportInjection
import io.reactivex.disposables.CompositeDisposable
import javax.inject.Inject
import org.apache.commons.io.FilenameUtils

/**
 * Implements NotifFeedController.Callback so that item views built by the controller report likes,
 * votes, menus and paging back here; the reveal animation is centred on the cx/cy arguments.
 */
class NotifFeedFragment : CircularRevealingFragment(),  NotifFeedController.Callback {

    /**
     * Set by the class-feed observer; its id goes with every class-feed view-model call and
     * navigation, and is null until that response arrives.
     */
    var classItem: ClassItem? = null
    /**
     * Set together with submitFeedItem in onSubmitFile; hasValidDateObserver forwards it to the
     * submission screen.
     */
    private var feeditem: FeedItem? = null
    /**
     * Latest value reported by commentObserver; it only reaches the controller on the next
     * updateData.
     */
    private var hasComplete: Boolean = false
    /**
     * Mirrors isLikingLiveData; onLike ignores taps while it is true, so a second tap cannot
     * toggle the count again before the request settles.
     */
    private var isLiking: Boolean = false
    /**
     * Set true by onLoadMoreComments before fetching and reset when a post arrives; passed to the
     * controller so it can show paging progress.
     */
    private var isLoading = false

    @Inject
    lateinit var viewModelFactory: OAViewModelFactory<NotifFeedViewModel>
    /**
     * Lazy so the first access happens after onAttach has injected viewModelFactory.
     */
    internal val viewModel: NotifFeedViewModel by lazy {
        ViewModelProviders.of(this, viewModelFactory).get(NotifFeedViewModel::class.java)
    }

    /**
     * Lazy and needs mainActivity to be non-null at first use, which is initListeners.
     */
    private val feedController by lazy { NotifFeedController(mainActivity!!,this) }
    var notiffeedItem: FeedItem? = null
    private var submitFeedItem: FeedItem? = null
    var toUpdateComment: Comment? = null
    /**
     * Either NEWSFEED or CLASSFEED; requires arguments, which Builder always supplies.
     */
    internal val type: Int by lazy { arguments!!.getInt("type") }


    /**
     * Written by Builder; Bundle.getLong returns 0 if the key is absent.
     */
    private val notifID by lazy { arguments!!.getLong("notifID") }

    /**
     * True means the send button adds a new comment; false means it edits toUpdateComment.
     * checkText resets it to true when the input goes blank.
     */
    var isUpdate = true
    private val disposable = CompositeDisposable()
    private val adapterObserver = AdapterObserver()

    /**
     * Reused between picks and cleared before each one, so only the latest selection is submitted.
     */
    private val selectedFileList = arrayListOf<String>()
    private val REQUEST_FILE = 111
    private val REQUEST_PHOTO = 222

    /**
     * Reveal origin; defaults to 0 when the argument is missing.
     */
    override fun getCX(): Int = arguments?.getInt("cx", 0) ?: 0
    override fun getCY(): Int = arguments?.getInt("cy", 0) ?: 0
    override fun getRootLayout(): Int = R.layout.fragment_notif_feed

    override fun onAttach(context: Context) {
        // Injection runs before super so the factory is ready before anything touches viewModel.
        AndroidSupportInjection.inject(this)
        super.onAttach(context)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        setHasOptionsMenu(true)
        super.onCreate(savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Order matters: the layout manager is set first, then the LiveData subscriptions, then
        // the controller and the adapter observer, which needs the controller's adapter.
        initViews()
        initBindings()
        initListeners()


        // Fetches only when nothing is held yet, so a view recreated on the same fragment instance
        // reuses the post it already loaded.
        if (notiffeedItem == null  && classItem == null) {
            when (type) {
                NEWSFEED -> {
                    viewModel.getNotifFeed(notifID)
                    mainActivity?.navigator?.setToolbarTitle("Post from Newsfeed")
                    // For newsfeed posts the action row is hidden but still takes up its space.
                    requireView().findViewById<LinearLayout>(R.id.rl_action_container).visibility =
                        View.INVISIBLE
                }
                CLASSFEED -> {
                    viewModel.getNotifClassFeed(notifID)
                }
            }
        }
    }

    /**
     * Results other than RESULT_OK are ignored, as are null data or a missing list extra.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_FILE) {
                val docs = data?.getStringArrayListExtra("SELECTED_DOCS")
                docs?.let {
                    // Attachments are limited to 50MB in total
                    if ((docs.getTotalFileSize() ?: 0L) >= 51200000) {
                        Toast.makeText(requireActivity(), "Cannot attach a file size exceeding 50MB.",Toast.LENGTH_SHORT).show()
                    } else {
                        // Copied into the shared list so the view model receives selectedFileList
                        // rather than the intent's list.
                        selectedFileList.clear()
                        for (doc in docs) {
                            selectedFileList.add(doc)
                        }
                        viewModel.submitFile(submitFeedItem, classItem?.id, selectedFileList, "")
                    }
                }
            } else if (requestCode == REQUEST_PHOTO) {
                val photos = data?.getStringArrayListExtra("SELECTED_PHOTOS")
                photos?.let {
                    // Counts GIFs case-insensitively: for [a.GIF, b.jpg] result is 1, the toast
                    // reads "1 files are not yet supported." and nothing is submitted.
                    val result = photos.count { FilenameUtils.getExtension(it).equals("gif", ignoreCase = true) }
                    if (result > 0){
                        Toast.makeText(requireActivity(), "$result files are not yet supported.",Toast.LENGTH_SHORT).show()
                    }else {
                        // Same size cap as for documents; a null total size counts as 0 and
                        // passes.
                        if ((photos.getTotalFileSize() ?: 0L) >= 51200000) {
                            Toast.makeText(
                                requireActivity(),
                                "Cannot attach a file size exceeding 50MB.",
                                Toast.LENGTH_SHORT
                            ).show()
                        } else {
                            selectedFileList.clear()
                            for (photo in photos) {
                                selectedFileList.add(photo)
                            }
                            viewModel.submitFile(
                                submitFeedItem,
                                classItem?.id,
                                selectedFileList,
                                ""
                            )
                        }
                    }
                }
            }
        }
    }

    fun initViews(){
        requireView().findViewById<VerticalEpoxyRecyclerView>(R.id.rcv_notif_feed).layoutManager = LinearLayoutManager(activity)
        // Turns off touch splitting so that one pointer sequence is not spread across several
        // children.
        requireView().findViewById<VerticalEpoxyRecyclerView>(R.id.rcv_notif_feed).setMotionEventSplittingEnabled(false)
    }

    fun initBindings(){
        // Every subscription uses the fragment as lifecycle owner.
        viewModel.postDetailsLiveData.observe(this, postDetailsObserver)
        viewModel.isLikingLiveData.observe(this, Observer<Boolean> { isLiking = it ?: false })
        viewModel.singleFeedLiveData.observe(this, notifFeedObserver)
        viewModel.classFeedLiveData.observe(this, notifClassFeedObserver)
        viewModel.progressLiveData.observe(this, getProgressObserver())
        viewModel.hasCompeleteComment.observe(this, commentObserver)

        viewModel.hasValidDate.observe(this, hasValidDateObserver)
        // Empty messages produce no toast.
        viewModel.voteErrorData.observe(this, Observer<String> { s ->
            if (s!!.isNotEmpty()) {
                Toast.makeText(requireActivity(), s, Toast.LENGTH_SHORT).show()
            }
        })
        // The error message replaces the empty-state label text and hides its image.
        viewModel.errorMessage.observe(this, Observer<String> { s ->
            requireView().findViewById<ImageView>(R.id.img_no_content).gone()
            requireView().findViewById<TextView>(R.id.txt_empty_label).text = s
        })
        // Scrolls to the last comment, so notiffeedItem and its comments must be loaded when this
        // fires.
        viewModel.scrollComment.observe(this, Observer<Boolean> { b ->
            if (b!!) requireView().findViewById<VerticalEpoxyRecyclerView>(R.id.rcv_notif_feed).smoothScrollToPosition(
                notiffeedItem?.comments!!.size - 1
            )
        })


        // A true value shows the empty state and hides the comment bar; false changes nothing.
        viewModel.errorData.observe(this, Observer<Boolean> {
            if (it!!) {
                requireView().findViewById<LinearLayout>(R.id.notif_lnl_empty_notif).visible()
                requireView().findViewById<FrameLayout>(R.id.fl_notif_action_container).gone()
            }
        })

        viewModel.displayDialogLiveData.observe(this,this.displayDialogObserver())
        // After a delete, the list and comment bar are hidden and only the empty state remains.
        viewModel.hasDeletedPost.observe(this, Observer<Boolean> {
            if (it!!) {
                requireView().findViewById<FrameLayout>(R.id.fl_notif_action_container).gone()
                requireView().findViewById<VerticalEpoxyRecyclerView>(R.id.rcv_notif_feed).gone()
                requireView().findViewById<LinearLayout>(R.id.notif_lnl_empty_notif).visible()
            }
        })
    }

    fun initListeners(){
        // The controller supplies the adapter, so the observer can only be registered after this;
        // with no adapter the registration is skipped.
        requireView().findViewById<VerticalEpoxyRecyclerView>(R.id.rcv_notif_feed).setController(feedController)
        requireView().findViewById<VerticalEpoxyRecyclerView>(R.id.rcv_notif_feed).adapter?.registerAdapterDataObserver(
            adapterObserver
        )

        requireView().findViewById<ImageButton>(R.id.notif_imgbtn_comment_send).setOnClickListener {
            // The text is read at click time; blank text is still sent if the button is visible.
            val message = requireView().findViewById<EmojiEditText>(R.id.notif_edt_feed_comment).text.toString()

            // Both modes need notiffeedItem loaded; class posts also pass the class id.
            if (isUpdate) {
                when (type) {
                    NEWSFEED -> {
                        viewModel.addComment(notiffeedItem?.id!!, message)
                    }
                    CLASSFEED -> {
                        viewModel.addComment(notiffeedItem?.id!!, message, classItem?.id)
                    }
                }
            } else {
                when (type) {
                    NEWSFEED -> {
                        viewModel.updateComment(notiffeedItem?.id!!, toUpdateComment?.id, message)
                    }
                    CLASSFEED -> {
                        viewModel.updateComment(notiffeedItem?.id!!, toUpdateComment?.id, message, classItem?.id)
                    }
                }
            }

            // The input is cleared right after dispatch, whatever the outcome of the request.
            requireView().findViewById<EmojiEditText>(R.id.notif_edt_feed_comment).setText(null)
        }

        // The subscription goes into disposable, which onDestroyView clears.
        requireView().findViewById<EmojiEditText>(R.id.notif_edt_feed_comment)
            .textChanges(textChangesConsumer(), disposable)
    }


    /**
     * Shows the send button for non-blank text; blank input hides it and switches back to add
     * mode, e.g. "   " sets isUpdate to true.
     */
    fun checkText(text: String) {
        val btn = view?.findViewById<ImageButton>(com.oa.v2.wccqc.R.id.notif_imgbtn_comment_send)
        if (text.isNotBlank()) {
            btn?.visible()
        } else {
            isUpdate = true
            btn?.gone()
        }
    }

    /**
     * On success it stores the post, clears the paging flag and re-renders.
     */
    private val notifFeedObserver = Observer<Response<FeedItem>> {
        when (it?.status) {
            Status.SUCCESS -> {
                isLoading = false
                notiffeedItem = it.data
                updateData()
            }
            Status.LOADING -> mainActivity?.navigator?.forceBack()
            else -> {}
        }
    }

    /**
     * Stores the class, re-renders with the current notiffeedItem and titles the toolbar with the
     * class name.
     */
    private val notifClassFeedObserver = Observer<Response<ClassItem>> {
        when (it?.status) {
            Status.SUCCESS -> {
                isLoading = false
                classItem = it.data
                updateData()
                mainActivity?.navigator?.setToolbarTitle("Post from Class ${classItem?.className}")
            }
            Status.LOADING -> mainActivity?.navigator?.forceBack()
            else -> {}
        }
    }

    /**
     * Only a success with non-null data updates hasComplete; it does not re-render by itself.
     */
    private val commentObserver = Observer<Response<Boolean>> {
        when(it?.status){
            Status.SUCCESS -> {
                it.data?.let { complete -> hasComplete = complete }
            }
            else -> {}
        }
    }

    /**
     * Receives the checkTime result requested by onSubmitFile: success opens the submission screen
     * with the class id and the stored post, and an error toasts its message.
     */
    private val hasValidDateObserver = Observer<Response<Int>> {
        when (it?.status) {
            Status.SUCCESS -> {
                mainActivity?.navigator?.goTo(
                    ScreenKeys.SUBMISSION,
                    view?.coords()?.x,
                    view?.coords()?.y,
                    classItem?.id,
                    feeditem
                )
            }
            Status.LOADING -> mainActivity?.navigator?.forceBack()
            Status.ERROR -> {
                Toast.makeText(requireActivity(), it.error?.message.toString(), Toast.LENGTH_SHORT).show()
            }
            else -> {}
        }
    }

    /**
     * On success it opens the full post screen at this view's position, passing the type, class id
     * and returned post.
     */
    private val postDetailsObserver = Observer<Response<FeedItem>> {
        when (it?.status) {
            Status.SUCCESS -> {
                mainActivity?.navigator?.goTo(
                    ScreenKeys.FEED_POST,
                    view!!.x.toInt(),
                    view!!.y.toInt(),
                    type,
                    classItem?.id,
                    it.data
                )
            }
            else -> {}
        }
    }

    /**
     * Updates the UI before the request: isLiked "0" with likes 4 becomes "1" with 5, and any
     * other value counts as liked and goes down by one. A null likes count stays null.
     */
    override fun onLike(feedItem: FeedItem) {
        if (!isLiking) {
            if (feedItem.isLiked == "0") {
                feedItem.isLiked = "1"
                feedItem.likes = feedItem.likes?.plus(1)
                updateData()
            } else {
                feedItem.isLiked = "0"
                feedItem.likes = feedItem.likes?.minus(1)
                updateData()
            }
            when (type) {
                NEWSFEED -> viewModel.likeFeedItem(feedItem)
                CLASSFEED -> viewModel.likeFeedItem(feedItem, classItem?.id)
            }
        }
    }

    /**
     * The menu content comes from onMorePopup; it needs an attached context.
     */
    override fun onMore(feedItem: FeedItem, view: View) {
        popupMenu(onMorePopup(feedItem)).show(context!!, view)
    }

    /**
     * The vote is sent only after the user confirms; the dismiss listener receives the tapped
     * button.
     */
    override fun onVote(feedItem: FeedItem, poll: Poll, compoundButton: CompoundButton) {
        askDialog(
            "Are you sure of this choice?", " Poll",
            "Yes", "No"
        ) {
            when (type) {
                NEWSFEED -> viewModel.addVote(feedItem, poll)
                CLASSFEED -> viewModel.addVote(feedItem, poll, classItem?.id)
            }
        }.setOnDismissListener(onVoteDismissListener(compoundButton))
    }

    /**
     * Asks for the time check first; the result arrives through hasValidDateObserver, which reads
     * the fields set below.
     */
    override fun onSubmitFile(feedItem: FeedItem, view: View) {
        viewModel.checkTime(classItem?.id,"classfeed", feedItem)
        // Read by hasValidDateObserver when checkTime succeeds, to pass the post on to the
        // submission screen; picked files are submitted to it.
        feeditem = feedItem
        submitFeedItem = feedItem
    }

    /**
     * Newsfeed posts do nothing here; class posts open the submitted-file screen, with 0 as the
     * fallback for missing coordinates.
     */
    override fun onPreviewSubmittedFile(feedItem: FeedItem) {
        when (type) {
            NEWSFEED -> {

            }
            CLASSFEED -> {
                mainActivity?.navigator?.run {
                    goTo(ScreenKeys.SUBMITTED_FILE, view?.coords()?.x ?: 0, view?.coords()?.y ?: 0, feedItem.id, classItem?.id)
                }
            }
        }
    }

    /**
     * Both branches open COUNTER_VIEW with the same post id, header and log type; they differ in
     * the leading flag and in passing the class id instead of 0L.
     */
    override fun onCounterView(feedItem: FeedItem, header: String, logType: Int) {
        when(type){
            NEWSFEED -> {
                mainActivity?.navigator?.run {
                    goTo(
                        ScreenKeys.COUNTER_VIEW,
                        0,
                        feedItem.id!!,
                        header,
                        logType,
                        0L
                    )
                }
            }
            CLASSFEED -> {
                mainActivity?.navigator?.run {
                    goTo(
                        ScreenKeys.COUNTER_VIEW,
                        1,
                        feedItem.id!!,
                        header,
                        logType,
                        classItem?.id
                    )
                }
            }
        }
    }

    /**
     * The source string and log type select what is previewed; class posts add the class id.
     */
    override fun onPreview(feedItem: FeedItem, logType: Int) {
        when (type){
            NEWSFEED -> viewModel.previewAttachment("home", feedItem.id , logType.toString())
            CLASSFEED -> viewModel.previewAttachment("classfeed", feedItem.id , logType.toString(), classItem?.id)
        }
    }

    /**
     * Pages backwards from the smallest comment id: ids 12, 9 and 15 give offset 9. An empty list,
     * or a minimum element with a null id, gives 0. bulletinId is read from the first comment, so
     * comments must be non-empty.
     */
    override fun onLoadMoreComments(feedItem: FeedItem) {
        // Id of the oldest loaded comment, used as the paging offset
        val offset = feedItem.comments?.minBy { it?.id ?: 0L }?.id ?: 0L
        when (type) {
            NEWSFEED -> {
                // Re-renders before fetching so the controller can show the loading state.
                isLoading = true
                updateData()
                viewModel.getComments(feedItem.comments?.first()?.bulletinId!!, offset)
            }
            CLASSFEED -> {
                isLoading = true
                updateData()
                viewModel.getComments(feedItem.comments?.first()?.bulletinId!!, offset, classItem)
            }
        }
    }


    /**
     * The menu content comes from onMoreCommentPopup; it needs an attached context.
     */
    override fun onMoreComment(view: View, comment: Comment) {
        popupMenu(onMoreCommentPopup(comment)).show(context!!, view)

    }

    /**
     * Unregisters and disposes before super so that requireView still returns the view.
     */
    override fun onDestroyView() {
        requireView().findViewById<VerticalEpoxyRecyclerView>(R.id.rcv_notif_feed).adapter?.unregisterAdapterDataObserver(
            adapterObserver
        )
        disposable.clear()
        super.onDestroyView()
    }

    /**
     * Adjusts scrolling after inserts. With 10 items, one inserted at position 9 takes the first
     * branch, which jumps to the bottom only if the last comment's userId and userType match the
     * tested values; 3 inserted at 0 scrolls to the top. An insert that fills the whole adapter,
     * such as the first render, does not scroll.
     */
    inner class AdapterObserver : RecyclerView.AdapterDataObserver() {
        override fun onItemRangeInserted(position: Int, itemCount: Int) {
            if (position == feedController.adapter.itemCount - 1 && itemCount < feedController.adapter.itemCount) {
                if (notiffeedItem?.comments!![notiffeedItem?.comments!!.size - 1].userId == 1L &&
                    notiffeedItem?.comments!![notiffeedItem?.comments!!.size - 1].userType == 3
                ) {
                    (requireView().findViewById<VerticalEpoxyRecyclerView>(R.id.rcv_notif_feed).layoutManager as LinearLayoutManager).scrollToPositionWithOffset(
                        feedController.adapter.itemCount - 1,
                        0
                    )
                }
            } else if (itemCount < feedController.adapter.itemCount) {
                (requireView().findViewById<VerticalEpoxyRecyclerView>(R.id.rcv_notif_feed).layoutManager as LinearLayoutManager).scrollToPositionWithOffset(
                    0,
                    0
                )
            }
        }
    }

    /**
     * This is the only render path; every state change above reaches the controller through it.
     */
    fun updateData() {
        feedController.setData(notiffeedItem, isLoading, hasComplete, type)
    }

    /**
     * newInstance stores the values and returns the builder for chaining, and build copies them
     * into the fragment's arguments.
     */
    class Builder {
        private var cx: Int = 0
        private var cy: Int = 0
        private var type: Int = 0
        private var notifID: Long? = null

        fun newInstance(cx: Int, cy: Int, type: Int, notifID: Long?) : Builder{
            this.cx = cx
            this.cy = cy
            this.type = type
            this.notifID = notifID
            return this
        }

        fun build() = NotifFeedFragment().apply {
            arguments = Bundle().apply {
                putInt("cx",cx)
                putInt("cy",cy)
                putInt("type", this@Builder.type)

                // A null notifID, including calling build without newInstance, makes build throw
                // NullPointerException.
                this@Builder.notifID?.let { putLong("notifID", it) } ?: throw NullPointerException()
            }

        }
    }

    /**
     * Values matched against the "type" argument to pick newsfeed or class-feed behaviour.
     */
    companion object {
        const val NEWSFEED = 0
        const val CLASSFEED = 1
    }

}
