// Stand-in for Anko's listener helpers (org.jetbrains.anko:anko-sdk27-coroutines), which no Maven
// repository serves: onClick and onLongClick. The handler runs at once on the main thread, not in
// a coroutine.
package org.jetbrains.anko.sdk27.coroutines

import android.view.View

fun View.onClick(handler: (v: View?) -> Unit) {
    setOnClickListener { v -> handler(v) }
}

/**
 * returnValue is what the long click reports, true meaning it was consumed.
 */
fun View.onLongClick(returnValue: Boolean = false, handler: (v: View?) -> Unit) {
    setOnLongClickListener { v ->
        handler(v)
        returnValue
    }
}
