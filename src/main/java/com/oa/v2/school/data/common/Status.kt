package com.oa.v2.school.data.common

/**
 * State of an upload as the upload receiver reports it: NEXT for progress, then one of COMPLETED,
 * ERROR or CANCELLED.
 */
enum class Status {
    NEXT,
    COMPLETED,
    ERROR,
    CANCELLED
}
