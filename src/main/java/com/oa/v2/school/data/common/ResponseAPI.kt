package com.oa.v2.school.data.common

/**
 * The reply envelope of the school's server: status 1 when the call succeeded, its data, and a
 * message (the reason when refused).
 */
data class ResponseAPI<T>(val status: Int? = null, val data: T? = null, val message: String? = null)
