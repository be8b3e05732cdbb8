package com.oa.v2.school.data.repo.splash

import com.oa.v2.school.common.handle
import com.oa.v2.school.data.common.ResponseAPI
import com.oa.v2.school.data.model.UserModel
import com.oa.v2.school.domain.entity.User
import com.oa.v2.school.presentation.common.Response
import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.functions.Function

/**
 * The server's answer to the start-up check of the stored user. A refusal fails with
 * LoginException, which signs the user out. Otherwise the user the server sent is stored in place
 * of the old one, keeping the stored password, and is the result.
 */
class ValidateUserFlatMap(private val repo: SplashRepoImpl, private val user: UserModel) :
        Function<ResponseAPI<UserModel>, ObservableSource<Response<User>>> {

    override fun apply(response: ResponseAPI<UserModel>): ObservableSource<Response<User>> {
        if (response.status != 1) {
            return Observable.error(SplashRepoImpl.LoginException(response.message ?: "Please log in again."))
        }
        val refreshed = response.data ?: user
        refreshed.password = user.password
        repo.userDao.save(refreshed)
        return handle(repo.userModelMapper.toOutput(refreshed))
    }
}
