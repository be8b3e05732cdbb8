package com.oa.v2.school.data.repo.login

import com.oa.v2.school.common.handle
import com.oa.v2.school.data.common.ResponseAPI
import com.oa.v2.school.domain.entity.BindedAccount
import com.oa.v2.school.presentation.common.Response
import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.functions.Function

/**
 * The server's answer to binding an SIS account: the bound account with the server's message, or
 * a failure with it.
 */
object bindSISAccountMapper : Function<ResponseAPI<BindedAccount>, ObservableSource<Response<BindedAccount>>> {

    override fun apply(response: ResponseAPI<BindedAccount>): ObservableSource<Response<BindedAccount>> =
            if (response.status == 1) {
                handle(response.data ?: BindedAccount(), response.message ?: response.data?.msg ?: "Success!")
            } else {
                Observable.error(Throwable(response.message ?: "Binding failed."))
            }
}
