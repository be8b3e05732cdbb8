/*
 * Turns the picked image paths into one row each, showing the image loaded from a file URI and a
 * remove button. A tap on remove reports that row's position through Callback.onRemove. The caller
 * keeps the list and should call setData again after a removal so the positions stay in step.
 */
package com.oa.v2.school.presentation.controller

import android.widget.ImageButton
import android.widget.ImageView
import com.airbnb.epoxy.TypedEpoxyController
import com.oa.v2.school.FeedLocalImageBindingModel_
import com.oa.v2.school.R
import com.oa.v2.school.common.loadImage
import com.oa.v2.school.presentation.main.MainActivity

/**
 * The images picked for a new post, each with a remove button.
 */
class FeedLocalImagesController(private val activity: MainActivity, private val callback: Callback) : TypedEpoxyController<List<String>>() {

    /**
     * The index is a position in the list last passed to setData, so the caller removes from that
     * same list.
     */
    interface Callback {
        fun onRemove(index: Int)
    }

    /**
     * Epoxy calls this with the list given to setData, and each path becomes one model.
     */
    override fun buildModels(paths: List<String>) {
        // The id pairs the path with its position, so the same file picked twice still gets two
        // distinct ids.
        paths.forEachIndexed { index, path ->
            FeedLocalImageBindingModel_().id(path, index.toLong()).path(path).onBind { _, holder, _ ->
                val root = holder.dataBinding.root
                root.findViewById<ImageView>(R.id.img_local_image).loadImage("file://$path", null)
                // The listener is set again on every bind, so a recycled view reports the index of
                // the row it now shows.
                root.findViewById<ImageButton>(R.id.imgbtn_remove_image).setOnClickListener { callback.onRemove(index) }
            }.addTo(this)
        }
    }
}
