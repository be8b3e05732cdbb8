package com.oa.v2.school.data.repo.login

import com.oa.v2.school.common.handle
import com.oa.v2.school.data.common.ResponseAPI
import com.oa.v2.school.data.model.UserModel
import com.oa.v2.school.domain.entity.User
import com.oa.v2.school.presentation.common.Response
import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.functions.Function

/**
 * The server's answer to a login. A refusal fails with the server's message. Otherwise the user is
 * stored with the password it logged in with, its id recorded, and it is the result.
 */
class authenticateFromRemoteMapper(private val repo: LoginRepoImpl, private val password: String) :
        Function<ResponseAPI<UserModel>, ObservableSource<Response<User>>> {

    override fun apply(response: ResponseAPI<UserModel>): ObservableSource<Response<User>> {
        val user = response.data
        if (response.status != 1 || user == null) {
            return Observable.error(Throwable(response.message ?: "Login failed."))
        }
        user.password = password
        repo.userDao.save(user)
        repo.checkUserforMaxID(user.uid?.toString())
        return handle(repo.userModelMapper.toOutput(user), response.message ?: "Success!")
    }
}
