package com.oa.v2.school.domain.common

/**
 * What a view model request is for, so its callbacks can tell the requests apart.
 */
enum class RequestType {
    VALIDATE, FEED_ITEM, VALIDATE_APPLICATION, AUTHENTICATE, BIND_SIS_ACCOUNT,
    PENDING_FEED, LIKE_FEED, ADD_VOTE, CHECK_TIME, SUBMIT_FILE, REMARKS, PREVIEW_ATTACHMENT, AUDIENCES, POST_FEED, COMMENTS, ADD_COMMENT, UPDATE_COMMENT
}
