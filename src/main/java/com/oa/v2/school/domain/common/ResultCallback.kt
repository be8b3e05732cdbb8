package com.oa.v2.school.domain.common

/**
 * Told when a view model request starts and when it fails.
 */
interface ResultCallback {
    fun onRequestStart(requestType: RequestType)
    fun onRequestError(requestType: RequestType, error: Throwable)
    fun onRequestStart() {}
    fun onRequestError(error: Throwable) {}
}
