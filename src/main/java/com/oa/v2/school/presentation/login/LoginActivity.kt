/*
 * Sign-in screen. The button sends the typed username and password to LoginViewModel.authenticate,
 * and loginStatus decides what follows. On SUCCESS the returned data goes to
 * AppDelegate.connectMqtt, and MainActivity is started through startActivityFromTop. Other
 * statuses get no handling in this class.
 */
package com.oa.v2.school.presentation.login

import android.os.Bundle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProviders
import com.oa.v2.school.AppDelegate
import com.oa.v2.school.R
import com.oa.v2.school.common.startActivityFromTop
import com.oa.v2.school.di.OAViewModelFactory
import com.oa.v2.school.presentation.common.BaseActivity
import com.oa.v2.school.presentation.common.Status
import com.oa.v2.school.presentation.main.MainActivity
import kotlinx.android.synthetic.main.activity_login.*
import javax.inject.Inject

/**
 * Log in with a username (email, student id or employee id) and password. The server's refusal
 * shows as a message; a signed-in user goes online (MQTT) and on to MainActivity.
 */
class LoginActivity : BaseActivity() {

    @Inject
    lateinit var viewModelFactory: OAViewModelFactory<LoginViewModel>

    private val viewModel: LoginViewModel by lazy {
        ViewModelProviders.of(this, viewModelFactory)[LoginViewModel::class.java]
    }

    override fun getVm(): ViewModel = viewModel

    override fun getOwner(): LifecycleOwner = this

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        (application as AppDelegate).addActRef("HasLogin", this)

        btn_login.setOnClickListener {
            // Both fields are read when the button is clicked, and empty fields are sent as empty
            // strings.
            viewModel.authenticate(edt_login_username.text.toString(), edt_login_password.text.toString())
        }
        // A SUCCESS response must carry its data, because the data is passed with !! to
        // connectMqtt before MainActivity opens.
        viewModel.loginStatus.observe(this, Observer { response ->
            if (response?.status == Status.SUCCESS) {
                (application as AppDelegate).connectMqtt(response.data!!)
                startActivityFromTop(this, MainActivity::class.java)
            }
        })
    }
}
