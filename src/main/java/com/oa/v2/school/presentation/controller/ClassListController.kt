/*
 * Builds one Epoxy model per class on each setData, keyed by class id, and routes taps on a row,
 * on its code and on its delete or leave label to the Callback. Rows rebind only when a model's
 * equality changes.
 */
package com.oa.v2.school.presentation.controller

import android.view.View
import android.widget.TextView
import com.airbnb.epoxy.EpoxyModel
import com.airbnb.epoxy.TypedEpoxyController
import com.oa.v2.school.R
import com.oa.v2.school.domain.entity.ClassItem

/**
 * The classes tab's rows: a class's name (tap to enter), its code, and delete (its teacher) or
 * leave.
 */
class ClassListController(private val callback: Callback) : TypedEpoxyController<List<ClassItem>>() {

    interface Callback {
        fun onEnter(classItem: ClassItem)
        fun onCode(classItem: ClassItem)
        fun onDelete(classItem: ClassItem)
    }

    /**
     * Ids keep rows stable across rebuilds; a class with a null id gets 0L.
     */
    override fun buildModels(classes: List<ClassItem>) = classes.forEach { ClassModel(it).id(it.id ?: 0L).addTo(this) }

    private inner class ClassModel(private val classItem: ClassItem) : EpoxyModel<View>() {
        override fun getDefaultLayout() = R.layout.item_class

        override fun bind(view: View) {
            view.findViewById<TextView>(R.id.txt_class_name).text = classItem.className
            // owner == 1 shows the delete label, and any other value, null included, shows leave;
            // the same view calls onDelete either way.
            view.findViewById<TextView>(R.id.txt_class_delete).setText(if (classItem.owner == 1) R.string.class_delete_btn else R.string.class_leave_btn)
            view.setOnClickListener { callback.onEnter(classItem) }
            view.findViewById<View>(R.id.txt_class_code).setOnClickListener { callback.onCode(classItem) }
            view.findViewById<View>(R.id.txt_class_delete).setOnClickListener { callback.onDelete(classItem) }
        }

        /**
         * Equality, and so Epoxy's choice to rebind, covers only the class name and owner beyond
         * what EpoxyModel compares; a change in any other field keeps the old binding.
         */
        override fun equals(other: Any?) = other is ClassModel && other.classItem.className == classItem.className &&
                other.classItem.owner == classItem.owner && super.equals(other)

        /**
         * Only the name is mixed in, which stays consistent with equals because equal models have
         * equal names.
         */
        override fun hashCode() = 31 * super.hashCode() + classItem.className.hashCode()
    }
}
