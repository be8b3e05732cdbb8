package com.oa.v2.school.presentation.common

/**
 * The screens MainNavigator.goTo opens over the bottom tabs.
 */
enum class ScreenKeys {
    BIND_SIS_ACCOUNT, SIS_WEB_VIEW, RESET_PASSWORD, NOTIF_CONTENT, CALENDAR, DOCUMENTS, DOCUMENTS_FOLDER,
    FEED_POST, FEED_COMMENT, PENDING_FEED, COUNTER_VIEW, TAG_AUDIENCE, PHOTO_VIEW_PAGER, SUBMISSION,
    SUBMITTED_FILE, GRADE_VIEW, CHAT_USERS
}
