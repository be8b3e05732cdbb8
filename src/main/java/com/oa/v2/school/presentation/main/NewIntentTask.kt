package com.oa.v2.school.presentation.main

import java.util.TimerTask

/**
 * Handles the intent MainActivity was brought back with (e.g. from a notification), on the UI
 * thread.
 */
class NewIntentTask(private val activity: MainActivity) : TimerTask() {

    override fun run() = activity.runOnUiThread { activity.intentHolder() }
}
