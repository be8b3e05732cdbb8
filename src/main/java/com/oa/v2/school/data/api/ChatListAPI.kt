package com.oa.v2.school.data.api

import com.oa.v2.school.data.common.ResponseListAPI
import com.oa.v2.school.data.model.ListUsersModel
import io.reactivex.Observable
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

/**
 * The users one can chat with. auth is the caller's user type; arrayMembers ("uid-auth", md5) are
 * left out, so a group's members are not offered again.
 */
interface ChatListAPI {

    @FormUrlEncoded
    @POST("api/")
    fun getUsers(@Field("api") api: String,
                 @Field("module") module: String,
                 @Field("function") function: String,
                 @Field("auth") auth: Int?,
                 @Field("user_id") user_id: Long?,
                 @Field("school_id") school_id: Int,
                 @Field("search") search: String?,
                 @Field("page") page: Int?,
                 @Field("arrayMembers[]") arrayMembers: List<String>?): Observable<ResponseListAPI<ListUsersModel>>
}
