package com.oa.v2.school.domain.entity

/**
 * What the properties dialog shows of a document: its kind ("Folder", "PDF file", ...), size in
 * bytes (a folder's: every file below it), contents (a folder's entry count), the folder path it is
 * in, its owner's name and its creation time (epoch seconds).
 */
class DocumentProperties {
    var name: String? = null
    var type: String? = null
    var size: Long? = null
    var contents: Int? = null
    var location: String? = null
    var owner: String? = null
    var dateCreated: Long? = null
}
