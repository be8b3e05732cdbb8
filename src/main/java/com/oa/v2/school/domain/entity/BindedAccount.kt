package com.oa.v2.school.domain.entity

/**
 * The reply to binding an SIS account: a message for the user, the token that opens the SIS
 * pages, and the account's email.
 */
data class BindedAccount(val msg: String? = null, val sisToken: String? = null, val email: String? = null)
