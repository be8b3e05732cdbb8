/*
 * Implements the login use cases by calling LoginRepo or LoginAPI with the uid and userType of the
 * user read from Preferences, then writing the results back. A sign-in or binding that returns
 * data updates the saved user through Preferences. Password changes also reach userDao: directly
 * after a successful binding, or through changePasswordMapper after changePassword.
 */
package com.oa.v2.school.domain.login

import com.oa.v2.school.data.api.LoginAPI
import com.oa.v2.school.data.model.UserDao
import com.oa.v2.school.data.repo.login.LoginRepo
import com.oa.v2.school.data.repo.login.changePasswordMapper
import com.oa.v2.school.domain.common.Preferences
import com.oa.v2.school.presentation.common.Status
import javax.inject.Inject

/**
 * Account actions of the signed-in user send its uid and type (the "auth") from Preferences.
 */
class LoginInteractor @Inject constructor(private val loginRepo: LoginRepo,
                                          private val loginAPI: LoginAPI,
                                          private val userDao: UserDao,
                                          private val preferences: Preferences) : LoginUseCases {

    /**
     * The user is stored only when the response carries data; a response without data leaves the
     * saved user as it was.
     */
    override fun authenticate(username: String, password: String) =
            loginRepo.authenticateFromRemote(username, password).doOnNext { response ->
                response.data?.let { preferences.saveUser(it) }
            }

    /**
     * A bound account gets the SIS token; a new password given here becomes the stored one too.
     */
    override fun bindSISAccount(username: String?, password: String?, newemail: String?, contact: String?, newPassword: String?) =
            preferences.readUser().let { user ->
                loginRepo.bindSISAccount(user?.uid, user?.userType, username, password, newemail, contact, newPassword)
                        .doOnNext { response ->
                            if (response.status == Status.SUCCESS && user != null) {
                                // A null or blank newPassword leaves the stored password alone,
                                // e.g. binding with newPassword = "" keeps the old one.
                                if (!newPassword.isNullOrBlank()) userDao.updatePassword(newPassword)
                                // None of this runs when no user was stored at call time, even on
                                // SUCCESS; the flags and token are set on the user object read
                                // before the request and then saved.
                                user.sisBound = true
                                user.sisToken = response.data?.sisToken
                                preferences.saveUser(user)
                            }
                        }
            }

    override fun clear() = loginRepo.clear()

    /**
     * With no stored user, uid and userType go out as null instead of failing before the request.
     */
    override fun changePassword(oldPassword: String?, newPassword: String?) = preferences.readUser().let { user ->
        loginAPI.changePassword("login2", "Accounts", "changePassword", user?.uid, user?.userType, oldPassword, newPassword)
                .flatMap(changePasswordMapper(userDao, newPassword))
    }
}
