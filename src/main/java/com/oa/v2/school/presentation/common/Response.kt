package com.oa.v2.school.presentation.common

/**
 * One result for the views: its status, the data, the error when it failed, and the message.
 */
data class Response<out T>(val status: Status, val data: T?, val error: Throwable?, val msg: String?) {

    companion object {
        fun <T> success(data: T?, msg: String? = null): Response<T> = Response(Status.SUCCESS, data, null, msg)

        fun <T> error(error: Throwable): Response<T> = Response(Status.ERROR, null, error, error.message)

        fun <T> loading(): Response<T> = Response(Status.LOADING, null, null, null)

        fun <T> default(): Response<T> = Response(Status.DEFAULT, null, null, null)
    }
}
