/*
 * Declares the sign-in and account operations. Each returns an Rx stream of Response holding the
 * user, the bound account or an untyped result, except clear, which answers with a Boolean at
 * once.
 */
package com.oa.v2.school.domain.login

import com.oa.v2.school.domain.entity.BindedAccount
import com.oa.v2.school.domain.entity.User
import com.oa.v2.school.presentation.common.Response
import io.reactivex.Observable

interface LoginUseCases {
    fun authenticate(username: String, password: String): Observable<Response<User>>

    fun bindSISAccount(username: String?, password: String?, newemail: String?, contact: String?, newPassword: String?): Observable<Response<BindedAccount>>

    fun clear(): Boolean

    fun changePassword(oldPassword: String?, newPassword: String?): Observable<Response<Any>>
}
