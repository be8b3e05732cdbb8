package com.oa.v2.school.data.model

/**
 * A user the chat user list offers: id and auth are the md5 of the user's uid and user type.
 */
class ListUsersModel {
    var id: String? = null
    var auth: String? = null
    var name: String? = null
    var avatar: String? = null
    var label: String? = null
}
