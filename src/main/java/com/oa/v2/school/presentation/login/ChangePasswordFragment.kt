/*
 * Form screen that sends the current and new password to LoginViewModel.changePassword and reacts
 * to changePasswordLiveData. Every response is shown as a toast, with empty text if it carries no
 * message. Only a SUCCESS status pops the screen, so after a refused change the fields stay as
 * typed for another try.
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
import com.oa.v2.school.presentation.common.Status
import dagger.android.support.AndroidSupportInjection
import kotlinx.android.synthetic.main.fragment_change_password.*
import org.jetbrains.anko.support.v4.toast
import javax.inject.Inject

/**
 * Changes the password: the current one (which the server checks) and the new one.
 */
class ChangePasswordFragment : BaseFragment() {

    @Inject
    lateinit var viewModelFactory: OAViewModelFactory<LoginViewModel>

    private val viewModel: LoginViewModel by lazy {
        ViewModelProviders.of(this, viewModelFactory)[LoginViewModel::class.java]
    }

    override fun onAttach(context: Context) {
        AndroidSupportInjection.inject(this)
        super.onAttach(context)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflater.inflate(R.layout.fragment_change_password, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel.changePasswordLiveData.observe(viewLifecycleOwner, Observer { response ->
            toast(response.msg ?: "")
            if (response.status == Status.SUCCESS) mainActivity?.navigator?.back()
        })
        btn_change_password.setOnClickListener {
            // Texts are read at click time, in the order current password, then new password.
            viewModel.changePassword(edt_current_password.text.toString(), edt_new_password.text.toString())
        }
    }
}
