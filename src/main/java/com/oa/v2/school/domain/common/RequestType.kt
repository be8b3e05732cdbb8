package com.oa.v2.school.domain.common

/**
 * What a view model request is for, so its callbacks can tell the requests apart.
 */
enum class RequestType {
    VALIDATE, FEED_ITEM, VALIDATE_APPLICATION, AUTHENTICATE, BIND_SIS_ACCOUNT, CHANGE_PASSWORD
}
