package com.oa.v2.school.presentation.common

import android.app.ProgressDialog
import android.content.Context
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import com.oa.v2.school.common.Progress
import com.oa.v2.school.presentation.main.MainActivity

/**
 * The screens shown in MainActivity: they reach it (its navigator, toolbar and registries) through
 * mainActivity, null while detached, and show their view model's progress with progressObserver.
 *
 * The tree reads both as properties and through getters (getMainActivity()). Only Java allows both
 * forms, and the build compiles no Java from src/main/java, so they are plain JVM fields
 * (@JvmField) and the getters are written out, as in User.
 */
abstract class BaseFragment : Fragment() {

    @JvmField
    var mainActivity: MainActivity? = null

    private var progressDialog: ProgressDialog? = null

    /**
     * A shown progress opens a dialog with its message; null or a hidden one closes it.
     */
    @JvmField
    val progressObserver = Observer<Progress?> { progress ->
        progressDialog?.dismiss()
        progressDialog = progress?.takeIf { it.show }
                ?.let { ProgressDialog.show(activity, null, it.message, true, it.cancelable) }
    }

    fun getMainActivity() = mainActivity

    fun getProgressObserver() = progressObserver

    override fun onAttach(context: Context) {
        super.onAttach(context)
        mainActivity = context as? MainActivity
    }

    override fun onDetach() {
        mainActivity = null
        super.onDetach()
    }
}
