/*
 * Turns the handed-in files into Epoxy rows. Each row's label is the file's alt text, and its bind
 * listener gets the file and this controller. setData(list) leads to the buildModels call.
 */
package com.oa.v2.school.presentation.controller

import com.airbnb.epoxy.EpoxyDataBindingLayouts
import com.airbnb.epoxy.TypedEpoxyController
import com.oa.v2.school.R
import com.oa.v2.school.SubmittedFileBodyBindingModel_
import com.oa.v2.school.domain.entity.File

/**
 * The files handed in for a post, each with its preview button.
 */
@EpoxyDataBindingLayouts(R.layout.submitted_file_body)
class SubmittedFileBodyController(val callback: Callback) : TypedEpoxyController<List<File>>() {

    interface Callback {
        fun onPreview(url: String?)
    }

    override fun buildModels(files: List<File>) {
        // The row id combines the file with its index, so the same file listed twice still gets
        // two distinct ids.
        files.forEachIndexed { i, file ->
            SubmittedFileBodyBindingModel_().id(file.file, i.toLong()).name(file.alt).onBind(SubmittedFileBodyOnBound(file, this)).addTo(this)
        }
    }
}
