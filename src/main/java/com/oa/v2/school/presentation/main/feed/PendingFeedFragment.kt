/*
 * Shows a class's pending posts in the feed's own rows, and lets the row menu approve or decline
 * each one. The view model is the one kept for the fragment registered as "ClassFeedFragment".
 * Both screens therefore read the same pendingFeedItemLiveData, and the fetch that
 * actionPendingPost runs afterwards refreshes this list too. Only onMore acts; every other row
 * callback does nothing.
 */
package com.oa.v2.school.presentation.main.feed

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.airbnb.epoxy.EpoxyRecyclerView
import com.github.zawadz88.materialpopupmenu.popupMenu
import com.oa.v2.school.domain.entity.ClassItem
import com.oa.v2.school.domain.entity.FeedItem
import com.oa.v2.school.domain.entity.Poll
import com.oa.v2.school.presentation.common.BaseFragment
import com.oa.v2.school.presentation.controller.ItemFeedController

/**
 * PENDING_FEED: a class's posts waiting for the teacher, in the feed's rows; a row's menu approves
 * or declines it. It shares the class feed's view model, so the feed's badge follows.
 */
class PendingFeedFragment : BaseFragment(), ItemFeedController.Callback {

    /**
     * This may be null; actionPendingPost then gets a null class id and fetches again with 0.
     */
    private val classItem by lazy { arguments!!.getParcelable<ClassItem>("classItem") }
    private val viewModel by lazy {
        // The fragment under "ClassFeedFragment" must be a FeedFragment, or the cast throws. Its
        // own factory is used, so the view model already stored for it comes back.
        val feed = mainActivity!!.getFragRef("ClassFeedFragment") as FeedFragment
        ViewModelProviders.of(feed, feed.viewModelFactory)[FeedViewModel::class.java]
    }
    private val controller by lazy { ItemFeedController(mainActivity!!, this) }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
            EpoxyRecyclerView(requireContext()).apply { setBackgroundColor(Color.WHITE); setController(controller) }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Before they are shown, every post is marked hasMore = true on the shared items. An
        // answer with null data, such as an error, leaves the list as it was.
        viewModel.pendingFeedItemLiveData.observe(viewLifecycleOwner, Observer { response ->
            response.data?.let { list -> controller.setData(list.onEach { it.hasMore = true }, false, true, FeedFragment.CLASSFEED) }
        })
    }

    override fun onMore(feedItem: FeedItem, view: View) {
        popupMenu {
            section {
                // Approve sends confirm 1, and Decline sends 0, each with the class's id.
                item { label = "Approve"; callback = { viewModel.actionPendingPost(feedItem, classItem?.id, 1) } }
                item { label = "Decline"; callback = { viewModel.actionPendingPost(feedItem, classItem?.id, 0) } }
            }
        }.show(requireContext(), view)
    }

    /**
     * Pending rows take no likes, comments, votes or previews.
     */
    override fun onLike(feedItem: FeedItem) {}
    override fun onComment(feedItem: FeedItem) {}
    override fun onCounterView(feedItem: FeedItem, header: String, logType: Int) {}
    override fun onVote(feedItem: FeedItem, poll: Poll, compoundButton: CompoundButton) {}
    override fun onPreview(feedItem: FeedItem, logType: Int) {}
    override fun onPreviewSubmittedFile(feedItem: FeedItem) {}
    override fun onSubmitFile(feedItem: FeedItem, view: View) {}

    companion object {
        /**
         * The class travels as a Parcelable under "classItem".
         */
        fun newInstance(classItem: ClassItem?) = PendingFeedFragment().apply { arguments = Bundle().apply { putParcelable("classItem", classItem) } }
    }
}
