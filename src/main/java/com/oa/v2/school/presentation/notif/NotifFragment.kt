/*
 * Shows NotifViewModel's list through an Epoxy controller. It loads page 1 and starts live updates
 * when the view is made, and asks for the next page as the list nears its end. Each time a list
 * arrives, ids with a seen flag of 0 are reported to the activity, at most once per id for this
 * fragment. Mark all as read sets both flags on every shown item here and redraws; models compare
 * their text and read state, so Epoxy rebinds the rows whose read state changed.
 */
package com.oa.v2.school.presentation.notif

import android.content.Context
import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.epoxy.EpoxyModel
import com.airbnb.epoxy.EpoxyRecyclerView
import com.airbnb.epoxy.TypedEpoxyController
import com.oa.v2.school.R
import com.oa.v2.school.common.sanitize
import com.oa.v2.school.common.timeToStr
import com.oa.v2.school.di.OAViewModelFactory
import com.oa.v2.school.domain.entity.NotifItem
import com.oa.v2.school.presentation.common.BaseFragment
import com.oa.v2.school.presentation.common.ResponseList
import com.oa.v2.school.presentation.widget.EndlessRecyclerViewScrollListener
import dagger.android.support.AndroidSupportInjection
import javax.inject.Inject

/**
 * The notifications tab: the user's notifications newest first, 10 more as the list nears its
 * end, and those arriving live. Each one shown unseen is marked seen (the badge follows); unread
 * ones stand out until "Mark all as read". A tap opens what the notification is about.
 */
class NotifFragment : BaseFragment() {

    @Inject
    lateinit var viewModelFactory: OAViewModelFactory<NotifViewModel>
    private val viewModel: NotifViewModel by lazy {
        ViewModelProviders.of(this, viewModelFactory).get(NotifViewModel::class.java)
    }
    private val controller = NotifController()
    /**
     * Ids already reported as seen, kept for the fragment's life so a republished list reports
     * nothing twice.
     */
    private val seen = mutableSetOf<Long>()
    /**
     * The last list shown, which Mark all as read edits in place.
     */
    private var items = listOf<NotifItem>()

    override fun onAttach(context: Context) {
        AndroidSupportInjection.inject(this)
        super.onAttach(context)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflater.inflate(R.layout.fragment_notif, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val layoutManager = LinearLayoutManager(activity)
        view.findViewById<EpoxyRecyclerView>(R.id.rcv_notif).apply {
            this.layoutManager = layoutManager
            setController(controller)
            addOnScrollListener(object : EndlessRecyclerViewScrollListener(layoutManager) {
                // The page asked for is the listener's count plus one, as page 1 is already
                // requested below.
                override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView) = viewModel.getNotifications(page + 1)
            })
        }
        view.findViewById<View>(R.id.txt_mark_all_read).setOnClickListener {
            mainActivity?.markAllNotifAsRead()
            // Items are changed in place and handed back, and NotifModel's equals on read makes
            // Epoxy rebind them in the normal typeface.
            items.forEach { it.read = 1; it.seen = 1 }
            controller.setData(items)
        }
        viewModel.notifListLiveData.observe(viewLifecycleOwner, Observer { show(it) })
        // The list below has the notifications that came while the tab was closed.
        mainActivity?.clearNewNotifList()
        // Page 1 first, then live notifications merged on top of it.
        viewModel.getNotifications()
        viewModel.observeNotifications()
    }

    private fun show(response: ResponseList<NotifItem>) {
        // A response with null data leaves the list as it was.
        items = response.data ?: return
        controller.setData(items)
        // seen.add is true only for a new id, so unseen items 5 and 7 give [5, 7] the first time
        // and nothing when the same list comes again; items without an id are skipped.
        val unseen = items.filter { it.seen == 0 && it.id != null && seen.add(it.id!!) }.map { it.id!! }
        if (unseen.isNotEmpty()) mainActivity?.notifTabSeen(unseen)
    }

    private fun open(item: NotifItem) {
        // A missing action code or id is passed as 0.
        mainActivity?.checkNotif(item.actionCode ?: 0, item.id ?: 0L)
    }

    private inner class NotifController : TypedEpoxyController<List<NotifItem>>() {
        override fun buildModels(items: List<NotifItem>) {
            // Each model's Epoxy id is the notification id, or 0 when it is null.
            items.forEach { NotifModel(it).id(it.id ?: 0L).addTo(this) }
        }
    }

    private inner class NotifModel(private val item: NotifItem) : EpoxyModel<View>() {
        /**
         * text and read are fixed when the model is built; setData builds new models, so they pick
         * up changed items.
         */
        private val text = "${item.name?.sanitize()} ${item.message?.sanitize()}"
        private val read = item.read == 1

        override fun getDefaultLayout() = R.layout.item_notif

        override fun bind(view: View) {
            view.findViewById<TextView>(R.id.txt_notif_message).apply {
                text = this@NotifModel.text
                setTypeface(null, if (read) Typeface.NORMAL else Typeface.BOLD)
            }
            view.findViewById<TextView>(R.id.txt_notif_date).text = item.dateCreated.timeToStr()
            view.setOnClickListener { open(item) }
        }

        /**
         * Equality on text and read, along with Epoxy's own checks, decides whether a row is
         * rebound; the date is not compared.
         */
        override fun equals(other: Any?) = other is NotifModel && other.text == text && other.read == read && super.equals(other)

        /**
         * read is left out of the hash, which still keeps equal models hashing alike.
         */
        override fun hashCode() = 31 * super.hashCode() + text.hashCode()
    }
}
