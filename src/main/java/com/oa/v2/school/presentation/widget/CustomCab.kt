package com.oa.v2.school.presentation.widget

import androidx.appcompat.view.ActionMode

/**
 * A contextual action bar a screen started over the toolbar; MainActivity ends it on back.
 */
class CustomCab(private val actionMode: ActionMode) {

    fun finish() = actionMode.finish()
}
