/*
 * Shows one photo, given as a string in the arguments, in a PhotoView under a given transition
 * name, so the pager's shared-element transition can land on it.
 */
package com.oa.v2.school.presentation.shared.photo_view

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import com.github.chrisbanes.photoview.PhotoView
import com.oa.v2.school.R
import com.oa.v2.school.common.loadImage

/**
 * One photo of PhotoViewPagerFragment; it lets the pager's postponed transition start, and a tap
 * closes the pager.
 */
class PhotoViewFragment : Fragment() {

    companion object {
        /**
         * The values go in arguments rather than fields, so they survive the fragment being
         * recreated.
         */
        fun newInstance(photo: String, transitionName: String) = PhotoViewFragment().apply {
            arguments = Bundle().apply {
                putString("photo", photo)
                putString("transitionName", transitionName)
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflater.inflate(R.layout.fragment_photo_view, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.findViewById<PhotoView>(R.id.img_photo_view).apply {
            // The name is set before the image loads and before the postponed transition is
            // released, so the transition finds this view.
            ViewCompat.setTransitionName(this, arguments?.getString("transitionName"))
            loadImage(arguments?.getString("photo"), null)
            setOnClickListener { (parentFragment as? PhotoViewPagerFragment)?.forceBack() }
        }
        // Every page created calls this; without it the pager's postponed enter transition would
        // not start.
        parentFragment?.startPostponedEnterTransition()
    }
}
