package com.oa.v2.school.domain.entity

/**
 * A user to chat with: id and auth are the md5 of the user's uid and user type.
 */
data class ListUsers(val id: String?, val auth: String?, val name: String?, val avatar: String?, val label: String?)
