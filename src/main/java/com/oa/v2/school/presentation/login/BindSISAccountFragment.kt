/*
 * Form screen that sends the SIS login, password, email, contact number and new password to
 * LoginViewModel.bindSISAccount, in that order, as text read at click time. Progress, error and
 * result LiveData are observed with the view lifecycle, so the observers go away with the view. A
 * non-blank result message counts as success: it is shown, the drawer row is hidden and the screen
 * is popped. A null or blank message changes nothing.
 */
package com.oa.v2.school.presentation.login

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.oa.v2.school.R
import com.oa.v2.school.di.OAViewModelFactory
import com.oa.v2.school.presentation.common.BaseFragment
import dagger.android.support.AndroidSupportInjection
import kotlinx.android.synthetic.main.fragment_bind_sis_account.*
import org.jetbrains.anko.support.v4.toast
import javax.inject.Inject

/**
 * Binds the user's SIS account (its login and password), optionally setting a new email, contact
 * number and password. Once bound, the drawer's bind row goes away.
 */
class BindSISAccountFragment : BaseFragment() {

    @Inject
    lateinit var viewModelFactory: OAViewModelFactory<LoginViewModel>

    private val viewModel: LoginViewModel by lazy {
        ViewModelProviders.of(this, viewModelFactory)[LoginViewModel::class.java]
    }

    /**
     * viewModelFactory is injected here, before the lazy viewModel is first read in onViewCreated.
     */
    override fun onAttach(context: Context) {
        AndroidSupportInjection.inject(this)
        super.onAttach(context)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflater.inflate(R.layout.fragment_bind_sis_account, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel.progressLiveData.observe(viewLifecycleOwner, progressObserver)
        // A null error still shows a toast, with empty text.
        viewModel.errorLiveData.observe(viewLifecycleOwner, Observer { toast(it ?: "") })
        viewModel.bindSISAccountLiveData.observe(viewLifecycleOwner, Observer { msg ->
            if (!msg.isNullOrBlank()) {
                toast(msg)
                // Both calls are skipped when mainActivity is null.
                mainActivity?.hideBindSISAccount()
                mainActivity?.navigator?.back()
            }
        })
        btn_bind.setOnClickListener {
            // Empty fields are sent as empty strings, because an empty Editable gives "".
            viewModel.bindSISAccount(edt_bind_username.text.toString(), edt_bind_password.text.toString(),
                    edt_bind_email.text.toString(), edt_bind_contact.text.toString(), edt_bind_new_password.text.toString())
        }
    }
}
