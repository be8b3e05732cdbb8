/*
 * Binds one row of the selected-files list and chooses its icon from the nullable isFile flag.
 * When the flag is true, the icon comes from the file's extension. When it is false, file is
 * loaded as an image. When it is null, the icon is left as it is. The delete button passes file
 * back through the controller's callback.
 */
package com.oa.v2.school.presentation.controller

import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import com.airbnb.epoxy.DataBindingEpoxyModel
import com.airbnb.epoxy.OnModelBoundListener
import com.oa.v2.school.R
import com.oa.v2.school.SelectedSubmittedFileBindingModel_
import com.oa.v2.school.common.loadImage
import org.apache.commons.io.FilenameUtils
import org.jetbrains.anko.find

/**
 * Each listener is bound to a single file path and shares the controller only to reach its
 * callback.
 */
class SelectedSubmitFileOnBound internal constructor(private val file: String, private val controller: SelectedSubmitFileController, private val isFile: Boolean?) : OnModelBoundListener<SelectedSubmittedFileBindingModel_, DataBindingEpoxyModel.DataBindingHolder> {

    override fun onModelBound(model: SelectedSubmittedFileBindingModel_, holder: DataBindingEpoxyModel.DataBindingHolder, position: Int) {
        val dataBinding = holder.dataBinding

        val fileIcon = dataBinding.root.find<ImageView>(R.id.img_file_icon)
        val deleteBtn = dataBinding.root.find<ImageButton>(R.id.imgbtn_delete_file)

        if (isFile == true) {

            // The extension is lowercased so that "Report.PDF" matches "pdf". An unknown
            // extension, or none at all (an empty string), gets the generic file icon.
            when(FilenameUtils.getExtension(file).toLowerCase()){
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

        } else if (isFile == false) {

            // Here file is passed straight to loadImage as the image source.
            fileIcon.loadImage(file, null)
        }

        deleteBtn.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View?) {
                // A null isFile is reported to the callback as false.
                controller.callback.onFileDelete(file, isFile ?: false)
            }
        })

    }
}
