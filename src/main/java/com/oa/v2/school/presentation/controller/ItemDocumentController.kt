package com.oa.v2.school.presentation.controller

import android.view.View
import com.airbnb.epoxy.EpoxyDataBindingLayouts
import com.airbnb.epoxy.Typed4EpoxyController
import com.oa.v2.school.DocumentListBindingModel_
import com.oa.v2.school.DocumentsGridBindingModel_
import com.oa.v2.school.FeedLoadingBindingModel_
import com.oa.v2.school.R
import com.oa.v2.school.domain.entity.DocumentList
import com.oa.v2.school.presentation.main.MainActivity

/**
 * A documents list in the order given, as grid cells (three to a row of the 18-span grid) or list
 * rows, then a loading row while the next page is on its way.
 */
@EpoxyDataBindingLayouts(R.layout.documents_grid, R.layout.document_list)
class ItemDocumentController(activity: MainActivity, val callback: Callback) :
        Typed4EpoxyController<List<DocumentList>, Boolean, Boolean, Boolean>() {

    interface Callback {
        fun onItemClick(view: View, item: DocumentList)
        fun onLongPress(view: View, item: DocumentList)
    }

    override fun buildModels(items: List<DocumentList>, isLoading: Boolean, hasCompleted: Boolean, isGrid: Boolean) {
        items.forEach {
            val id = "${it.isFolder}-${it.fileId}"
            if (isGrid) DocumentsGridBindingModel_().id(id).item(it).onBind(DocumentsGridBoundListener(it, this))
                    .spanSizeOverride { totalSpanCount, _, _ -> totalSpanCount / 3 }.addTo(this)
            else DocumentListBindingModel_().id(id).item(it).onBind(DocumentListBoundListener(it, this)).addTo(this)
        }
        FeedLoadingBindingModel_().id("loading").addIf(isLoading && !hasCompleted, this)
    }
}
