package com.oa.v2.school.data.api

import com.oa.v2.school.data.common.ResponseAPI
import com.oa.v2.school.data.common.ResponseListAPI
import com.oa.v2.school.data.model.CalendarItemModel
import io.reactivex.Observable
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

/**
 * Calendar calls, form posts to api/ routed by api, module and function. auth is the user type.
 */
interface CalendarAPI {

    /**
     * The events of one month (1-12) the user sees: the school's, or one class's when class_id is
     * given.
     */
    @FormUrlEncoded
    @POST("api/")
    fun getEvents(@Field("api") api: String,
                  @Field("module") module: String,
                  @Field("function") function: String,
                  @Field("uid") uid: Long?,
                  @Field("auth") auth: Int?,
                  @Field("school_id") school_id: Int,
                  @Field("month") month: Int,
                  @Field("year") year: Int,
                  @Field("class_id") class_id: Long?): Observable<ResponseListAPI<CalendarItemModel>>

    /**
     * Adds an event, or updates the one calendar_code names. Dates are "yyyy-MM-dd HH:mm:ss";
     * audiences is a comma-separated list of audience ids.
     */
    @FormUrlEncoded
    @POST("api/")
    fun addCalendarEvent(@Field("api") api: String,
                         @Field("module") module: String,
                         @Field("function") function: String,
                         @Field("uid") uid: Long?,
                         @Field("auth") auth: Int?,
                         @Field("school_id") school_id: Int,
                         @Field("title") title: String,
                         @Field("date_start") date_start: String,
                         @Field("date_end") date_end: String,
                         @Field("class_code") class_code: Long?,
                         @Field("calendar_code") calendar_code: Long?,
                         @Field("has_classes") has_classes: Int,
                         @Field("is_allday") is_allday: Int,
                         @Field("is_holiday") is_holiday: Int,
                         @Field("audiences") audiences: String): Observable<ResponseAPI<CalendarItemModel>>
}
