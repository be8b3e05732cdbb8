package com.oa.v2.school.common

/**
 * Paddings in dp, for the layoutPaddings binding.
 */
data class Paddings(val left: Int, val top: Int, val right: Int, val bottom: Int)
