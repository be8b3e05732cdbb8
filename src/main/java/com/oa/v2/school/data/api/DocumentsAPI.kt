/*
 * Declares the document-storage calls as Retrofit posts that return RxJava Observables of the
 * server envelopes. All but uploadDocuments are form posts whose @Field parameters each become one
 * field, with null ones dropped. uploadDocuments is multipart and takes even its routing fields
 * ready-made as RequestBody parts, so the caller builds them. file_id and is_folder together name
 * the target of the calls that act on one item.
 */
package com.oa.v2.school.data.api

import com.oa.v2.school.data.common.ResponseAPI
import com.oa.v2.school.data.common.ResponseListAPI
import com.oa.v2.school.domain.entity.DocumentList
import com.oa.v2.school.domain.entity.DocumentProperties
import io.reactivex.Observable
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.PartMap

/**
 * Documents calls, posts to api/ routed by api, module and function. auth is the user type; a
 * blank folder_id or parent_id is the root folder; is_folder (1/0) tells what file_id names.
 */
interface DocumentsAPI {

    /**
     * page is a non-null Int and always sent, while folder_id and search are dropped when null;
     * the folder's contents come back as DocumentList items in the list envelope.
     */
    @FormUrlEncoded
    @POST("api/")
    fun getDocuments(@Field("api") api: String,
                     @Field("module") module: String,
                     @Field("function") function: String,
                     @Field("uid") uid: Long?,
                     @Field("auth") auth: Int?,
                     @Field("school_id") school_id: Int,
                     @Field("folder_id") folder_id: Int?,
                     @Field("search") search: String?,
                     @Field("page") page: Int): Observable<ResponseListAPI<DocumentList>>

    /**
     * name is non-null and always sent; a null parent_id is dropped from the form. The answer
     * holds one DocumentList.
     */
    @FormUrlEncoded
    @POST("api/")
    fun createFolder(@Field("api") api: String,
                     @Field("module") module: String,
                     @Field("function") function: String,
                     @Field("uid") uid: Long?,
                     @Field("auth") auth: Int?,
                     @Field("school_id") school_id: Int,
                     @Field("name") name: String,
                     @Field("parent_id") parent_id: Int?): Observable<ResponseAPI<DocumentList>>

    /**
     * The form fields as text parts, the files under files[].
     */
    @Multipart
    @POST("api/")
    fun uploadDocuments(@PartMap fields: Map<String, @JvmSuppressWildcards RequestBody>,
                        @Part files: List<MultipartBody.Part>): Observable<ResponseListAPI<DocumentList>>

    /**
     * Both ids and the new name are non-null, so every rename posts all three; the answer holds
     * one DocumentList.
     */
    @FormUrlEncoded
    @POST("api/")
    fun renameDocument(@Field("api") api: String,
                       @Field("module") module: String,
                       @Field("function") function: String,
                       @Field("uid") uid: Long?,
                       @Field("auth") auth: Int?,
                       @Field("file_id") file_id: Int,
                       @Field("is_folder") is_folder: Int,
                       @Field("name") name: String): Observable<ResponseAPI<DocumentList>>

    /**
     * The payload type is Any, so deletion gives callers no typed data back.
     */
    @FormUrlEncoded
    @POST("api/")
    fun deleteDocument(@Field("api") api: String,
                       @Field("module") module: String,
                       @Field("function") function: String,
                       @Field("uid") uid: Long?,
                       @Field("auth") auth: Int?,
                       @Field("file_id") file_id: Int,
                       @Field("is_folder") is_folder: Int): Observable<ResponseAPI<Any>>

    /**
     * Same identifying fields as deleteDocument; the answer is one DocumentProperties for the
     * item.
     */
    @FormUrlEncoded
    @POST("api/")
    fun getProperties(@Field("api") api: String,
                      @Field("module") module: String,
                      @Field("function") function: String,
                      @Field("uid") uid: Long?,
                      @Field("auth") auth: Int?,
                      @Field("file_id") file_id: Int,
                      @Field("is_folder") is_folder: Int): Observable<ResponseAPI<DocumentProperties>>
}
