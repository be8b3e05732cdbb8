/*
 * Lists by name the users in the feed view model's counter for one post. newInstance packs the
 * feed type, post id, log type and an optional class id into the arguments. onViewCreated observes
 * counterLiveData and then asks previewAttachment for that post. Injection in onAttach has to run
 * before the lazy viewModel is first read.
 */
package com.oa.v2.school.presentation.main.feed

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.oa.v2.school.di.OAViewModelFactory
import com.oa.v2.school.presentation.common.BaseFragment
import dagger.android.support.AndroidSupportInjection
import javax.inject.Inject

/**
 * COUNTER_VIEW: who viewed a post's attachments (logType 1) or liked it (0), by name.
 */
class CounterViewFragment : BaseFragment() {

    @Inject
    lateinit var viewModelFactory: OAViewModelFactory<FeedViewModel>
    private val viewModel by lazy { ViewModelProviders.of(this, viewModelFactory)[FeedViewModel::class.java] }

    override fun onAttach(context: Context) {
        AndroidSupportInjection.inject(this)
        super.onAttach(context)
    }

    /**
     * The view is a bare ListView, which onViewCreated casts back to set its adapter.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
            ListView(requireContext()).apply { setBackgroundColor(Color.WHITE) }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Each counter replaces the adapter; a null counter, or one without users, shows an empty
        // list.
        viewModel.counterLiveData.observe(viewLifecycleOwner, Observer { counter ->
            (view as ListView).adapter = ArrayAdapter(requireContext(), android.R.layout.simple_list_item_1, counter?.users.orEmpty().map { it.name })
        })
        val args = arguments!!
        // Only FeedFragment.CLASSFEED maps to "classfeed", any other type to "home". logType is
        // sent as text, and a stored 0 class id turns back into null.
        viewModel.previewAttachment(if (args.getInt("type") == FeedFragment.CLASSFEED) "classfeed" else "home", args.getLong("postId"),
                args.getInt("logType").toString(), args.getLong("classId").takeIf { it != 0L })
    }

    companion object {
        /**
         * A null classId is stored as 0L, because putLong takes no null.
         */
        fun newInstance(type: Int, postId: Long, logType: Int, classId: Long?) = CounterViewFragment().apply {
            arguments = Bundle().apply { putInt("type", type); putLong("postId", postId); putInt("logType", logType); putLong("classId", classId ?: 0L) }
        }
    }
}
