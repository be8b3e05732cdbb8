package com.oa.v2.school.data.common

/**
 * The reply envelope for a list: status 1 when the call succeeded, the items, and a message.
 */
data class ResponseListAPI<T>(val status: Int? = null, val data: List<T>? = null, val message: String? = null)
