package com.oa.v2.school.data.api

import com.oa.v2.school.data.common.ResponseAPI
import com.oa.v2.school.data.common.ResponseListAPI
import com.oa.v2.school.data.model.NotifItemModel
import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.functions.Function
import java.util.concurrent.TimeoutException

/**
 * A requested page (a list on NotifItemModel.subject) as a reply with status 1; live single
 * notifications on the same subject are not a page and pass by.
 */
object NotifListMapper : Function<Any, ObservableSource<ResponseListAPI<NotifItemModel>>> {
    override fun apply(reply: Any): ObservableSource<ResponseListAPI<NotifItemModel>> =
            if (reply is List<*>) Observable.just(ResponseListAPI(1, reply.filterIsInstance<NotifItemModel>()))
            else Observable.empty()
}

/**
 * A failed or unanswered request as a refusal whose message says why.
 */
private fun failure(error: Throwable, what: String) =
        if (error is TimeoutException) "No answer from the notification service ($what)." else error.message ?: what

object NotifListErrorMapper : Function<Throwable, ObservableSource<ResponseListAPI<NotifItemModel>>> {
    override fun apply(error: Throwable): ObservableSource<ResponseListAPI<NotifItemModel>> =
            Observable.just(ResponseListAPI(0, null, failure(error, "notifications")))
}

/**
 * The unread count a reply carries, as a reply with status 1.
 */
open class CountMapper : Function<Int, ObservableSource<ResponseAPI<Int>>> {
    override fun apply(count: Int): ObservableSource<ResponseAPI<Int>> = Observable.just(ResponseAPI(1, count))
}

object NotifCountMapper : CountMapper()

object TabSeenMapper : CountMapper()

object MarkAllReadMapper : CountMapper()

open class CountErrorMapper(private val what: String) : Function<Throwable, ObservableSource<ResponseAPI<Int>>> {
    override fun apply(error: Throwable): ObservableSource<ResponseAPI<Int>> = Observable.just(ResponseAPI(0, null, failure(error, what)))
}

object NotifCountErrorMapper : CountErrorMapper("count")

object TabSeenErrorMapper : CountErrorMapper("seen")

object MarkAllReadErrorMapper : CountErrorMapper("mark all as read")
