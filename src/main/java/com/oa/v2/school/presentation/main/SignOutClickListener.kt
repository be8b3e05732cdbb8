/*
 * Passes every click to MainActivity.signout, whatever view was clicked.
 */
package com.oa.v2.school.presentation.main

import android.view.View

/**
 * The drawer's "Sign Out".
 */
class SignOutClickListener(private val activity: MainActivity) : View.OnClickListener {

    override fun onClick(v: View?) = activity.signout()
}
