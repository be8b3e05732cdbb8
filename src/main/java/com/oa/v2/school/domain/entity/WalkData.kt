package com.oa.v2.school.domain.entity

/**
 * One walkthrough page: its picture, title and text.
 */
data class WalkData(val image: Int, val title: String, val desc: String)
