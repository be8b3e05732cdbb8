package com.oa.v2.school.domain.common

/**
 * What a view model request is for, so its callbacks can tell the requests apart.
 */
enum class RequestType {
    VALIDATE, FEED_ITEM, VALIDATE_APPLICATION, AUTHENTICATE, BIND_SIS_ACCOUNT,
    CHAT_LIST, CHAT_LIVE, CHAT_ACTION, CHAT_MESSAGES, CHAT_SEND, CHAT_USERS, CHAT_MEMBERS
}
