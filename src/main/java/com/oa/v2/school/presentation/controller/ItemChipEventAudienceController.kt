/*
 * Shows each selected audience as a chip with its name and a remove button, and the name is also
 * the model id.
 */
package com.oa.v2.school.presentation.controller

import android.widget.ImageButton
import android.widget.TextView
import com.airbnb.epoxy.TypedEpoxyController
import com.oa.v2.school.ItemEventAudienceChipBindingModel_
import com.oa.v2.school.R
import com.oa.v2.school.presentation.main.MainActivity

/**
 * The audiences chosen for an event, each with a remove button.
 */
class ItemChipEventAudienceController(private val activity: MainActivity, private val callback: Callback) :
        TypedEpoxyController<List<String>>() {

    interface Callback {
        fun onRemove(audience: String)
    }

    override fun buildModels(selected: List<String>) {
        selected.forEach { audience ->
            ItemEventAudienceChipBindingModel_().id(audience).audience(audience).onBind { _, holder, _ ->
                val root = holder.dataBinding.root
                root.findViewById<TextView>(R.id.txt_audience_chip).text = audience
                // Removal is keyed on the audience name, so it doesn't depend on the row's
                // position.
                root.findViewById<ImageButton>(R.id.imgbtn_remove_audience).setOnClickListener { callback.onRemove(audience) }
            }.addTo(this)
        }
    }
}
