/*
 * Calls the documents API with the fixed api and module names and turns each reply into the app's
 * response types. Every call fails the Observable with the server's message when status is
 * anything but 1. On success it carries the data, or None for actions, with "Success!" when the
 * server sends no message. Uploads are built by hand as one multipart request.
 */
package com.oa.v2.school.data.repo.documents

import com.oa.v2.school.AppDelegate
import com.oa.v2.school.common.getMimeType
import com.oa.v2.school.common.handle
import com.oa.v2.school.common.handleList
import com.oa.v2.school.data.api.DocumentsAPI
import com.oa.v2.school.domain.entity.None
import com.oa.v2.school.presentation.common.Response
import io.reactivex.Observable
import java.io.File
import javax.inject.Inject
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

/**
 * The school's documents on the server. A refusal fails with the server's message.
 */
class DocumentsRepoImpl @Inject constructor(private val documentsAPI: DocumentsAPI) : DocumentsRepo {

    override fun getDocuments(uid: Long?, auth: Int?, search: String, folderId: Int?, page: Int) =
            documentsAPI.getDocuments(API, MODULE, "getDocuments", uid, auth, AppDelegate.SCHOOL_ID, folderId, search, page).flatMap {
                // A successful reply with no data yields an empty list, not an error.
                if (it.status != 1) Observable.error(Throwable(it.message))
                else handleList(it.data ?: emptyList(), it.message ?: "Success!")
            }

    override fun createFolder(uid: Long?, auth: Int?, name: String, parentId: Int?) =
            documentsAPI.createFolder(API, MODULE, "createFolder", uid, auth, AppDelegate.SCHOOL_ID, name, parentId)
                    .flatMap { done(it.status, it.message) }

    /**
     * One multipart post: the fields that have a value, and every file under files[].
     */
    override fun uploadDocuments(uid: Long?, auth: Int?, files: List<String>, folderId: Int?): Observable<Response<None>> {
        // Null values are left out instead of being sent as the text "null". For example, with no
        // folderId the request has no folder_id part.
        val fields = listOf("api" to API, "module" to MODULE, "function" to "uploadDocuments", "uid" to uid,
                "auth" to auth, "school_id" to AppDelegate.SCHOOL_ID, "folder_id" to folderId)
                .filter { it.second != null }
                .associate { it.first to RequestBody.create(MediaType.parse("text/plain"), it.second.toString()) }
        // Each path becomes a File that okhttp reads when the request is written. A missing file
        // therefore fails at send time, not here.
        val parts = files.map { File(it) }.map {
            // Every part uses the field name files[] and the file's own name. Its content type
            // comes from getMimeType on that name.
            MultipartBody.Part.createFormData("files[]", it.name, RequestBody.create(MediaType.parse(getMimeType(it.name)), it))
        }
        return documentsAPI.uploadDocuments(fields, parts).flatMap { done(it.status, it.message) }
    }

    /**
     * isFolder is sent as 1 for a folder and 0 for a file. Rename, delete and properties send no
     * school id.
     */
    override fun renameDocument(uid: Long?, auth: Int?, fileId: Int, isFolder: Boolean, name: String) =
            documentsAPI.renameDocument(API, MODULE, "renameDocument", uid, auth, fileId, if (isFolder) 1 else 0, name)
                    .flatMap { done(it.status, it.message) }

    override fun deleteDocument(uid: Long?, auth: Int?, fileId: Int, isFolder: Boolean) =
            documentsAPI.deleteDocument(API, MODULE, "deleteDocument", uid, auth, fileId, if (isFolder) 1 else 0)
                    .flatMap { done(it.status, it.message) }

    override fun getProperties(uid: Long?, auth: Int?, fileId: Int, isFolder: Boolean) =
            documentsAPI.getProperties(API, MODULE, "getProperties", uid, auth, fileId, if (isFolder) 1 else 0).flatMap {
                val properties = it.data
                // Unlike done, a success with null data is also an error, because there are no
                // properties to return.
                if (it.status != 1 || properties == null) Observable.error(Throwable(it.message))
                else handle(properties, it.message ?: "Success!")
            }

    /**
     * Shared result of the action calls: a status that is null or other than 1 fails with the
     * server's message; otherwise the result is None.
     */
    private fun done(status: Int?, message: String?): Observable<Response<None>> =
            if (status != 1) Observable.error(Throwable(message)) else handle(None(), message ?: "Success!")

    companion object {
        private const val API = "Documents"
        private const val MODULE = "Files"
    }
}
