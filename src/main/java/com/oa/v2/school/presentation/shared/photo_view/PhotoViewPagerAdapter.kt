/*
 * Feeds the photo list to a ViewPager; only the current page is resumed, and the others stay
 * started.
 */
package com.oa.v2.school.presentation.shared.photo_view

import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

/**
 * One PhotoViewFragment per photo of the post (id).
 */
class PhotoViewPagerAdapter(fm: FragmentManager, private val photos: List<String>, private val id: String) :
        FragmentStatePagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    /**
     * The transition name is id followed by position, e.g. id "42" at position 3 gives "423".
     */
    override fun getItem(position: Int) = PhotoViewFragment.newInstance(photos[position], "$id$position")

    override fun getCount() = photos.size
}
