/*
 * Declares the documents operations the screens call, each returning an RxJava Observable. Listing
 * yields a ResponseList of DocumentList entries, properties yield a DocumentProperties, and every
 * write call carries None as its data.
 */
package com.oa.v2.school.domain.documents

import com.oa.v2.school.domain.entity.DocumentList
import com.oa.v2.school.domain.entity.DocumentProperties
import com.oa.v2.school.domain.entity.None
import com.oa.v2.school.presentation.common.Response
import com.oa.v2.school.presentation.common.ResponseList
import io.reactivex.Observable

interface DocumentsUseCases {
    fun getDocuments(search: String, folderId: Int?, page: Int): Observable<ResponseList<DocumentList>>

    fun createFolder(name: String, parentId: Int?): Observable<Response<None>>

    fun uploadDocuments(files: List<String>, folderId: Int?): Observable<Response<None>>

    /**
     * A fileId alone does not name an entry, because folders and files are numbered apart (see
     * DocumentList). isFolder must go with it here, in deleteDocument and in getProperties.
     */
    fun renameDocument(fileId: Int, isFolder: Boolean, name: String): Observable<Response<None>>

    fun deleteDocument(fileId: Int, isFolder: Boolean): Observable<Response<None>>

    fun getProperties(fileId: Int, isFolder: Boolean): Observable<Response<DocumentProperties>>
}
