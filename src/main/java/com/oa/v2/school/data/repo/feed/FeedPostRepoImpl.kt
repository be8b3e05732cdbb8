/*
 * Lists gallery images from MediaStore, fetches post audiences, and creates or edits feed posts.
 * postFeed takes one of two paths. With attachments, it builds a multipart upload to Bridge.php
 * and reads the result from the shared UploadReceiver subject. Without attachments, it calls the
 * feed API directly. Both paths tag the returned FeedItemModel with the table key and save it to
 * Realm. They then emit pid on studentUpdatePost for a non-1 status on an edit, or pass a status-1
 * item to FeedItemModel.send.
 */
package com.oa.v2.school.data.repo.feed

import android.content.Context
import android.provider.MediaStore
import com.doctoror.rxcursorloader.RxCursorLoader
import com.google.gson.Gson
import com.oa.v2.school.AppDelegate
import com.oa.v2.school.R
import com.oa.v2.school.common.addParametersIfNotNull
import com.oa.v2.school.common.handle
import com.oa.v2.school.common.log
import com.oa.v2.school.data.api.FeedAPI
import com.oa.v2.school.data.common.BaseRepo
import com.oa.v2.school.data.common.Status
import com.oa.v2.school.data.common.UploadReceiver
import com.oa.v2.school.data.model.AudiencesModelMapper
import com.oa.v2.school.data.model.FeedItemModel
import com.oa.v2.school.data.model.FeedItemModelMapper
import com.oa.v2.school.data.model.studentUpdatePost
import com.oa.v2.school.domain.entity.AttachFile
import com.oa.v2.school.domain.entity.Audiences
import com.oa.v2.school.domain.entity.LocalImage
import com.oa.v2.school.domain.entity.None
import com.oa.v2.school.presentation.common.Response
import com.vicpin.krealmextensions.save
import io.reactivex.Observable
import io.reactivex.Single
import net.gotev.uploadservice.MultipartUploadRequest
import net.gotev.uploadservice.ServerResponse
import net.gotev.uploadservice.UploadNotificationConfig
import net.gotev.uploadservice.setNotificationChannelId
import org.json.JSONObject
import javax.inject.Inject

class FeedPostRepoImpl @Inject constructor(private val context: Context,
                                           private val gson: Gson,
                                           private val feedAPI: FeedAPI,
                                           private val feedItemModelMapper: FeedItemModelMapper,
                                           private val audiencesModelMapper: AudiencesModelMapper) :
        BaseRepo(), FeedPostRepo {
    /**
     * Queries external images for their file path and size, limited to 50 * 1000 * 1024 =
     * 51,200,000 bytes and sorted by date taken.
     */
    private val localImageQuery = RxCursorLoader.Query.Builder()
            .setContentUri(MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
            .setProjection(arrayOf(
                    MediaStore.Images.Media.DATA,
                    MediaStore.Images.Media.SIZE
            ))
            .setSortOrder(MediaStore.Images.Media.DATE_TAKEN)
            .setSelection("${MediaStore.Images.Media.SIZE}<=?")
            .setSelectionArgs(arrayOf("${50 * 1000 * 1024}"))
            .create()


    /**
     * A one-shot cursor query whose rows are turned into LocalImage items by localImagesMapper.
     */
    override fun getLocalImages(): Single<List<LocalImage>> =
            RxCursorLoader.single(context.contentResolver,
                    localImageQuery)
                    .map(localImagesMapper)

    /**
     * Only status 1 maps data to Audiences; any other status becomes an error with the server
     * message.
     */
    override fun getAudiences(uid: Long?, auth: Int?, school_id: Int?, cId: Long?, eId: Long?): Observable<Response<Audiences>> = feedAPI.getAudiences(uid, auth, getType(cId, eId), "Newsfeed", "getAudience", "Dashboard", AppDelegate.SCHOOL_ID)
            .flatMap {
                if (it.status == 1)
                    it.data?.let { audiencesModelMapper.toOutput(it).handle() }
                else Observable.error(Throwable(it.message))
            }

    /**
     * pendingMessage is returned when the saved post comes back with status 0.
     */
    private val pendingMessage = "Your post is still pending. It will be posted on the classfeed once your teacher approved it."
    /**
     * Replaces pendingMessage when pid is non-null, meaning an existing post is being edited.
     */
    private val updatedPendingMessage = "It looks like you have updated your post. It will be reappeared on the classfeed  once your teacher approved it."
    /**
     * Chooses the multipart path only when files is non-null and non-empty; otherwise it uses the
     * plain API call.
     */
    override fun postFeed(uid: Int?, auth: Int?, school_id: Int?,
                          pid: Long?, post: String?,
                          link: String?, linkImg: String?,
                          linkTitle: String?, linkDesc: String?, class_id: Long?,
                          submissionDate: String?, choices: String?,
                          pollDate: String?,files: kotlin.collections.List<AttachFile>?,
                          audience: kotlin.collections.List<String>?): Observable<Response<Any>> {

        // Both keys come from class_id alone, with null passed as the second argument.
        val type = getType(class_id, null)
        val table = getTable(class_id, null)

        return if (files != null && files.isNotEmpty()) {
            // The endpoint is the domain and folder string resources joined with "/Bridge.php".
            // The request is sent as POST in UTF-8 with fixed-length streaming.
            val request = MultipartUploadRequest(context, context.getString(R.string.domain) + context.getString(R.string.folder) + "/Bridge.php")
                    .setMethod("POST")
                    .setUtf8Charset()
                    .setUsesFixedLengthStreamingMode(true)

            // From Android O on, notifications need a channel. The upload notification uses
            // channel "notifdaw" with the ringtone off.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                val config = UploadNotificationConfig().apply { setRingToneEnabled(false) }
                config.setNotificationChannelId("notifdaw")
                 request.setNotificationConfig(config)
            }

            // Sends the same fields as the API path, under the form names the server's addPost
            // function reads.
            request.addParametersIfNotNull(Pair("uid", uid),
                    Pair("auth", auth),
                    Pair("type", type),
                    Pair("api", "Newsfeed"),
                    Pair("function", "addPost"),
                    Pair("module", "Dashboard"),
                    Pair("school_id", AppDelegate.SCHOOL_ID),
                    Pair("pid", pid),
                    Pair("post", post),
                    Pair("previewUrl", link),
                    Pair("previewImages", linkImg),
                    Pair("previewInputTitle", linkTitle),
                    Pair("previewInputDescription", linkDesc),
                    Pair("class_id", class_id),
                    Pair("submission_date", submissionDate),
                    Pair("choices", choices),
                    Pair("poll_date", pollDate))
            // Each attachment's field name follows its type. "file" and "video" give
            // "file-upload-drag" or "video-upload-drag", while any other type, such as "image",
            // gives "image-upload-drag[]".
            for (f in files) {
                log("Uploading path: ${f.path}")
                request.addFileToUpload(f.path, "${f.type}-upload-drag${if (f.type.equals("file") || f.type.equals("video")) "" else "[]"}")
            }

            // Indexes the audience list into form keys. For example, ["a", "b"] becomes
            // audience_filter[0]=a and audience_filter[1]=b.
            audience?.apply {
                (0..lastIndex ).forEach {
                    request.addParametersIfNotNull(Pair("audience_filter[$it]", this[it]))
                }
            }
            // The returned observable does not come from this call. It starts the upload only.
            request.startUpload()

            // The upload result arrives through the shared UploadReceiver.subject, not from the
            // request; it ends with this upload's outcome, so a later upload elsewhere changes nothing.
            UploadReceiver.subject.takeUntil { it.status != Status.NEXT }.flatMap {
                // Only a ServerResponse carries a body. Its JSON "data" object is parsed into a
                // FeedItemModel.
                val feed = if (it.content is ServerResponse) {
                    val json = JSONObject(it.content.bodyAsString)
                    gson.fromJson<FeedItemModel>(json.getJSONObject("data").toString(), FeedItemModel::class.java)
                            .apply {
                                this.table = table
                                this.idAndTable = "${this.table}_${this.id}"
                                this.save()
                                when {
                                    // A missing or non-1 status signals studentUpdatePost only for
                                    // an edit. A new pending post triggers neither branch.
                                    status == null || status != 1 -> if(pid!=null){
                                        studentUpdatePost.onNext(pid)
                                    }
                                    else -> FeedItemModel.send(this)
                                }

                            }

                    // The server's "message" becomes the value passed on; non-ServerResponse
                    // events pass an empty string.
                    json.getString("message")
                } else ""
                // Each upload event is wrapped through handle with that message, up to and
                // including the final non-NEXT event.
                it.handle(feed)
            }
        } else
            feedAPI.postFeed(uid, auth, type, "Newsfeed", "addPost", "Dashboard", AppDelegate.SCHOOL_ID, pid, post, link, linkImg, linkTitle, linkDesc, class_id, submissionDate, choices, pollDate, audience)
                    .flatMap {
                        (if (it.data != null) {
                            with(it.data) {
                                this.table = table
                                idAndTable = "${it.data.table}_${it.data.id}"
                                this!!.save()
                                when {
                                    status == null || status != 1 -> if(pid!=null){
                                        studentUpdatePost.onNext(pid)
                                    }
                                    else -> FeedItemModel.send(this)
                                }
                            }
                            // The mapped post is marked editable, pinnable and hasMore before it
                            // is returned.
                            feedItemModelMapper.toOutput(it.data).apply {
                                editable = true
                                pinnable = true
                                hasMore = true
                            }
                        } else None()).handle(
                                when {
                                    // Status 0 yields the pending notice, updatedPendingMessage for an edit.
                                    // Any other or missing status passes the server message
                                    // through, or an empty string.
                                    it.data?.status == null || it.data.status != 0 -> it.message ?: ""
                                    else -> if (pid != null) updatedPendingMessage else pendingMessage
                                }
                        )
                    }
    }
}
