package com.oa.v2.school.presentation.common

/**
 * A list result for the views: its status, the items, the error when it failed, and the message.
 */
data class ResponseList<T>(val status: Status, val data: List<T>?, val error: Throwable?, val msg: String?) {

    companion object {
        fun <T> successList(data: List<T>, msg: String? = null): ResponseList<T> = ResponseList(Status.SUCCESS, data, null, msg)

        /**
         * data is what the view may still show, e.g. an empty list.
         */
        fun <T> errorList(error: Throwable, data: List<T>?): ResponseList<T> = ResponseList(Status.ERROR, data, error, error.message)

        fun <T> defaultList(): ResponseList<T> = ResponseList(Status.DEFAULT, null, null, null)
    }
}
