package com.oa.v2.school.data.repo.login

import com.oa.v2.school.common.handle
import com.oa.v2.school.data.common.ResponseAPI
import com.oa.v2.school.data.model.UserDao
import com.oa.v2.school.presentation.common.Response
import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.functions.Function

/**
 * The server's answer to a password change. On success the stored password becomes the new one,
 * so the check at the next start still passes; a refusal fails with the server's message.
 */
class changePasswordMapper(private val userDao: UserDao, private val newPassword: String?) :
        Function<ResponseAPI<Any>, ObservableSource<Response<Any>>> {

    override fun apply(response: ResponseAPI<Any>): ObservableSource<Response<Any>> {
        if (response.status != 1) {
            return Observable.error(Throwable(response.message ?: "Changing the password failed."))
        }
        userDao.updatePassword(newPassword)
        return handle(response.data ?: Unit, response.message ?: "Success!")
    }
}
