/*
 * Shows every audience as a check box, checked when it appears in selected. Each change is
 * reported through onCheck or onUncheck, and the caller updates selected and rebuilds.
 */
package com.oa.v2.school.presentation.controller

import android.widget.CheckBox
import com.airbnb.epoxy.Typed2EpoxyController
import com.oa.v2.school.ItemEventAudienceCheckBindingModel_
import com.oa.v2.school.R
import com.oa.v2.school.presentation.main.MainActivity

/**
 * The audiences an event can be sent to, each with a check box; the chosen ones are checked.
 */
class ItemCheckBoxEventAudienceController(private val activity: MainActivity, private val callback: Callback) :
        Typed2EpoxyController<List<String>, ArrayList<String>>() {

    interface Callback {
        fun onCheck(audience: String)
        fun onUncheck(audience: String)
    }

    override fun buildModels(audiences: List<String>, selected: ArrayList<String>) {
        audiences.forEach { audience ->
            val checked = audience in selected
            // checked is fixed when the models are built, so showing a new selection needs a
            // rebuild with the new list.
            ItemEventAudienceCheckBindingModel_().id(audience).audience(audience).checked(checked).onBind { _, holder, _ ->
                holder.dataBinding.root.findViewById<CheckBox>(R.id.chk_event_audience).apply {
                    // The listener is cleared before isChecked is set, so restoring the state on a
                    // recycled box doesn't fire the previous row's callback.
                    setOnCheckedChangeListener(null)
                    text = audience
                    isChecked = checked
                    // The listener is attached after the state is set, so only the user's own taps
                    // reach the callback.
                    setOnCheckedChangeListener { _, isChecked -> if (isChecked) callback.onCheck(audience) else callback.onUncheck(audience) }
                }
            }.addTo(this)
        }
    }
}
