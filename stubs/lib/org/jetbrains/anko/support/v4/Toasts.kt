// Stand-in for Anko's fragment helpers (org.jetbrains.anko:anko-support-v4-commons), which no Maven
// repository serves: toast, for androidx fragments.
package org.jetbrains.anko.support.v4

import android.widget.Toast
import androidx.fragment.app.Fragment

fun Fragment.toast(message: CharSequence): Toast =
        Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).apply { show() }
