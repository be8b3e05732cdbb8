package com.oa.v2.school.data.api

import com.oa.v2.school.data.common.ResponseAPI
import com.oa.v2.school.data.model.FeedItemModel
import com.oa.v2.school.data.model.NotifResponseModel
import io.reactivex.Observable
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

/**
 * What a notification opens, asked by its id. Without the flag the server answers with the post,
 * which also carries class_item when it was posted in a class; with flag 1, with class_item and
 * feed_item.
 */
interface NotifAPI {

    @FormUrlEncoded
    @POST("api/")
    fun getNotifContents(@Field("api") api: String,
                         @Field("module") module: String,
                         @Field("function") function: String,
                         @Field("uid") uid: Long?,
                         @Field("auth") auth: Int?,
                         @Field("school_id") school_id: Int,
                         @Field("notif_id") notif_id: Long?): Observable<ResponseAPI<FeedItemModel>>

    /**
     * The class of the notification's post (class_item).
     */
    @FormUrlEncoded
    @POST("api/")
    fun getNotificationinClass(@Field("api") api: String,
                               @Field("module") module: String,
                               @Field("function") function: String,
                               @Field("uid") uid: Long?,
                               @Field("auth") auth: Int?,
                               @Field("school_id") school_id: Int,
                               @Field("notif_id") notif_id: Long?): Observable<ResponseAPI<NotifResponseModel>>

    @FormUrlEncoded
    @POST("api/")
    fun getNotificationinClassFeed(@Field("api") api: String,
                                   @Field("module") module: String,
                                   @Field("function") function: String,
                                   @Field("uid") uid: Long?,
                                   @Field("auth") auth: Int?,
                                   @Field("flag") flag: Int,
                                   @Field("school_id") school_id: Int,
                                   @Field("notif_id") notif_id: Long?): Observable<ResponseAPI<NotifResponseModel>>
}
