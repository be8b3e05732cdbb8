/*
 * Builds one Epoxy row for each picked path. The row id is the full path, the label is only the
 * file name, and the bind listener gets the path, this controller and the isFile flag.
 * setData(files, isFile) leads to the buildModels call.
 */
package com.oa.v2.school.presentation.controller

import com.airbnb.epoxy.EpoxyDataBindingLayouts
import com.airbnb.epoxy.Typed2EpoxyController
import com.oa.v2.school.R
import com.oa.v2.school.SelectedSubmittedFileBindingModel_
import com.oa.v2.school.presentation.main.MainActivity
import org.apache.commons.io.FilenameUtils

/**
 * The files (isFile) or photos picked for a submission, each with its remove button.
 */
@EpoxyDataBindingLayouts(R.layout.selected_submitted_file)
class SelectedSubmitFileController(private val activity: MainActivity, val callback: Callback) : Typed2EpoxyController<List<String>, Boolean>() {

    interface Callback {
        fun onFileDelete(file: String?, isFile: Boolean)
    }

    override fun buildModels(files: List<String>, isFile: Boolean) {
        // FilenameUtils.getName keeps only what follows the last slash or backslash, so
        // /storage/docs/report.pdf shows as report.pdf.
        files.forEach { file ->
            SelectedSubmittedFileBindingModel_().id(file).name(FilenameUtils.getName(file))
                    .onBind(SelectedSubmitFileOnBound(file, this, isFile)).addTo(this)
        }
    }
}
