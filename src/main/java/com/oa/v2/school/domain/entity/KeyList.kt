package com.oa.v2.school.domain.entity

/**
 * The id of a thread that all the chosen users share.
 */
data class KeyList(val key: String)
