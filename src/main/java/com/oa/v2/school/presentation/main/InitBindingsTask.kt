package com.oa.v2.school.presentation.main

import java.util.TimerTask

/**
 * Handles the intent MainActivity was started with (e.g. from a notification), on the UI thread.
 */
class InitBindingsTask(private val activity: MainActivity) : TimerTask() {

    override fun run() = activity.runOnUiThread { activity.intentHolder() }
}
