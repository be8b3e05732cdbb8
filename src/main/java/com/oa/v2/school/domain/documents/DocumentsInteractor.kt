/*
 * Forwards each documents call to DocumentsRepo and adds the signed-in user's uid and Preferences'
 * userType in front of the caller's arguments. It has no logic of its own: the repository's
 * Observable goes back to the caller unchanged. The uid is read fresh from Preferences on every
 * call, so no user state is cached here.
 */
package com.oa.v2.school.domain.documents

import com.oa.v2.school.data.repo.documents.DocumentsRepo
import com.oa.v2.school.domain.common.Preferences
import javax.inject.Inject

/**
 * Documents calls for the signed-in user (uid and type from Preferences).
 */
class DocumentsInteractor @Inject constructor(private val documentsRepo: DocumentsRepo,
                                              private val preferences: Preferences) : DocumentsUseCases {

    /**
     * This is a getter, not a stored value, so Preferences is read again on each call. With no
     * stored user, uid is null and goes to the repository as null.
     */
    private val uid get() = preferences.readUser()?.uid

    override fun getDocuments(search: String, folderId: Int?, page: Int) =
            documentsRepo.getDocuments(uid, preferences.userType, search, folderId, page)

    override fun createFolder(name: String, parentId: Int?) =
            documentsRepo.createFolder(uid, preferences.userType, name, parentId)

    override fun uploadDocuments(files: List<String>, folderId: Int?) =
            documentsRepo.uploadDocuments(uid, preferences.userType, files, folderId)

    override fun renameDocument(fileId: Int, isFolder: Boolean, name: String) =
            documentsRepo.renameDocument(uid, preferences.userType, fileId, isFolder, name)

    override fun deleteDocument(fileId: Int, isFolder: Boolean) =
            documentsRepo.deleteDocument(uid, preferences.userType, fileId, isFolder)

    override fun getProperties(fileId: Int, isFolder: Boolean) =
            documentsRepo.getProperties(uid, preferences.userType, fileId, isFolder)
}
