/*
 * Declares the document store calls: a paged, searchable listing of a folder, creating a folder
 * and uploading local files. It also covers renaming, deleting and reading the properties of one
 * item.
 */
package com.oa.v2.school.data.repo.documents

import com.oa.v2.school.domain.entity.DocumentList
import com.oa.v2.school.domain.entity.DocumentProperties
import com.oa.v2.school.domain.entity.None
import com.oa.v2.school.presentation.common.Response
import com.oa.v2.school.presentation.common.ResponseList
import io.reactivex.Observable

interface DocumentsRepo {
    fun getDocuments(uid: Long?, auth: Int?, search: String, folderId: Int?, page: Int): Observable<ResponseList<DocumentList>>

    fun createFolder(uid: Long?, auth: Int?, name: String, parentId: Int?): Observable<Response<None>>

    /**
     * files are local file paths, and folderId is the target folder.
     */
    fun uploadDocuments(uid: Long?, auth: Int?, files: List<String>, folderId: Int?): Observable<Response<None>>

    /**
     * The last three calls take isFolder along with the id, because a file and a folder are named
     * the same way.
     */
    fun renameDocument(uid: Long?, auth: Int?, fileId: Int, isFolder: Boolean, name: String): Observable<Response<None>>

    fun deleteDocument(uid: Long?, auth: Int?, fileId: Int, isFolder: Boolean): Observable<Response<None>>

    fun getProperties(uid: Long?, auth: Int?, fileId: Int, isFolder: Boolean): Observable<Response<DocumentProperties>>
}
