package com.oa.v2.school.presentation.main

import androidx.lifecycle.Observer
import com.oa.v2.school.domain.entity.User
import com.oa.v2.school.presentation.common.Response
import com.oa.v2.school.presentation.common.Status

/**
 * The signed-in account checked again with the server: a refusal (e.g. a locked account or a
 * changed password) signs the user out.
 */
class AccStatusObserver(private val activity: MainActivity) : Observer<Response<User>> {

    override fun onChanged(value: Response<User>) {
        if (value.status == Status.ERROR) activity.signout()
    }
}
