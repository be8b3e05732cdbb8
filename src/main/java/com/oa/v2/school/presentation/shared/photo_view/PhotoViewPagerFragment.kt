/*
 * Shows a list of photo strings in a ViewPager, starting on a chosen page, with a shared-element
 * move transition on entry. newInstance packs the index, photo list and id into the arguments,
 * which onViewCreated reads back to build the adapter, so the fragment must be created through
 * newInstance. When its view is destroyed, the main activity's app bar is shown again.
 */
package com.oa.v2.school.presentation.shared.photo_view

import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.transition.TransitionInflater
import androidx.viewpager.widget.ViewPager

import com.oa.v2.school.R
import com.oa.v2.school.common.visible
import com.oa.v2.school.presentation.common.BaseFragment

class PhotoViewPagerFragment : BaseFragment() {

    companion object {
        fun newInstance(currentItem: Int, photos: List<String>, id: String): PhotoViewPagerFragment {
            return with(PhotoViewPagerFragment()) {
                arguments = Bundle().apply {
                    putInt("currentItem", currentItem)
                    putStringArray("photos", photos.toTypedArray())
                    putString("id", id)
                }
                return@with this
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The enter transition stays on hold until startPostponedEnterTransition is called for
        // this fragment.
        postponeEnterTransition()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            sharedElementEnterTransition = TransitionInflater.from(context)
                    .inflateTransition(android.R.transition.move)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_photo_view_pager, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val currentItem = arguments?.getInt("currentItem")
        // Missing arguments make these !! asserts throw; a missing currentItem key alone yields 0
        // from getInt.
        val photos: List<String> = arguments?.getStringArray("photos")?.toList()!!
        val id: String = arguments?.getString("id")!!
        val photoViewPagerAdapter = PhotoViewPagerAdapter(childFragmentManager, photos, id)

        view.findViewById<ViewPager>(R.id.photo_view_pager).apply {
            adapter = photoViewPagerAdapter
            setCurrentItem(currentItem!!)
        }
    }

    /**
     * Delegates to the main activity's navigator; if getMainActivity returns null, nothing happens
     * and the result is null.
     */
    fun forceBack() = getMainActivity()?.navigator?.forceBack()

    override fun onDestroyView() {
        getMainActivity()?.appBar?.visible()
        super.onDestroyView()
    }
}
