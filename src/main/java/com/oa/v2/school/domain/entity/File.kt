package com.oa.v2.school.domain.entity

/**
 * A file on the server: ftype 1 for an image, file its URL, fname its file name. A submitted
 * file has type (1 an image) and alt (its file name) instead.
 */
class File {
    var ftype: Int? = null
    var file: String? = null
    var fname: String? = null
    var type: Int? = null
    var alt: String? = null
}
