/*
 * Opens a non-photo document for the long-press Open item the same way onItemClick does: a PDF URL
 * goes straight to a viewer app, and other extensions open through a web document viewer.
 */
package com.oa.v2.school.presentation.main.documents

import android.content.Intent
import android.net.Uri
import com.oa.v2.school.domain.entity.DocumentList
import org.apache.commons.io.FilenameUtils

internal class OpenDocumentFileAction(private val fragment: DocumentFolderFragment, private val item: DocumentList):() -> Unit {
    /**
     * The fragment must be attached, since mainActivity is dereferenced with !!.
     */
    override fun invoke() {
        when(FilenameUtils.getExtension(item.file.file).toLowerCase()) {
            "pdf" -> { fragment.mainActivity!!.apply {
                startActivity(Intent(Intent.ACTION_VIEW).apply {
                    data = Uri.parse(item.file.file)
                })
            } } else -> { fragment.mainActivity!!.apply {
                startActivity(Intent(Intent.ACTION_VIEW).apply {
                    data = Uri.parse("https://docs.google.com/gview?url=${Uri.encode(item.file.file)}")
                })
            } }
        }
    }
}
