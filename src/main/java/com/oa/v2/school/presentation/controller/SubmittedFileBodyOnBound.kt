/*
 * Binds one row of a submitted file and sets its icon and preview action. A file of type 1 has its
 * file value loaded as an image. For any other type, the icon is chosen from the extension of alt,
 * not of file. Tapping the preview button sends a target to the controller's callback, and that
 * target depends on the same type and extension checks.
 */
package com.oa.v2.school.presentation.controller

import android.net.Uri
import android.view.View
import android.widget.ImageView
import com.airbnb.epoxy.DataBindingEpoxyModel
import com.airbnb.epoxy.OnModelBoundListener
import com.oa.v2.school.R
import com.oa.v2.school.SubmittedFileBodyBindingModel_
import com.oa.v2.school.common.loadImage
import com.oa.v2.school.domain.entity.File
import org.apache.commons.io.FilenameUtils
import org.jetbrains.anko.find

/**
 * Each listener captures a single File entity and uses the controller only to reach its callback.
 */
class SubmittedFileBodyOnBound internal constructor(private val file: File, private val controller: SubmittedFileBodyController) : OnModelBoundListener<SubmittedFileBodyBindingModel_, DataBindingEpoxyModel.DataBindingHolder> {

    override fun onModelBound(model: SubmittedFileBodyBindingModel_, holder: DataBindingEpoxyModel.DataBindingHolder, position: Int) {

        val dataBinding = holder.dataBinding

        val fileIcon = dataBinding.root.find<ImageView>(R.id.img_icon_file)
        val btnPreview = dataBinding.root.find<ImageView>(R.id.file_preview)

        // Type 1 files show the file content itself as the icon.
        if (file.type == 1) {
            if (file.type == 1) {
                fileIcon.loadImage(file.file, null)
            }
        } else {

            // The extension comes from alt, so "Report.DOCX" in alt gets the Word icon whatever
            // file holds. An empty or unknown extension falls back to the generic icon.
            when(FilenameUtils.getExtension(file.alt).toLowerCase()){
                "xls" ->
                    fileIcon.setImageResource(R.drawable.file_excel_box)
                "xlsx" ->
                fileIcon.setImageResource(R.drawable.file_excel_box)

                "docx" ->
                    fileIcon.setImageResource(R.drawable.file_word_box)
                "doc" ->
                    fileIcon.setImageResource(R.drawable.file_word_box)

                "pptx" ->
                    fileIcon.setImageResource(R.drawable.file_powerpoint_box)

                "ppt" ->
                    fileIcon.setImageResource(R.drawable.file_powerpoint_box)

                "pdf" ->
                    fileIcon.setImageResource(R.drawable.file_pdf_box)

                else ->
                    fileIcon.setImageResource(R.drawable.file)
            }

        }

        // Type 1 and pdf files are previewed from file.file directly. Other documents are passed
        // to the Google Docs viewer with file.file encoded as its url value.
        btnPreview.setOnClickListener(object : View.OnClickListener {
            // Runs the same type check as the icon step so that image files skip the extension
            // lookup.
            override fun onClick(view: View?) {
                if (file.type == 1) {
                    controller.callback.onPreview(file.file)
                } else {
                    when (FilenameUtils.getExtension(file.alt).toLowerCase()) {
                        "pdf" -> {
                            controller.callback.onPreview(file.file)
                        }
                        else -> {
                            // Uri.encode percent-escapes characters such as ':' and '/', so the
                            // whole file value stays inside the single url parameter.
                            val googleView = "https://docs.google.com/gview?url=" + Uri.encode(file.file)
                            controller.callback.onPreview(googleView)
                        }
                    }
                }
            }
        })

    }
}
