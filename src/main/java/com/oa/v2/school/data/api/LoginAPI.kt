/*
 * Declares the account calls as Retrofit form posts returning RxJava Observables of ResponseAPI
 * envelopes; each @Field becomes one form field and null values are dropped. getUser's validate
 * defaults to 0 in Kotlin, so a caller that omits it still posts validate=0, while a null password
 * drops that field. Only getUser sends school_id and flag; the other two name the user by user_id.
 */
package com.oa.v2.school.data.api

import com.oa.v2.school.data.common.ResponseAPI
import com.oa.v2.school.data.model.UserModel
import com.oa.v2.school.domain.entity.BindedAccount
import io.reactivex.Observable
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

/**
 * Account calls. Every call is a form post to api/; the server routes it by the api, module,
 * function and flag fields. auth_key is the user type.
 */
interface LoginAPI {

    /**
     * Logs in, or (validate = 1) checks the stored credentials again at app start.
     */
    @FormUrlEncoded
    @POST("api/")
    fun getUser(@Field("username") username: String,
                @Field("password") password: String?,
                @Field("school_id") school_id: Int,
                @Field("function") function: String,
                @Field("api") api: String,
                @Field("flag") flag: String,
                @Field("validate") validate: Int = 0): Observable<ResponseAPI<UserModel>>

    /**
     * level is a non-null Int and always sent; the old login and password, new email, contact and
     * new password are each dropped when null. The answer is a BindedAccount.
     */
    @FormUrlEncoded
    @POST("api/")
    fun bindSISAccount(@Field("api") api: String,
                       @Field("module") module: String,
                       @Field("function") function: String,
                       @Field("old_login") old_login: String?,
                       @Field("old_password") old_password: String?,
                       @Field("new_email") new_email: String?,
                       @Field("contact") contact: String?,
                       @Field("new_password") new_password: String?,
                       @Field("level") level: Int,
                       @Field("user_id") user_id: Long?,
                       @Field("auth_key") auth_key: Int?): Observable<ResponseAPI<BindedAccount>>

    /**
     * A null password on either side is dropped from the body; the payload type is Any, so no data
     * comes back typed.
     */
    @FormUrlEncoded
    @POST("api/")
    fun changePassword(@Field("api") api: String,
                       @Field("module") module: String,
                       @Field("function") function: String,
                       @Field("user_id") user_id: Long?,
                       @Field("auth_key") auth_key: Int?,
                       @Field("old_password") old_password: String?,
                       @Field("new_password") new_password: String?): Observable<ResponseAPI<Any>>
}
