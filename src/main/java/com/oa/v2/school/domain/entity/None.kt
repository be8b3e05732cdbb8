package com.oa.v2.school.domain.entity

/**
 * The data of a reply that carries none.
 */
class None
