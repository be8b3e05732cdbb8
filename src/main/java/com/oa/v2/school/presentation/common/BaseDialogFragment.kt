package com.oa.v2.school.presentation.common

import android.content.Context
import androidx.fragment.app.DialogFragment
import com.oa.v2.school.presentation.main.MainActivity

/**
 * The dialogs shown over MainActivity: they reach it through mainActivity, null while detached.
 */
abstract class BaseDialogFragment : DialogFragment() {

    @JvmField
    var mainActivity: MainActivity? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        mainActivity = context as? MainActivity
    }

    override fun onDetach() {
        mainActivity = null
        super.onDetach()
    }
}
