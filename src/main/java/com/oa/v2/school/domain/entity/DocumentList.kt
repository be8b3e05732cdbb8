package com.oa.v2.school.domain.entity

/**
 * One entry of a documents list: a folder (isFolder 1) or a file. Folders and files are numbered
 * apart, so fileId names the entry together with isFolder. dateCreated is in epoch seconds, size in
 * bytes (files only). A folder's file is empty.
 */
class DocumentList() {
    var fileId: Int = 0
    var name: String = ""
    var isFolder: Int? = null
    var dateCreated: Long? = null
    var size: Long? = null
    var file: File = File()

    constructor(other: DocumentList) : this() {
        fileId = other.fileId
        name = other.name
        isFolder = other.isFolder
        dateCreated = other.dateCreated
        size = other.size
        file = other.file
    }

    /** Equal by value, so the rows' models see a rename (Epoxy leaves unhashable items out). */
    private fun fields() = listOf(fileId, name, isFolder, dateCreated, size, file.ftype, file.file, file.fname)

    override fun equals(other: Any?) = other is DocumentList && fields() == other.fields()

    override fun hashCode() = fields().hashCode()
}
