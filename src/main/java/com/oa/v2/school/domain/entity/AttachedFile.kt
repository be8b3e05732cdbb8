package com.oa.v2.school.domain.entity

/**
 * A file to send with a message: its path and its kind ("image", "video" or "file").
 */
data class AttachedFile(val path: String?, val type: String?)
