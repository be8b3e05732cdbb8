/*
 * Gives a document grid cell its icon and tap handlers, following the same rules as the list row
 * but looking up the ll_doc_grid container. Each bind resets the icon and replaces both listeners,
 * so whatever the recycled cell held before is overwritten for this item.
 */
package com.oa.v2.school.presentation.controller

import android.widget.ImageView
import android.widget.LinearLayout

import com.airbnb.epoxy.DataBindingEpoxyModel
import com.airbnb.epoxy.OnModelBoundListener
import com.oa.v2.school.DocumentsGridBindingModel_
import com.oa.v2.school.R
import com.oa.v2.school.common.loadImage
import com.oa.v2.school.domain.entity.DocumentList

import org.apache.commons.io.FilenameUtils

internal class DocumentsGridBoundListener(private val item: DocumentList,
                                private val controller: ItemDocumentController) : OnModelBoundListener<DocumentsGridBindingModel_, DataBindingEpoxyModel.DataBindingHolder>{
    override fun onModelBound(model: DocumentsGridBindingModel_?, holder: DataBindingEpoxyModel.DataBindingHolder, position: Int) {
        val img = holder.dataBinding.root.findViewById<ImageView>(R.id.img_doc)
        val layout = holder.dataBinding.root.findViewById<LinearLayout>(R.id.ll_doc_grid)
        // The folder check comes first, so an item with isFolder 1 shows the folder icon whatever
        // its file data holds.
        if (item.isFolder == 1) {
            img.setImageResource(R.drawable.ic_folder_light_blue)
        } else {
            if (item?.file?.ftype == 1) {
                loadImage(img, item.file.file!!, 100, 100, false)
            }
            else {
                // Paired extensions share an icon: "doc" and "docx" both give the Word box, "xls"
                // and "xlsx" the Excel box, "ppt" and "pptx" the PowerPoint box. A name with no
                // extension yields an empty string, matches nothing and gets the plain file icon.
                when (FilenameUtils.getExtension(item.name).toLowerCase()) {
                    "pdf" -> img.setImageResource(R.drawable.file_pdf_box)
                    "docx" -> img.setImageResource(R.drawable.file_word_box)
                    "doc" -> img.setImageResource(R.drawable.file_word_box)
                    "xlsx" -> img.setImageResource(R.drawable.file_excel_box)
                    "xls" -> img.setImageResource(R.drawable.file_excel_box)
                    "pptx" -> img.setImageResource(R.drawable.file_powerpoint_box)
                    "ppt" -> img.setImageResource(R.drawable.file_powerpoint_box)
                    "txt" -> img.setImageResource(R.drawable.file_text_box)
                    else -> img.setImageResource(R.drawable.file)
                }
            }
        }
        layout.setOnClickListener {
            controller.callback.onItemClick(it, item)
        }
        // A long press goes to onLongPress and is reported as handled.
        layout.setOnLongClickListener {
            controller.callback.onLongPress(it, item)
            true
        }
    }
}
