package com.oa.v2.school.common

/**
 * Margins in dp, for the layoutMargins binding.
 */
data class Margins(val left: Int, val top: Int, val right: Int, val bottom: Int)
