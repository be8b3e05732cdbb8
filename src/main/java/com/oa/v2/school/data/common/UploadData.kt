package com.oa.v2.school.data.common

/**
 * One upload event. content is the server's ServerResponse when the upload is COMPLETED.
 */
data class UploadData(val status: Status, val content: Any?)
