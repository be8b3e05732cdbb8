/*
 * Holds one drawer row; NavigationDrawerView draws its icon and title.
 */
package com.oa.v2.school.presentation.widget

import android.graphics.drawable.Drawable

data class NavigationItem(val id: Int, val icon: Drawable?, val title: String)
