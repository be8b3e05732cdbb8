package com.oa.v2.school.presentation.main.documents

import androidx.lifecycle.MutableLiveData
import com.oa.v2.school.common.Progress
import com.oa.v2.school.common.weaken
import com.oa.v2.school.domain.common.RequestType
import com.oa.v2.school.domain.common.ResultCallback
import com.oa.v2.school.domain.documents.DocumentsUseCases
import com.oa.v2.school.domain.entity.DocumentList
import com.oa.v2.school.domain.entity.DocumentProperties
import com.oa.v2.school.presentation.common.BaseViewModel
import com.oa.v2.school.presentation.common.Response
import com.oa.v2.school.presentation.common.ResponseList
import com.oa.v2.school.presentation.common.SingleLiveData
import com.oa.v2.school.presentation.common.Status
import javax.inject.Inject

/**
 * One documents list (the root for DocumentAllFragment, a folder for DocumentFolderFragment) and
 * the changes made to it. The list is paged: documentListLiveData always holds every page loaded
 * so far, and hasCompletedData turns true when a page comes back empty.
 */
class DocumentAllViewModel @Inject constructor(private val documentsUseCases: DocumentsUseCases) : BaseViewModel(), ResultCallback {

    val documentListLiveData = MutableLiveData<ResponseList<DocumentList>>()
    val hasCompletedData = MutableLiveData<Response<Boolean>>()
    val createdFolderLiveData = SingleLiveData<String>().apply { value = "" }
    val docUploadedLiveData = SingleLiveData<String>().apply { value = "" }
    val propertiesLiveData = SingleLiveData<Response<DocumentProperties>>()

    private val documents = arrayListOf<DocumentList>()
    private var folderId: Int? = null
    private var search = ""
    private var page = 0

    /**
     * filter (the root's name for it) and search are the same search text, and null keeps the
     * current one. page 1 or another search text starts the list again; otherwise the next page
     * is added to it. filterId is the folder, null for the root.
     */
    fun getDocuments(filter: String? = null, search: String? = null, filterId: Int? = null, page: Int? = null) {
        val text = filter ?: search ?: this.search
        val next = if (page == 1 || text != this.search) 1 else this.page + 1
        this.search = text
        folderId = filterId
        fetch(documentsUseCases.getDocuments(text, filterId, next), RequestType.DOCUMENTS, weaken(this)) {
            if (next == 1) documents.clear()
            documents.addAll(it.data ?: emptyList())
            this.page = next
            hasCompletedData.value = Response.success(it.data.isNullOrEmpty())
            documentListLiveData.value = ResponseList.successList(ArrayList(documents), it.msg)
        }
    }

    /**
     * Staff (employees, admins, sub-admins) may upload, create folders, rename and delete.
     */
    fun hasAccessUploadingDocs() = preferences.userType.let { it == 2 || it == 3 || it == 4 }

    fun createFolder(name: String, parentId: Int? = null) {
        fetch(documentsUseCases.createFolder(name, parentId), RequestType.CREATE_FOLDER, weaken(this)) {
            progressLiveData.value = null
            createdFolderLiveData.value = it.msg
            getDocuments(filterId = parentId, page = 1)
        }
    }

    /**
     * files are local paths; fId is the folder they go into, null for the root.
     */
    fun uploadDocuments(files: ArrayList<String>, fId: Int? = null) {
        fetch(documentsUseCases.uploadDocuments(files, fId), RequestType.UPLOAD_DOCUMENTS, weaken(this)) {
            progressLiveData.value = null
            docUploadedLiveData.value = it.msg
            getDocuments(filterId = fId, page = 1)
        }
    }

    fun renameDocument(item: DocumentList, name: String) {
        fetch(documentsUseCases.renameDocument(item.fileId, item.isFolder == 1, name), RequestType.RENAME_DOCUMENT, weaken(this)) {
            progressLiveData.value = null
            infoLiveData.value = it.msg
            getDocuments(filterId = folderId, page = 1)
        }
    }

    fun deleteDocument(fileId: Int, isFolder: Boolean) {
        fetch(documentsUseCases.deleteDocument(fileId, isFolder), RequestType.DELETE_DOCUMENT, weaken(this)) {
            progressLiveData.value = null
            infoLiveData.value = it.msg
            getDocuments(filterId = folderId, page = 1)
        }
    }

    fun getProperties(item: DocumentList) {
        fetch(documentsUseCases.getProperties(item.fileId, item.isFolder == 1), RequestType.DOCUMENT_PROPERTIES, weaken(this)) {
            progressLiveData.value = null
            propertiesLiveData.value = it
        }
    }

    /**
     * The list's own requests show as a loading list; the others as a progress dialog.
     */
    override fun onRequestStart(requestType: RequestType) {
        when (requestType) {
            RequestType.DOCUMENTS -> documentListLiveData.value = ResponseList(Status.LOADING, null, null, null)
            RequestType.CREATE_FOLDER -> progressLiveData.value = Progress("Creating folder...", true, false)
            RequestType.UPLOAD_DOCUMENTS -> progressLiveData.value = Progress("Uploading...", true, false)
            RequestType.RENAME_DOCUMENT -> progressLiveData.value = Progress("Renaming...", true, false)
            RequestType.DELETE_DOCUMENT -> progressLiveData.value = Progress("Deleting...", true, false)
            else -> progressLiveData.value = Progress("Loading...", true, false)
        }
    }

    override fun onRequestError(requestType: RequestType, error: Throwable) {
        if (requestType == RequestType.DOCUMENTS) {
            documentListLiveData.value = ResponseList.errorList(error, null)
        } else {
            progressLiveData.value = null
        }
        errorLiveData.value = error.message
    }
}
