// Stand-in for Anko (org.jetbrains.anko:anko-commons), which no Maven repository serves: find.
package org.jetbrains.anko

import android.view.View
import androidx.annotation.IdRes

inline fun <reified T : View> View.find(@IdRes id: Int): T = findViewById(id) as T
