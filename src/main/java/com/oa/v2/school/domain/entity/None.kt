package com.oa.v2.school.domain.entity

/**
 * The data of a result that carries none, only its message.
 */
class None
