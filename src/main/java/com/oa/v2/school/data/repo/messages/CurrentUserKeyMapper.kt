/*
 * Turns the server's envelope for the current user's key into an Rx stream, for use with flatMap.
 */
package com.oa.v2.school.data.repo.messages

import com.oa.v2.school.data.common.ResponseAPI
import com.oa.v2.school.presentation.common.Response
import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.functions.Function

/**
 * A user's key (see UserKeyModel); null when the server knows none.
 */
class CurrentUserKeyMapper : Function<ResponseAPI<String>, ObservableSource<Response<String>>> {

    /**
     * Any status other than 1 becomes an error carrying the server's message. Status 1 passes data
     * through unchanged.
     */
    override fun apply(response: ResponseAPI<String>): ObservableSource<Response<String>> =
            if (response.status != 1) Observable.error(Throwable(response.message)) else Observable.just(Response.success(response.data))
}
