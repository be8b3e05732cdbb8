package com.oa.v2.school.common

/**
 * A progress dialog request: its message, whether it is shown, and whether the user may cancel it.
 */
data class Progress(val message: String?, val show: Boolean, val cancelable: Boolean)
