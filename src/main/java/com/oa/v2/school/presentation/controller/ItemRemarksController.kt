/*
 * Shows one row per remark with its name, grade and remark text, and has no callbacks.
 */
package com.oa.v2.school.presentation.controller

import com.airbnb.epoxy.EpoxyDataBindingLayouts
import com.airbnb.epoxy.TypedEpoxyController
import com.oa.v2.school.ItemRemarksBindingModel_
import com.oa.v2.school.R
import com.oa.v2.school.domain.entity.Remarks
import com.oa.v2.school.presentation.main.MainActivity

/**
 * The teacher's remarks and grades on a post's submission.
 */
@EpoxyDataBindingLayouts(R.layout.item_remarks)
class ItemRemarksController(private val activity: MainActivity) : TypedEpoxyController<List<Remarks>>() {

    override fun buildModels(list: List<Remarks>) {
        // A remark without an id uses its list position instead, e.g. the third item gets 2.
        list.forEachIndexed { i, item ->
            ItemRemarksBindingModel_().id(item.id ?: i.toLong()).name(item.name).grade(item.grade).remarks(item.remarks).addTo(this)
        }
    }
}
