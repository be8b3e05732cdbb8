/*
 * Declares the class-management calls as Retrofit form posts; each method returns an RxJava
 * Observable of the server's ResponseAPI or ResponseListAPI envelope, and Retrofit turns every
 * @Field parameter into one form field. A null argument is left out of the form, so nullable ids,
 * pages and searches are optional on the wire, while non-null types such as schoolId and flag are
 * always sent. The interface holds no state: the caller passes the api, module and function
 * strings that pick the server handler, and nothing is posted until the Observable is subscribed.
 */
package com.oa.v2.school.data.api

import com.oa.v2.school.data.common.ResponseAPI
import com.oa.v2.school.data.common.ResponseListAPI
import com.oa.v2.school.data.model.ClassItemModel
import com.oa.v2.school.data.model.CollabList
import com.oa.v2.school.data.model.CollabRequestModel
import com.oa.v2.school.data.model.LessonModel
import com.oa.v2.school.data.model.QuestionWrapperModel
import com.oa.v2.school.data.model.StudentActivityWrapper
import com.oa.v2.school.data.model.StudentList
import com.oa.v2.school.data.model.StudentListModel
import io.reactivex.Observable
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

/**
 * The e-learning calls: classes, lessons, activities, students and collaborating teachers. Every
 * call is a form post to api/, routed by the api, module and function fields; uid and auth (the
 * user type) name the caller. flag tells two actions of one function apart (manageInvites: 1 accept,
 * 0 decline; declineRequest: 1 decline a request, 0 remove a member). Pages start at 0.
 */
interface ClassAPI {

    /**
     * Reports how the students of one class stand on one assignment; class_id and assign_id are
     * both nullable, and a null one is dropped from the form rather than sent empty.
     */
    @FormUrlEncoded
    @POST("api/")
    fun getStudentActivityStatus(@Field("api") api: String, @Field("module") module: String, @Field("function") function: String,
                                 @Field("uid") uid: Long?, @Field("auth") auth: Int?, @Field("school_id") schoolId: Int,
                                 @Field("class_id") cId: Long?, @Field("assign_id") assignId: Long?): Observable<ResponseAPI<StudentActivityWrapper>>

    /**
     * Fetches one activity, wrapped in a QuestionWrapperModel, by act_id alone; no class id is
     * sent.
     */
    @FormUrlEncoded
    @POST("api/")
    fun getActivityInfo(@Field("api") api: String, @Field("module") module: String, @Field("function") function: String,
                        @Field("uid") uid: Long?, @Field("auth") auth: Int?, @Field("school_id") schoolId: Int,
                        @Field("act_id") actId: Long?): Observable<ResponseAPI<QuestionWrapperModel>>

    /**
     * The user's classes, newest (highest id) first, 5 a page; owner 1 keeps those the user teaches.
     */
    @FormUrlEncoded
    @POST("api/")
    fun getClasses(@Field("api") api: String, @Field("module") module: String, @Field("function") function: String,
                   @Field("owner") owner: Int?, @Field("school_id") schoolId: Int, @Field("uid") uid: Long?, @Field("auth") auth: Int?,
                   @Field("page") page: Int?, @Field("search") search: String?): Observable<ResponseListAPI<ClassItemModel>>

    /**
     * uid is a non-null Long here, unlike the other calls, so it is always in the form; a null
     * code is dropped.
     */
    @FormUrlEncoded
    @POST("api/")
    fun joinClass(@Field("api") api: String, @Field("module") module: String, @Field("function") function: String,
                  @Field("uid") uid: Long, @Field("auth") auth: Int?, @Field("code") code: String?): Observable<ResponseAPI<Any>>

    /**
     * The class's teacher deletes it, a member leaves it; both confirm with their password.
     */
    @FormUrlEncoded
    @POST("api/")
    fun deleteClass(@Field("api") api: String, @Field("module") module: String, @Field("function") function: String,
                    @Field("uid") uid: Long?, @Field("auth") auth: Int?, @Field("class_id") cId: Long?,
                    @Field("password") password: String?): Observable<ResponseAPI<Any>>

    /**
     * Sends only the caller's uid and auth besides the routing fields; the count comes back as the
     * envelope's Int payload.
     */
    @FormUrlEncoded
    @POST("api/")
    fun getRequestCount(@Field("api") api: String, @Field("module") module: String, @Field("function") function: String,
                        @Field("uid") uid: Long?, @Field("auth") auth: Int?): Observable<ResponseAPI<Int>>

    /**
     * Answers with a single ClassItemModel for class_id, the same model getClasses pages through.
     */
    @FormUrlEncoded
    @POST("api/")
    fun enterClass(@Field("api") api: String, @Field("module") module: String, @Field("function") function: String,
                   @Field("uid") uid: Long?, @Field("auth") auth: Int?, @Field("class_id") cId: Long?): Observable<ResponseAPI<ClassItemModel>>

    /**
     * flag is a non-null Int and is always sent; page and search are dropped when null. It carries
     * the same fields as getAllCollab, in another parameter order.
     */
    @FormUrlEncoded
    @POST("api/")
    fun getCollabList(@Field("api") api: String, @Field("module") module: String, @Field("function") function: String,
                      @Field("uid") uid: Long?, @Field("auth") auth: Int?, @Field("school_id") schoolId: Int, @Field("class_id") cId: Long?,
                      @Field("flag") flag: Int, @Field("page") page: Int?, @Field("search") search: String?): Observable<ResponseAPI<CollabList>>

    /**
     * Same form as getCollabList with search before page; Retrofit writes the fields in parameter
     * order, and both calls answer with a CollabList.
     */
    @FormUrlEncoded
    @POST("api/")
    fun getAllCollab(@Field("api") api: String, @Field("module") module: String, @Field("function") function: String,
                     @Field("uid") uid: Long?, @Field("auth") auth: Int?, @Field("school_id") schoolId: Int, @Field("class_id") cId: Long?,
                     @Field("flag") flag: Int, @Field("search") search: String?, @Field("page") page: Int?): Observable<ResponseAPI<CollabList>>

    /**
     * Pages through a class's pending requests without a school_id; a null page is dropped from
     * the form.
     */
    @FormUrlEncoded
    @POST("api/")
    fun getPendingRequest(@Field("api") api: String, @Field("module") module: String, @Field("function") function: String,
                          @Field("uid") uid: Long?, @Field("auth") auth: Int?, @Field("class_id") cId: Long?,
                          @Field("page") page: Int?): Observable<ResponseAPI<CollabList>>

    /**
     * Removes one collaborator, named by collab_id, from one class; the payload type is Any, so
     * the call gives back no typed data.
     */
    @FormUrlEncoded
    @POST("api/")
    fun removeCollab(@Field("api") api: String, @Field("module") module: String, @Field("function") function: String,
                     @Field("uid") uid: Long?, @Field("auth") auth: Int?, @Field("school_id") schoolId: Int, @Field("class_id") cId: Long?,
                     @Field("collab_id") collabId: Long?): Observable<ResponseAPI<Any>>

    /**
     * Each id in collabIds becomes its own collab_ids[] field, e.g. [4, 9] posts collab_ids[]=4
     * and collab_ids[]=9; an empty list posts no such field.
     */
    @FormUrlEncoded
    @POST("api/")
    fun addCollabs(@Field("api") api: String, @Field("module") module: String, @Field("function") function: String,
                   @Field("uid") uid: Long?, @Field("auth") auth: Int?, @Field("school_id") schoolId: Int, @Field("class_id") cId: Long?,
                   @Field("collab_ids[]") collabIds: MutableList<Long>): Observable<ResponseAPI<Any>>

    /**
     * Unlike the CollabList calls this one answers with the list envelope, one CollabRequestModel
     * per item, paged and searchable.
     */
    @FormUrlEncoded
    @POST("api/")
    fun getCollabRequests(@Field("api") api: String, @Field("module") module: String, @Field("function") function: String,
                          @Field("uid") uid: Long?, @Field("auth") auth: Int?, @Field("school_id") schoolId: Int,
                          @Field("page") page: Int?, @Field("search") search: String?): Observable<ResponseListAPI<CollabRequestModel>>

    /**
     * Acts on the request for one class; flag is the only field that tells the two actions apart,
     * so it is non-null and always sent.
     */
    @FormUrlEncoded
    @POST("api/")
    fun manageCollabRequest(@Field("api") api: String, @Field("module") module: String, @Field("function") function: String,
                            @Field("uid") uid: Long?, @Field("auth") auth: Int?, @Field("school_id") schoolId: Int,
                            @Field("class_id") cId: Long?, @Field("flag") flag: Int): Observable<ResponseAPI<Any>>

    /**
     * class_id is typed Int here, not Long as elsewhere in this interface, so a caller holding a
     * Long id converts it first; lessons come back in the list envelope.
     */
    @FormUrlEncoded
    @POST("api/")
    fun getLessons(@Field("api") api: String, @Field("module") module: String, @Field("function") function: String,
                   @Field("uid") uid: Long?, @Field("auth") auth: Int?, @Field("school_id") schoolId: Int,
                   @Field("class_id") classId: Int?): Observable<ResponseListAPI<LessonModel>>

    /**
     * Answers with one StudentList object in ResponseAPI, whereas getAllStudents, with the same
     * fields, answers with a ResponseListAPI of StudentListModel.
     */
    @FormUrlEncoded
    @POST("api/")
    fun getStudentList(@Field("api") api: String, @Field("module") module: String, @Field("function") function: String,
                       @Field("uid") uid: Long?, @Field("auth") auth: Int?, @Field("school_id") schoolId: Int, @Field("class_id") cId: Long?,
                       @Field("search") search: String?, @Field("page") page: Int?): Observable<ResponseAPI<StudentList>>

    @FormUrlEncoded
    @POST("api/")
    fun getAllStudents(@Field("api") api: String, @Field("module") module: String, @Field("function") function: String,
                       @Field("uid") uid: Long?, @Field("auth") auth: Int?, @Field("school_id") schoolId: Int, @Field("class_id") cId: Long?,
                       @Field("search") search: String?, @Field("page") page: Int?): Observable<ResponseListAPI<StudentListModel>>

    /**
     * Every id in members becomes its own members[] field, as in addCollabs; is_open is sent only
     * when non-null.
     */
    @FormUrlEncoded
    @POST("api/")
    fun addStudents(@Field("api") api: String, @Field("module") module: String, @Field("function") function: String,
                    @Field("uid") uid: Long?, @Field("auth") auth: Int?, @Field("school_id") schoolId: Int, @Field("class_id") cId: Long?,
                    @Field("is_open") isOpen: Int?, @Field("members[]") members: MutableList<Long>): Observable<ResponseAPI<Any>>

    /**
     * The single-student form of addStudents: one sid instead of members[], a flag that is always
     * sent, and no school_id.
     */
    @FormUrlEncoded
    @POST("api/")
    fun addStudent(@Field("api") api: String, @Field("module") module: String, @Field("function") function: String,
                   @Field("uid") uid: Long?, @Field("auth") auth: Int?, @Field("class_id") cId: Long?, @Field("is_open") isOpen: Int?,
                   @Field("sid") sid: Long?, @Field("flag") flag: Int): Observable<ResponseAPI<Any>>

    /**
     * Same fields as addStudent; only the function string and the meaning of flag differ.
     */
    @FormUrlEncoded
    @POST("api/")
    fun declineRemoveStudent(@Field("api") api: String, @Field("module") module: String, @Field("function") function: String,
                             @Field("uid") uid: Long?, @Field("auth") auth: Int?, @Field("class_id") cId: Long?,
                             @Field("sid") sid: Long?, @Field("flag") flag: Int): Observable<ResponseAPI<Any>>
}
