package com.oa.v2.school.data.common

import io.reactivex.Observable

/**
 * The reply envelope of the school's server: status 1 when the call succeeded, its data, and a
 * message (the reason when refused).
 */
data class ResponseAPI<T>(val status: Int? = null, val data: T? = null, val message: String? = null)

/**
 * A reply whose status is not 1 becomes an error carrying the server's message; else the result
 * of ok, with a missing message sent on as "".
 */
fun <T, R> ResponseAPI<T>.checked(ok: (T?, String) -> Observable<R>): Observable<R> =
        if (status != 1) Observable.error(Throwable(message)) else ok(data, message ?: "")
