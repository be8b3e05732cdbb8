package com.oa.v2.school.domain.common

/**
 * What a view model request is for, so its callbacks can tell the requests apart.
 */
enum class RequestType {
    VALIDATE, FEED_ITEM, VALIDATE_APPLICATION, AUTHENTICATE, BIND_SIS_ACCOUNT,
    CALENDAR_EVENTS, ADD_CALENDAR_EVENT,
    DOCUMENTS, CREATE_FOLDER, UPLOAD_DOCUMENTS, RENAME_DOCUMENT, DELETE_DOCUMENT, DOCUMENT_PROPERTIES
}
