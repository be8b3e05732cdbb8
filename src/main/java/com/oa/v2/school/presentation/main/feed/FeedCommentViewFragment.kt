/*
 * Shows one bulletin's comment thread in an Epoxy list, posts new comments and edits existing ones
 * in a slide-in panel. The arguments give the feed type, the bulletin id and an optional class
 * item, and together these decide which FeedCommentViewModel overload is called. Each response
 * replaces commentsList, which updateComments sorts by id and hands to FeedCommentController. The
 * controller calls back into onLoadMore and onMore. An adapter observer decides where to scroll
 * after inserts, and an Rx text-change subscription shows or hides the send button until
 * onDestroyView.
 */
package com.oa.v2.school.presentation.main.feed

import android.content.Context
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.EditText
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import carbon.widget.Button
import com.airbnb.epoxy.EpoxyRecyclerView
import com.github.florent37.kotlin.pleaseanimate.please
import com.github.zawadz88.materialpopupmenu.popupMenu
import com.jakewharton.rxbinding2.widget.RxTextView
import com.oa.v2.school.R
import com.oa.v2.school.common.bounce
import com.oa.v2.school.common.isVisible
import com.oa.v2.school.common.loadImage
import com.oa.v2.school.common.sanitize
import com.oa.v2.school.common.timeToStr
import com.oa.v2.school.di.OAViewModelFactory
import com.oa.v2.school.domain.entity.ClassItem
import com.oa.v2.school.domain.entity.Comment
import com.oa.v2.school.presentation.common.BaseFragment
import com.oa.v2.school.presentation.common.ResponseList
import com.oa.v2.school.presentation.common.Status
import com.oa.v2.school.presentation.controller.FeedCommentController
import com.vanniktech.emoji.EmojiEditText
import dagger.android.support.AndroidSupportInjection
import de.hdodenhof.circleimageview.CircleImageView
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import javax.inject.Inject

/**
 * Implements FeedCommentController.Callback so the list's load-more and per-comment menu actions
 * reach this fragment.
 */
class FeedCommentViewFragment : BaseFragment(), FeedCommentController.Callback {

    private var once = 0

    @Inject
    lateinit var viewModelFactory: OAViewModelFactory<FeedCommentViewModel>
    /**
     * Built on first access, so viewModelFactory must already be injected, which onAttach does
     * before anything else.
     */
    private val viewModel: FeedCommentViewModel by lazy {
        ViewModelProviders.of(this, viewModelFactory).get(FeedCommentViewModel::class.java)
    }
    /**
     * The first access must happen while attached, because mainActivity!! throws otherwise;
     * initListeners makes that first access from onViewCreated.
     */
    private val controller: FeedCommentController by lazy { FeedCommentController(mainActivity!!, this) }
    private val adapterObserver = AdapterObserver()
    /**
     * Holds exactly the items of the latest successful response in response order; only
     * updateComments sorts it.
     */
    internal var commentsList = ArrayList<Comment>()
    /**
     * The arguments come from newInstance; a fragment created any other way throws here on first
     * use.
     */
    private val type: Int by lazy {
        arguments!!.getInt("type")
    }
    /**
     * Read only for CLASSFEED; for other types this is null even when a param was passed.
     */
    private val classItem: ClassItem? by lazy {
        when (type) {
            FeedFragment.CLASSFEED -> {
                arguments!!.getParcelable("param") as ClassItem?
            }

            else -> {
                null
            }
        }
    }
    /**
     * Because classItem is null unless type is CLASSFEED, this is 0 for NEWSFEED and EVENTFEED.
     */
    private val classId: Long by lazy {
        classItem?.id ?: 0
    }
    private val bulletinId: Long by lazy {
        arguments!!.getLong("bulletinId")
    }
    /**
     * Set by fillUpdateComment; if it is still null when update is pressed, a null id is passed to
     * the view model.
     */
    private var toUpdateComment: Comment? = null
    private val disposable = CompositeDisposable()

    companion object {
        // param is stored only when non-null, and classItem reads it back only for CLASSFEED.
        fun newInstance(type: Int, bulletinId: Long, param: Parcelable? = null): FeedCommentViewFragment {
            return FeedCommentViewFragment().apply {
                arguments = Bundle().apply {
                    putInt("type", type)
                    putLong("bulletinId", bulletinId)
                    param?.let { putParcelable("param", it) }
                }
            }
        }
    }

    override fun onAttach(context: Context) {
        // Injection runs before super.onAttach so the factory is set before any lifecycle step can
        // touch viewModel.
        AndroidSupportInjection.inject(this)
        super.onAttach(context)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_feed_comment_view, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // initListeners must follow initViews, which sets the layout manager, and must precede the
        // first load, so observers exist before data arrives.
        initViews()
        initListeners()
        initBindings()
        // No else branch: any other type loads nothing.
        when (type) {
            FeedFragment.NEWSFEED -> viewModel.getComments(bulletinId)
            FeedFragment.CLASSFEED -> viewModel.getComments(bulletinId, classItem = classItem)
            FeedFragment.EVENTFEED -> viewModel.getComments(bulletinId, extClassId = classId)
        }
    }

    private fun initViews() {
        // now = true jumps both panels to invisible instead of animating them on first display.
        hideSend(true)
        hideUpdateComment(true)
        requireView().findViewById<EpoxyRecyclerView>(R.id.rcv_feed_comment).apply {
            layoutManager = LinearLayoutManager(activity)
        }
    }

    private fun initListeners() {
        viewModel.feedCommentLiveData.observe(this, commentsObserver)
        viewModel.hasCompleted.observe(this, Observer<Boolean> { it?.let { updateComments(false, it) } })
        requireView().findViewById<EpoxyRecyclerView>(R.id.rcv_feed_comment).setController(controller)
        // setController must come first, because the adapter this observer attaches to exists only
        // once the controller is set.
        requireView().findViewById<EpoxyRecyclerView>(R.id.rcv_feed_comment).adapter?.registerAdapterDataObserver(adapterObserver)
        requireView().findViewById<ImageButton>(R.id.imgbtn_comment_send).setOnClickListener {
            ++once
            // Blank input sends nothing, but the button still bounces and the counter still
            // increments.
            if (requireView().findViewById<EmojiEditText>(R.id.edt_feed_comment).text.isNullOrBlank()) {

            } else {
                // Mask the middle-finger emoji and drop its skin-tone modifiers
                val text = requireView().findViewById<EmojiEditText>(R.id.edt_feed_comment).text.toString()
                        .run {
                            // Masking runs only when that emoji is present, and then the modifiers
                            // are stripped from the whole text, not just next to it.
                            if (this.contains("\uD83D\uDD95")) {

                                this.replace("\uD83D\uDD95", "*")
                                        .replace("\uD83C\uDFFC", "")
                                        .replace("\uD83C\uDFFD", "")
                                        .replace("\uD83C\uDFFE", "")
                                        .replace("\uD83C\uDFFF", "")
                                        .replace("\uD83C\uDFFB", "")
                            } else {
                                this
                            }
                        }

                when (type) {
                    FeedFragment.NEWSFEED -> viewModel.addComment(bulletinId, text)
                    FeedFragment.CLASSFEED -> viewModel.addComment(bulletinId, text, classId)
                    FeedFragment.EVENTFEED -> viewModel.addComment(bulletinId, text, extClassId = classId)

                }
                // Clearing fires the text-change subscription, which hides the send button again.
                requireView().findViewById<EmojiEditText>(R.id.edt_feed_comment).text?.clear()
            }
            it.bounce()
        }
        requireView().findViewById<Button>(R.id.btn_cancel_update).setOnClickListener { hideUpdateComment() }
        requireView().findViewById<Button>(R.id.btn_update).setOnClickListener {
            ++once
            if (requireView().findViewById<EditText>(R.id.edt_comment_update).text.isBlank()) {

            } else {
                // Mask the middle-finger emoji and drop its skin-tone modifiers
                val text = requireView().findViewById<EditText>(R.id.edt_comment_update).text.toString()
                        .run {
                            if (this.contains("\uD83D\uDD95")) {

                                this.replace("\uD83D\uDD95", "*")
                                        .replace("\uD83C\uDFFC", "")
                                        .replace("\uD83C\uDFFD", "")
                                        .replace("\uD83C\uDFFE", "")
                                        .replace("\uD83C\uDFFF", "")
                                        .replace("\uD83C\uDFFB", "")
                            } else {
                                this
                            }
                        }

                when (type) {
                    // Same masking and type dispatch as sending, but the target is the comment
                    // that fillUpdateComment stored.
                    FeedFragment.NEWSFEED -> viewModel.updateComment(bulletinId, toUpdateComment?.id, text)
                    FeedFragment.CLASSFEED -> viewModel.updateComment(bulletinId, toUpdateComment?.id, text, classId = classId)
                    FeedFragment.EVENTFEED -> viewModel.updateComment(bulletinId, toUpdateComment?.id, text, extClassId = classId)
                }
                // Closes the panel only after a non-blank update; a blank one leaves it open.
                hideUpdateComment()
            }
        }
    }

    private fun initBindings() {
        RxTextView.textChanges(requireView().findViewById<EmojiEditText>(R.id.edt_feed_comment))
                .subscribe {
                    // The visibility checks keep the animation from restarting on every keystroke:
                    // hide only when visible, show only when hidden.
                    if (it.isBlank()) requireView().findViewById<ImageButton>(R.id.imgbtn_comment_send).isVisible.let { if (it) hideSend() } else requireView().findViewById<ImageButton>(R.id.imgbtn_comment_send).isVisible.let { if (!it) showSend() }
                }
                .addTo(disposable)
    }

    override fun onDestroyView() {
        // The observer was registered on the adapter that setController attached, and it is
        // removed before the view goes.
        controller.adapter.unregisterAdapterDataObserver(adapterObserver)
        // Ends the text-change subscription, whose handler calls requireView() and would throw
        // once the view is gone. clear keeps the container usable for a recreated view.
        disposable.clear()
        super.onDestroyView()
    }

    /**
     * SUCCESS and DEFAULT with data replace the list; a null data payload leaves the list and the
     * screen unchanged.
     */
    private val commentsObserver = Observer<ResponseList<Comment>> {
        it?.let {
            when (it.status) {
                Status.SUCCESS, Status.DEFAULT -> {
                    if (it.data != null) {
                        with(commentsList) {
                            clear()
                            // clear empties the old list object, then the property points to a
                            // fresh list built from new Comment instances for each item.
                            commentsList = ArrayList(it.data.size)
                            it.data.forEach { commentsList.add(Comment(it)) }
                        }
                        // Reuses the last known hasCompleted, treating "not yet known" as false.
                        updateComments(false, viewModel.hasCompleted.value ?: false)
                    }
                }
                // On error the previous comments stay on screen and only the loading state is
                // dropped.
                Status.ERROR -> {
                    updateComments(false, viewModel.hasCompleted.value ?: false)
                }
                Status.LOADING -> {
                    updateComments(true, false)
                }
            }
        }
    }

    internal fun updateComments(isLoading: Boolean, hasCompleted: Boolean) {
        // sortedBy places null ids first. Example: ids 9, 2, 5 are shown as 2, 5, 9.
        controller.setData(commentsList.sortedBy { it.id }, isLoading, hasCompleted)
    }

    override fun onLoadMore() {
        ++once
        // Page from the oldest loaded comment
        val lastId = commentsList.asSequence()
                .fold(null) { minComment: Comment?, comment: Comment ->
                    minComment?.let {
                        // A null id counts as 0 in the comparison. Example: ids 7, 3, 9 give
                        // lastId 3, ids 7 and null give the null-id comment and so lastId 0, and
                        // an empty list also gives 0.
                        val a = comment.id ?: 0L
                        val b = minComment.id ?: 0L
                        if (a < b) comment else minComment
                    } ?: comment
                }?.id ?: 0L
        // The same scoping as the first load, with lastId added as the paging point.
        when (type) {
            FeedFragment.NEWSFEED -> viewModel.getComments(bulletinId, lastId)
            FeedFragment.CLASSFEED -> viewModel.getComments(bulletinId, lastId, classItem)
            FeedFragment.EVENTFEED -> viewModel.getComments(bulletinId, lastId, extClassId = classId)
        }
    }

    inner class AdapterObserver : RecyclerView.AdapterDataObserver() {
        override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
            // An insert that starts at the last adapter position and is smaller than the whole
            // adapter is a row appended at the end. Example: with 10 rows, an insert at 9 of 1 row
            // takes this branch, an insert at 0 of 5 rows takes the else branch, and a first fill
            // of all 10 rows scrolls nowhere.
            if (positionStart == controller.adapter.itemCount - 1 && itemCount < controller.adapter.itemCount) {
                val lastCommentIndex = commentsList.size - 1
                // Checks the last entry of commentsList in response order, not the last row shown
                // after sorting; other appends do not scroll.
                if (commentsList[lastCommentIndex].userId == 1L && commentsList[lastCommentIndex].userType == 3) {
                    (requireView().findViewById<EpoxyRecyclerView>(R.id.rcv_feed_comment).layoutManager as LinearLayoutManager).scrollToPositionWithOffset(controller.adapter.itemCount - 1, 0)
                }
            } else if (itemCount < controller.adapter.itemCount) {
                (requireView().findViewById<EpoxyRecyclerView>(R.id.rcv_feed_comment).layoutManager as LinearLayoutManager).scrollToPositionWithOffset(0, 0)
            }
        }
    }

    /**
     * The menu holds a single Edit entry, which loads the comment into the panel before animating
     * the panel in.
     */
    override fun onMore(view: View, comment: Comment) {
        popupMenu {
            section {
                item {
                    label = "Edit"
                    callback = {
                        fillUpdateComment(comment)
                        showUpdateComment()
                    }
                }
            }
        }.show(context!!, view)
    }

    private fun showSend() {
        please(165, interpolator = DecelerateInterpolator()) {
            animate(requireView().findViewById<ImageButton>(R.id.imgbtn_comment_send)) toBe { visible() }
        }.start()
    }

    /**
     * Uses view? rather than requireView, so when no view exists there is simply nothing to
     * animate.
     */
    private fun hideSend(now: Boolean = false) {
        val button = view?.findViewById<ImageButton>(com.oa.v2.wccqc.R.id.imgbtn_comment_send)
        please(165, interpolator = DecelerateInterpolator()) {
            button?.let { animate(it) toBe { invisible() } }
        }.apply { if (now) now() else start() }
    }

    internal fun fillUpdateComment(comment: Comment) {
        toUpdateComment = comment
        with(requireView()) {
            findViewById<CircleImageView>(R.id.img_user_update).loadImage(comment.img, null)
            findViewById<TextView>(R.id.txt_name_update).text = comment.name?.sanitize()
            // Shows the edit time when there is one, otherwise the time the comment was posted.
            findViewById<TextView>(R.id.txt_date_update).text = (comment.dateUpdated ?: comment.dateCommented).timeToStr()
            findViewById<EditText>(R.id.edt_comment_update).setText(comment.comment?.sanitize())
        }
    }

    internal fun showUpdateComment() {
        // While the edit panel shows, back closes it (MainActivity.onBackPressed looks here).
        mainActivity?.addFragRef("FeedCommentViewFragment", this)
        // Takes 330 ms to show, while hiding takes 300 ms.
        please(330, interpolator = DecelerateInterpolator()) {
            animate(requireView().findViewById<RelativeLayout>(R.id.rl_comments)) toBe { visible() }
        }.start()
    }

    private fun hideUpdateComment(now: Boolean = false) {
        // Also runs from initViews, so the reference is removed even when it was never added.
        mainActivity?.removeFragRef("FeedCommentViewFragment")
        val layout = view?.findViewById<RelativeLayout>(com.oa.v2.wccqc.R.id.rl_comments)
        please(300, interpolator = DecelerateInterpolator()) {
            layout?.let { animate(it) toBe { invisible() } }
        }.apply { if (now) now() else start() }
    }

    /**
     * Animates the edit panel closed; hideUpdateComment also removes the reference that
     * showUpdateComment added.
     */
    fun onBackPress() {
        hideUpdateComment()
    }

}
