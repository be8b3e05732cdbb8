package com.oa.v2.school.presentation.main.documents

import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Observer
import com.oa.v2.school.R
import com.oa.v2.school.common.askDialog
import com.oa.v2.school.common.fullDateToStr
import com.oa.v2.school.common.getFileSize
import com.oa.v2.school.common.inputDialog
import com.oa.v2.school.domain.entity.DocumentList
import com.oa.v2.school.domain.entity.DocumentProperties
import io.reactivex.functions.Consumer

/**
 * The search field's text (delivered off the main thread) runs the screen's search on the main
 * thread.
 */
class SearchTextConsumer private constructor(private val onFilter: (String) -> Unit) : Consumer<String> {
    constructor(fragment: DocumentAllFragment) : this(fragment::onFilter)
    constructor(fragment: DocumentFolderFragment) : this(fragment::onFilter)

    override fun accept(text: String) {
        Handler(Looper.getMainLooper()).post { onFilter(text) }
    }
}

/**
 * The search button beside the field searches for its text at once.
 */
class FilterClickListener(private val fragment: DocumentAllFragment) : View.OnClickListener {
    override fun onClick(v: View) {
        fragment.onFilter(fragment.requireView().findViewById<EditText>(R.id.edt_search_all).text.toString().trimStart())
    }
}

/**
 * Downloads a file; a folder has no file to download.
 */
internal class DownloadFileAction(private val fragment: DocumentFolderFragment, private val item: DocumentList) : () -> Unit {
    override fun invoke() {
        if (item.isFolder != 1) fragment.startDownloading(item.file.file!!, item.file.fname!!)
    }
}

/**
 * Asks for the new name, starting from the current one.
 */
internal class RenameFolderAction(private val fragment: DocumentFolderFragment, private val item: DocumentList) : () -> Unit {
    override fun invoke() {
        fragment.inputDialog("Rename", null, "Rename", "Cancel", false) {
            fragment.mainActivity?.navigator?.hideKeyboard()
            fragment.viewModel.renameDocument(item, it)
        }.findViewById<EditText>(R.id.dialog_field)?.setText(item.name)
    }
}

/**
 * Loads the item's properties from the server and shows them in a dialog.
 */
internal class PropertyDialogueAction(private val fragment: DocumentFolderFragment, private val item: DocumentList) : () -> Unit {
    override fun invoke() {
        fragment.viewModel.propertiesLiveData.run {
            removeObservers(fragment.viewLifecycleOwner)
            observe(fragment.viewLifecycleOwner, Observer { it.data?.let(::show) })
        }
        fragment.viewModel.getProperties(item)
    }

    private fun show(p: DocumentProperties) {
        val lines = listOfNotNull("Type: ${p.type}", p.size?.let { "Size: ${getFileSize(it)}" }, p.contents?.let { "Contents: $it items" },
                "Location: ${p.location}", "Owner: ${p.owner}", "Created: ${fullDateToStr(p.dateCreated, "MMM dd, yyyy h:mm a")}")
        AlertDialog.Builder(fragment.requireContext()).setTitle(p.name).setMessage(lines.joinToString("\n"))
                .setPositiveButton("OK", null).show()
    }
}

/**
 * Deletes the file or folder (with everything in it) once confirmed.
 */
internal class DeleteFileAction(private val fragment: DocumentFolderFragment, private val fileId: Int, private val isFolder: Boolean) : () -> Unit {
    override fun invoke() {
        fragment.askDialog(if (isFolder) "Delete this folder and everything in it?" else "Delete this file?", "Delete", "Delete", "Cancel") {
            fragment.viewModel.deleteDocument(fileId, isFolder)
        }
    }
}
