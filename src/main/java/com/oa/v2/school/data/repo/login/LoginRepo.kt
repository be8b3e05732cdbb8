/*
 * Declares login: checking a username and password with the server, clear with a Boolean result,
 * binding an SIS account with a new email, contact and password, and checkUserforMaxID, which
 * authenticateFromRemoteMapper calls with the saved user's uid.
 */
package com.oa.v2.school.data.repo.login

import com.oa.v2.school.domain.entity.BindedAccount
import com.oa.v2.school.domain.entity.User
import com.oa.v2.school.presentation.common.Response
import io.reactivex.Observable

interface LoginRepo {
    fun authenticateFromRemote(username: String, password: String): Observable<Response<User>>

    fun clear(): Boolean

    fun bindSISAccount(uid: Long?,
                       auth: Int?,
                       username: String?,
                       password: String?,
                       newemail: String?,
                       contact: String?,
                       newPassword: String?): Observable<Response<BindedAccount>>

    fun checkUserforMaxID(userID: String?)
}
