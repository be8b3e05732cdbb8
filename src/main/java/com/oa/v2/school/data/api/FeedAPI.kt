/*
 * Declares the feed calls as Retrofit form posts that return RxJava Observables of the server
 * envelopes: ResponseListAPI where a page or several items come back, ResponseAPI for a single
 * result. Each @Field parameter becomes one form field and null arguments are dropped, so optional
 * ids such as class_id, event_id and pid are sent only when set. Paging in getFeedItems and
 * getComments is by the min_id cursor, not by a page number. Several actions pass a 1/0 Int (like,
 * pin, confirm) instead of having one call per direction. Parameter order differs between methods,
 * which changes only the order of fields in the body.
 */
package com.oa.v2.school.data.api

import com.oa.v2.school.data.common.ResponseAPI
import com.oa.v2.school.data.common.ResponseListAPI
import com.oa.v2.school.data.model.AudiencesModel
import com.oa.v2.school.data.model.CommentItem
import com.oa.v2.school.data.model.FeedItemModel
import com.oa.v2.school.data.model.PollModel
import com.oa.v2.school.data.model.RemarksModel
import com.oa.v2.school.domain.entity.File
import com.oa.v2.school.domain.entity.Like
import com.oa.v2.school.domain.entity.LogCounter
import io.reactivex.Observable
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

/**
 * The newsfeed, class feed and event feed calls. Every call is a form post to api/, routed by the
 * api, module and function fields. uid and auth (the user type) name the caller; type is "home",
 * "classfeed" or "eventfeed". Posts with files go through the upload service instead (the repos).
 */
interface FeedAPI {

    /**
     * A page of 10 posts, newest first, older than min_id (min_id 0: the newest); with pid, just
     * that post.
     */
    @FormUrlEncoded
    @POST("api/")
    fun getFeedItems(@Field("api") api: String,
                     @Field("module") module: String,
                     @Field("function") function: String,
                     @Field("auth") auth: Int?,
                     @Field("school_id") school_id: Int,
                     @Field("uid") uid: Long?,
                     @Field("type") type: String,
                     @Field("disk") disk: String,
                     @Field("class_id") class_id: Long?,
                     @Field("event_id") event_id: Long?,
                     @Field("min_id") min_id: Long): Observable<ResponseListAPI<FeedItemModel>>

    /**
     * Takes every getFeedItems field plus pid and still answers with the list envelope, so the
     * caller reads the post out of a list. Because Retrofit drops a null field, a null pId leaves
     * a form identical to getFeedItems given the same other arguments. type, disk and min_id are
     * non-null and always sent.
     */
    @FormUrlEncoded
    @POST("api/")
    fun getPostDetails(@Field("api") api: String,
                       @Field("module") module: String,
                       @Field("function") function: String,
                       @Field("auth") auth: Int?,
                       @Field("school_id") school_id: Int,
                       @Field("uid") uid: Long?,
                       @Field("type") type: String,
                       @Field("disk") disk: String,
                       @Field("class_id") class_id: Long?,
                       @Field("event_id") event_id: Long?,
                       @Field("min_id") min_id: Long,
                       @Field("pid") pId: Long?): Observable<ResponseListAPI<FeedItemModel>>

    /**
     * The class's posts waiting for the teacher's approval.
     */
    @FormUrlEncoded
    @POST("api/")
    fun getPendingFeed(@Field("uid") uid: Long?,
                       @Field("auth") auth: Int?,
                       @Field("type") type: String,
                       @Field("api") api: String,
                       @Field("function") function: String,
                       @Field("module") module: String,
                       @Field("school_id") school_id: Int,
                       @Field("class_id") class_id: Long?): Observable<ResponseListAPI<FeedItemModel>>

    /**
     * A submission without files: only its text.
     */
    @FormUrlEncoded
    @POST("api/")
    fun submitFile(@Field("api") api: String,
                   @Field("module") module: String,
                   @Field("function") function: String,
                   @Field("uid") uid: Long?,
                   @Field("auth") auth: Int?,
                   @Field("type") type: String,
                   @Field("pid") pid: Long?,
                   @Field("class_id") class_id: Long?,
                   @Field("content") content: String?): Observable<ResponseAPI<Any>>

    /**
     * like 1 likes the post, 0 takes the like back.
     */
    @FormUrlEncoded
    @POST("api/")
    fun likeFeed(@Field("uid") uid: Long?,
                 @Field("auth") auth: Int?,
                 @Field("type") type: String,
                 @Field("api") api: String,
                 @Field("function") function: String,
                 @Field("module") module: String,
                 @Field("school_id") school_id: Int,
                 @Field("like") like: Int,
                 @Field("pid") pid: Long?): Observable<ResponseAPI<Like>>

    /**
     * Answers with the remarks on one post as RemarksModel items in the list envelope; pid and
     * class_id are both nullable and dropped when null, and there is no page or min_id field.
     */
    @FormUrlEncoded
    @POST("api/")
    fun getRemarks(@Field("uid") uid: Long?,
                   @Field("auth") auth: Int?,
                   @Field("type") type: String,
                   @Field("api") api: String,
                   @Field("function") function: String,
                   @Field("module") module: String,
                   @Field("school_id") school_id: Int,
                   @Field("pid") pid: Long?,
                   @Field("class_id") class_id: Long?): Observable<ResponseListAPI<RemarksModel>>

    /**
     * The files handed in for a post: the teacher sees everyone's, a student their own.
     */
    @FormUrlEncoded
    @POST("api/")
    fun getSubmittedFiles(@Field("uid") uid: Long?,
                          @Field("auth") auth: Int?,
                          @Field("type") type: String,
                          @Field("api") api: String,
                          @Field("function") function: String,
                          @Field("module") module: String,
                          @Field("school_id") school_id: Int,
                          @Field("pid") pid: Long?,
                          @Field("class_id") class_id: Long?): Observable<ResponseListAPI<File>>

    /**
     * confirm 1 approves the pending post, 0 declines it.
     */
    @FormUrlEncoded
    @POST("api/")
    fun approveDeclinePendingPost(@Field("uid") uid: Long?,
                                  @Field("auth") auth: Int?,
                                  @Field("type") type: String,
                                  @Field("api") api: String,
                                  @Field("function") function: String,
                                  @Field("module") module: String,
                                  @Field("school_id") school_id: Int,
                                  @Field("pid") pid: Long?,
                                  @Field("class_id") class_id: Long?,
                                  @Field("confirm") confirm: Int?): Observable<ResponseAPI<Any>>

    /**
     * Names the post by pid alone, without class_id, unlike getRemarks and
     * approveDeclinePendingPost; the payload type is Any, so no typed data comes back. A null pid
     * is dropped, leaving only the routing and caller fields.
     */
    @FormUrlEncoded
    @POST("api/")
    fun deleteFeed(@Field("uid") uid: Long?,
                   @Field("auth") auth: Int?,
                   @Field("type") type: String,
                   @Field("api") api: String,
                   @Field("function") function: String,
                   @Field("module") module: String,
                   @Field("school_id") school_id: Int,
                   @Field("pid") pid: Long?): Observable<ResponseAPI<Any>>

    /**
     * Answers with the post's poll after the vote.
     */
    @FormUrlEncoded
    @POST("api/")
    fun addVote(@Field("uid") uid: Long?,
                @Field("auth") auth: Int?,
                @Field("type") type: String,
                @Field("api") api: String,
                @Field("function") function: String,
                @Field("module") module: String,
                @Field("school_id") school_id: Int,
                @Field("pid") pid: Long?,
                @Field("choice_id") choice_id: Long?): Observable<ResponseListAPI<PollModel>>

    /**
     * pin 1 pins the post, 0 unpins it.
     */
    @FormUrlEncoded
    @POST("api/")
    fun pinPost(@Field("uid") uid: Long?,
                @Field("auth") auth: Int?,
                @Field("type") type: String,
                @Field("api") api: String,
                @Field("function") function: String,
                @Field("module") module: String,
                @Field("school_id") school_id: Int,
                @Field("pid") pid: Long?,
                @Field("pin") pin: Int?): Observable<ResponseAPI<Any>>

    /**
     * Counts the caller as a viewer of the post's attachments (log_type 1 and up) and answers with
     * the viewers; log_type 0 answers with those who liked it.
     */
    @FormUrlEncoded
    @POST("api/")
    fun previewAttachment(@Field("api") api: String,
                          @Field("module") module: String,
                          @Field("function") function: String,
                          @Field("type") type: String?,
                          @Field("pid") pid: Long?,
                          @Field("auth") auth: Int?,
                          @Field("log_type") log_type: String?,
                          @Field("uid") uid: Long?,
                          @Field("class_id") class_id: Long?): Observable<ResponseAPI<LogCounter>>

    /**
     * Whether the post still takes submissions: status 1, or 0 with the reason.
     */
    @FormUrlEncoded
    @POST("api/")
    fun checkSubmissionDate(@Field("api") api: String,
                            @Field("module") module: String,
                            @Field("function") function: String,
                            @Field("uid") uid: Long?,
                            @Field("auth") auth: Int?,
                            @Field("type") type: String?,
                            @Field("pid") pid: Long?,
                            @Field("class_id") class_id: Long?): Observable<ResponseAPI<Int>>

    /**
     * Sends only the routing fields, the caller and school_id, with no post or class id; the
     * answer is a single AudiencesModel, not a list envelope.
     */
    @FormUrlEncoded
    @POST("api/")
    fun getAudiences(@Field("uid") uid: Long?,
                     @Field("auth") auth: Int?,
                     @Field("type") type: String,
                     @Field("api") api: String,
                     @Field("function") function: String,
                     @Field("module") module: String,
                     @Field("school_id") school_id: Int): Observable<ResponseAPI<AudiencesModel>>

    /**
     * A new post, or with pid the edit of one. choices are joined with "this_is_space"; each
     * audience id goes in its own audience_filter[] field.
     */
    @FormUrlEncoded
    @POST("api/")
    fun postFeed(@Field("uid") uid: Int?,
                 @Field("auth") auth: Int?,
                 @Field("type") type: String,
                 @Field("api") api: String,
                 @Field("function") function: String,
                 @Field("module") module: String,
                 @Field("school_id") school_id: Int,
                 @Field("pid") pid: Long?,
                 @Field("post") post: String?,
                 @Field("previewUrl") link: String?,
                 @Field("previewImages") linkImg: String?,
                 @Field("previewInputTitle") linkTitle: String?,
                 @Field("previewInputDescription") linkDesc: String?,
                 @Field("class_id") class_id: Long?,
                 @Field("submission_date") submissionDate: String?,
                 @Field("choices") choices: String?,
                 @Field("poll_date") pollDate: String?,
                 @Field("audience_filter[]") audience: List<String>?): Observable<ResponseAPI<FeedItemModel>>

    /**
     * Up to 5 comments of the post, newest first, older than min_id (0: the newest).
     */
    @FormUrlEncoded
    @POST("api/")
    fun getComments(@Field("uid") uid: Long?,
                    @Field("auth") auth: Int?,
                    @Field("type") type: String,
                    @Field("api") api: String,
                    @Field("function") function: String,
                    @Field("module") module: String,
                    @Field("school_id") school_id: Int,
                    @Field("more") more: Int,
                    @Field("pid") pid: Long?,
                    @Field("min_id") min_id: Long): Observable<ResponseListAPI<CommentItem>>

    /**
     * Posts one comment on pid and answers with a CommentItem, the same type getComments pages
     * through; a null comment is dropped from the form rather than sent empty.
     */
    @FormUrlEncoded
    @POST("api/")
    fun addComment(@Field("uid") uid: Long?,
                   @Field("auth") auth: Int?,
                   @Field("type") type: String,
                   @Field("api") api: String,
                   @Field("function") function: String,
                   @Field("module") module: String,
                   @Field("school_id") school_id: Int,
                   @Field("pid") pid: Long?,
                   @Field("comment") comment: String?): Observable<ResponseAPI<CommentItem>>

    /**
     * An edit goes to the same function as a new comment, with the comment's id.
     */
    @FormUrlEncoded
    @POST("api/")
    fun updateComment(@Field("uid") uid: Long?,
                      @Field("auth") auth: Int?,
                      @Field("type") type: String,
                      @Field("api") api: String,
                      @Field("function") function: String,
                      @Field("module") module: String,
                      @Field("school_id") school_id: Int,
                      @Field("pid") pid: Long?,
                      @Field("comment_id") commentId: Long?,
                      @Field("comment") comment: String?): Observable<ResponseAPI<CommentItem>>

    /**
     * Needs both the post's pid and the comment_id; either one, when null, is left out of the
     * form. The payload is untyped (Any).
     */
    @FormUrlEncoded
    @POST("api/")
    fun deleteComment(@Field("uid") uid: Long?,
                      @Field("auth") auth: Int?,
                      @Field("type") type: String,
                      @Field("api") api: String,
                      @Field("function") function: String,
                      @Field("module") module: String,
                      @Field("school_id") school_id: Int,
                      @Field("pid") pid: Long?,
                      @Field("comment_id") commentId: Long?): Observable<ResponseAPI<Any>>
}
