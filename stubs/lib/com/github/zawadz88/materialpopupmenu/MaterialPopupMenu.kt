// Stand-in for material-popup-menu (com.github.zawadz88.materialpopupmenu, not served): the
// popupMenu { section { item { ... } } } builder, shown as a platform PopupMenu whose items run
// their callback; each section is a menu group.
package com.github.zawadz88.materialpopupmenu

import android.content.Context
import android.view.View
import android.widget.PopupMenu

fun popupMenu(init: MaterialPopupMenuBuilder.() -> Unit): MaterialPopupMenu =
        MaterialPopupMenu(MaterialPopupMenuBuilder().apply(init).sections)

class MaterialPopupMenuBuilder {
    internal val sections = mutableListOf<SectionHolder>()

    fun section(init: SectionHolder.() -> Unit) {
        sections.add(SectionHolder().apply(init))
    }

    class SectionHolder {
        internal val items = mutableListOf<ItemHolder>()

        fun item(init: ItemHolder.() -> Unit) {
            items.add(ItemHolder().apply(init))
        }
    }

    class ItemHolder {
        var label: String? = null
        var icon: Int = 0
        /** A sticky item leaves the menu open when chosen. */
        var isSticky: Boolean = false
        var callback: () -> Unit = {}
    }
}

class MaterialPopupMenu internal constructor(private val sections: List<MaterialPopupMenuBuilder.SectionHolder>) {

    fun show(context: Context, anchor: View) {
        val popup = PopupMenu(context, anchor)
        sections.forEachIndexed { group, section ->
            section.items.forEach { item ->
                popup.menu.add(group, View.generateViewId(), 0, item.label).apply {
                    if (item.icon != 0) setIcon(item.icon)
                    setOnMenuItemClickListener {
                        item.callback()
                        if (item.isSticky) popup.show()
                        true
                    }
                }
            }
        }
        popup.show()
    }
}
