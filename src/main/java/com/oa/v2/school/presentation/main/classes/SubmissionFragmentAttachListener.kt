/*
 * Handles a tap on attach by asking for storage read permission through the fragment's
 * rxPermissions. When it is granted, a bottom sheet opens with a photo choice and a file choice.
 * Each choice closes the sheet before it starts the picker with the fragment's own request code,
 * so that the fragment can tell the two results apart.
 */
package com.oa.v2.school.presentation.main.classes

import android.Manifest
import android.view.View
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.oa.v2.school.R
import droidninja.filepicker.FilePickerBuilder

/**
 * Attach file: once storage may be read, the upload sheet picks photos or documents, which come
 * back to the fragment's onActivityResult.
 */
class SubmissionFragmentAttachListener(private val fragment: SubmissionFragment) : View.OnClickListener {

    override fun onClick(view: View?) {
        // When permission is denied, no sheet opens and nothing else is shown.
        fragment.rxPermissions.request(Manifest.permission.READ_EXTERNAL_STORAGE).subscribe { granted ->
            if (granted) {
                val sheet = BottomSheetDialog(fragment.requireContext())
                sheet.setContentView(R.layout.dialog_for_attachment)
                sheet.findViewById<View>(R.id.ll_image_upload)?.setOnClickListener {
                    sheet.dismiss()
                    FilePickerBuilder.getInstance().pickPhoto(fragment, fragment.REQUEST_PHOTO)
                }
                sheet.findViewById<View>(R.id.ll_file_upload)?.setOnClickListener {
                    sheet.dismiss()
                    FilePickerBuilder.getInstance().pickFile(fragment, fragment.REQUEST_FILE)
                }
                sheet.show()
            }
        }
    }
}
