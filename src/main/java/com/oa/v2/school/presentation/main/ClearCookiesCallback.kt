package com.oa.v2.school.presentation.main

import android.webkit.ValueCallback
import com.oa.v2.school.common.log

/**
 * Told when the web views' cookies (e.g. the SIS session) are gone after sign-out.
 */
object ClearCookiesCallback : ValueCallback<Boolean> {

    override fun onReceiveValue(value: Boolean?) = log("Cookies cleared: $value")
}
