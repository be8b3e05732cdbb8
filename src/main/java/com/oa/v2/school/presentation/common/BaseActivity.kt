/*
 * Wires a subclass's view model to the UI in onCreate, after injection. Errors and info become
 * long toasts, dialog text becomes an alert with an OK button, and progress values drive a single
 * progress dialog.
 */
package com.oa.v2.school.presentation.common

import android.app.ProgressDialog
import android.content.Context
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import dagger.android.AndroidInjection
import io.github.inflationx.viewpump.ViewPumpContextWrapper

/**
 * Injects the activity before it is created, applies the app's fonts, and shows its view model's
 * errors, messages, dialogs and progress.
 */
abstract class BaseActivity : AppCompatActivity() {

    /**
     * At most one dialog is open, since each progress update dismisses the current one before it
     * may open another.
     */
    private var progressDialog: ProgressDialog? = null

    /**
     * Only a BaseViewModel has its streams observed; any other view model, or null, is skipped.
     */
    abstract fun getVm(): ViewModel?

    abstract fun getOwner(): LifecycleOwner

    override fun onCreate(savedInstanceState: Bundle?) {
        // Injection runs before super.onCreate, so injected fields are set before getVm is called
        // below.
        AndroidInjection.inject(this)
        super.onCreate(savedInstanceState)
        (getVm() as? BaseViewModel)?.let { vm ->
            vm.errorLiveData.observe(getOwner(), Observer { toast(it) })
            vm.infoLiveData.observe(getOwner(), Observer { toast(it) })
            vm.displayDialogLiveData.observe(getOwner(), Observer {
                AlertDialog.Builder(this).setMessage(it).setPositiveButton(android.R.string.ok, null).show()
            })
            // A null progress, or one with show false, only closes the dialog; e.g. show = true
            // with cancelable = false opens an indeterminate dialog the user cannot dismiss.
            vm.progressLiveData.observe(getOwner(), Observer { progress ->
                progressDialog?.dismiss()
                progressDialog = progress?.takeIf { it.show }
                        ?.let { ProgressDialog.show(this, null, it.message, true, it.cancelable) }
            })
        }
    }

    private fun toast(text: String?) {
        // Null or blank text shows nothing.
        if (!text.isNullOrBlank()) Toast.makeText(this, text, Toast.LENGTH_LONG).show()
    }

    override fun attachBaseContext(newBase: Context) {
        // Wrapping the base context lets ViewPump reach the views this activity inflates.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase))
    }
}
