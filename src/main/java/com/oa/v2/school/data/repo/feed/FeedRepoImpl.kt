/*
 * A repository for feed posts that calls FeedAPI and NotifAPI, turns any response whose status is
 * not 1 into an Rx error carrying the server message, and maps the returned models to domain
 * entities through the injected mappers or mapper classes. Remote feed pages are also written to a
 * Realm cache through feedItemDao, and getFeedItemFromLocal pages through that cache. The
 * repository registers itself as a lifecycle observer on construction. Between ON_START and
 * ON_STOP it forwards FeedItemModel.subject and studentUpdatePost into LiveData, which
 * liveFeedItem and liveStudUpdatePost expose.
 */
package com.oa.v2.school.data.repo.feed

import android.content.Context
import android.os.Build
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.map
import com.oa.v2.school.AppDelegate
import com.oa.v2.school.R
import com.oa.v2.school.common.RxSched
import com.oa.v2.school.common.addParametersIfNotNull
import com.oa.v2.school.common.handle
import com.oa.v2.school.common.handleList
import com.oa.v2.school.common.log
import com.oa.v2.school.data.api.FeedAPI
import com.oa.v2.school.data.api.NotifAPI
import com.oa.v2.school.data.common.BaseRepo
import com.oa.v2.school.data.common.RealmSpecification
import com.oa.v2.school.data.common.Status as UploadStatus
import com.oa.v2.school.data.common.UploadReceiver
import com.oa.v2.school.data.model.FeedItemDao
import com.oa.v2.school.data.model.FeedItemModel
import com.oa.v2.school.data.model.FeedItemModelMapper
import com.oa.v2.school.data.model.RemarksModelMapper
import com.oa.v2.school.data.model.pollMapper
import com.oa.v2.school.data.model.studentUpdatePost
import com.oa.v2.school.domain.entity.FeedItem
import com.oa.v2.school.domain.entity.File
import com.oa.v2.school.domain.entity.Like
import com.oa.v2.school.domain.entity.LogCounter
import com.oa.v2.school.domain.entity.None
import com.oa.v2.school.domain.entity.NotifResponse
import com.oa.v2.school.domain.entity.Poll
import com.oa.v2.school.domain.entity.Remarks
import com.oa.v2.school.presentation.common.Response
import com.oa.v2.school.presentation.common.ResponseList
import com.oa.v2.school.presentation.common.Status
import com.vicpin.krealmextensions.RealmConfigStore
import com.vicpin.krealmextensions.realm
import com.vicpin.krealmextensions.transaction
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.realm.Realm
import io.realm.RealmModel
import io.realm.RealmResults
import javax.inject.Inject
import net.gotev.uploadservice.MultipartUploadRequest
import net.gotev.uploadservice.UploadNotificationConfig
import net.gotev.uploadservice.notificationChannelId

/**
 * lifecycleOwner is only used in init and is not kept as a property; feedItemDao and pollMapper
 * are internal rather than private, so code in the same module can reach them.
 */
class FeedRepoImpl @Inject constructor(
    private val context: Context,
    private val feedAPI: FeedAPI,
    private val notifAPI: NotifAPI,
    internal val feedItemDao: FeedItemDao,
    private val feedItemModelMapper: FeedItemModelMapper,
    internal val pollMapper: pollMapper,
    private val remarksModelMapper: RemarksModelMapper,
    private val rxSched: RxSched, lifecycleOwner: LifecycleOwner
) :
        BaseRepo(), FeedRepo, LifecycleObserver {

    /**
     * Filled by the onStart subscription to FeedItemModel.subject and read only through
     * liveFeedItem's map.
     */
    private val liveFeedItemModel = MutableLiveData<FeedItemModel>()
    /**
     * Receives only the non-null values of studentUpdatePost, and only while the owner is started.
     */
    private val liveStudUpdatePost = MutableLiveData<Long>()

    /**
     * Holds the two onStart subscriptions; clear() in onStop disposes them but keeps the container
     * usable, so the next ON_START can add new ones.
     */
    private val disposable = CompositeDisposable()

    init {
        // Once added, the observer receives the owner's lifecycle events, including catch-up
        // events up to the current state if the owner has already started.
        lifecycleOwner.lifecycle.addObserver(this)
    }

    /**
     * Fetches a page older than minId, replaces the matching cached range, saves the page and
     * returns it mapped to FeedItem, in that order inside one flatMap.
     */
    override fun getFeedItemFromRemote(
        uid: Long?,
        auth: Int?,
        schoolId: Int,
        minId: Long,
        cId: Long?,
        eId: Long?
    ): Observable<ResponseList<FeedItem>> {

       return feedAPI.getFeedItems(
            "Newsfeed","Dashboard","displayPost", auth, AppDelegate.SCHOOL_ID, uid, getType(cId, eId), "oa_disk001", cId, eId, minId
        ).flatMap {
           // The early error return skips the cache delete and save below, so a failed call leaves
           // the cache untouched.
           if (it.status != 1){
               return@flatMap Observable.error<ResponseList<FeedItem>>(Throwable(it.message))
           }
            val table: String = getTable(cId, eId)

            // idAndTable joins table and id, e.g. table T and id 42 give "T_42", so equal ids from
            // different tables still get different values; comments get the same tagging.
            it.data?.forEach {
                it.table = table
                it.idAndTable = it.table + "_" + it.id

                //If you have comments, set their tables as well
                it.comments?.forEach {
                    it.table = table
                    it.idAndTable = it.table + "_" + it.id
                }
            }

            // On the first page (minId 0 or less) the upper bound is the highest cached id. On
            // later pages it sits just below the cursor, e.g. minId 100 gives 99.
            val endId = if (minId <= 0) {
                feedItemDao.getBy(MaxFeedIdSpecification())?.id
            } else minId - 1

            // The lowest id in the response; a null id throws here, and inside flatMap that
            // reaches the subscriber as onError.
            val startId = it.data?.minByOrNull {
                it.id!!
            }?.id

            // With minId 100 and returned ids 95 down to 80, the bounds are 99 and 80. When the
            // cache is empty on a first page, or the response has no items, a bound is null and
            // nothing is deleted.
            if (endId != null && startId != null) {
                feedItemDao.delete(DeleteFeedSpecification(endId, startId))
            }

            if ((it.data?.size ?: 0) > 0) {
                // Uses the Realm configuration registered for FeedItemModel when one exists,
                // otherwise the default instance, so the save targets the same store the dao
                // reads.
                val config = RealmConfigStore.fetchConfiguration(FeedItemModel::class.java)
                val realm: Realm = if (config == null) Realm.getDefaultInstance() else config.realm()

                realm.transaction(
                    SaveAllFeedItems(it.data!!)
                )
            }

            val list = mutableListOf<FeedItem>()
             log("ETO DATA FROM RESULT ${it.data}")

            it.data?.forEach {
                list.add(feedItemModelMapper.toOutput(it))
            }

             log("ETO DATE AFTER MAPPING $list")
            return@flatMap list.handleList()
        }
    }

    /**
     * Requests a single post by pId, with no eId, minId 0 and the type derived from cId alone;
     * PostDetailsMapper builds the response, and nothing is cached.
     */
    override fun getPostDetails(uid: Long?, auth: Int?, schoolId: Int, cId: Long?, pId: Long?): Observable<Response<FeedItem>> {
        return feedAPI.getPostDetails("Newsfeed", "Dashboard", "displayPost", auth, AppDelegate.SCHOOL_ID, uid, getType(cId, null), "oa_disk001", cId, null, 0, pId = pId).flatMap(PostDetailsMapper(


        ))
    }

    /**
     * Serves a page from the Realm cache for the table derived from cId and eId, using the same
     * minId cursor as getFeedItemFromRemote.
     */
    override fun getFeedItemFromLocal(
        uid: Long?,
        auth: Int?,
        schoolId: Int,
        minId: Long,
        cId: Long?,
        eId: Long?
    ): Observable<ResponseList<FeedItem>> {

        // Observable.just receives a value, so the Realm query runs when this method is called, on
        // the caller's thread, not when the Observable is subscribed.
        return Observable.just(feedItemDao.getAll(object : RealmSpecification {
            override fun toRealmResults(realm: Realm): RealmResults<out RealmModel> {
                val table = getTable(cId, eId)
                return realm.where(FeedItemModel::class.java).apply(TableQuery(table)).findAll()
            }

        })).flatMap {
            val data = mutableListOf<FeedItem>()
            var items = it
            // Only items strictly below the cursor are kept; an item with a null id counts as 0
            // and passes for any positive minId.
            if (minId > 0) {
                items = items.filter {
                    (it.id ?: 0L) < minId
                }
            }

            // At most the first 10 cached items
            val maxIndex = if (items.size < 10) items.size else 10

            // "First" follows the order of the Realm results, since no sort is applied here; with
            // 25 remaining items, 10 are returned, and with 4, all 4.
            if (!items.isEmpty()) {
                items.subList(0, maxIndex).forEach {
                    data.add(feedItemModelMapper.toOutput(it))
                }
            }



            data.handleList()
        }
    }

    /**
     * Pending posts are mapped and returned without touching the cache.
     */
    override fun getPendingFeedFromRemote(
        uid: Long?,
        auth: Int?,
        schoolId: Int?,
        classId: Long?
    ): Observable<ResponseList<FeedItem>> {
        return feedAPI.getPendingFeed(
            uid,
            auth,
            "classfeed",
            "Newsfeed",
            "pendingList",
            "EDashboard",
            AppDelegate.SCHOOL_ID,
            classId
        ).flatMap {
            if (it.status != 1){
                return@flatMap Observable.error<ResponseList<FeedItem>>(Throwable(it.message))
            }

            val data = mutableListOf<FeedItem>()
            it.data?.forEach {
                data.add(feedItemModelMapper.toOutput(it))
            }
            data.handleList()
        }
    }

    /**
     * Without files the submission is a plain API call. With files it becomes a multipart upload
     * whose outcome arrives through UploadReceiver.
     */
    override fun submitFile(
        uid: Long?,
        auth: Int?,
        schoolId: Int,
        cId: Long?,
        pId: Long?,
        files: ArrayList<String>?,
        content: String?
    ): Observable<Response<Any>> {

        // A null list and an empty list both take the non-upload path.
        if (files == null || files.isEmpty()) {
            return feedAPI.submitFile(
                "Newsfeed",
                "EDashboard",
                "submitFile",
                uid,
                auth,
                "classfeed",
                pId,
                cId,
                content
            ).flatMap(SubmitFileMapper())
        } else {
            log("WOWO")
            val domain = context.getString(R.string.domain)
            val folder = context.getString(R.string.folder)
            // The URL is the domain and folder string resources followed by "/Bridge.php", sent as
            // a fixed-length streamed POST in UTF-8.
            val request = MultipartUploadRequest(context, "$domain$folder/Bridge.php")
                .setMethod("POST")
                .setUtf8Charset()
                .setUsesFixedLengthStreamingMode(true)

            // The notification config, with ringtone off and channel "notifdaw", is set only from
            // API 26, where notification channels exist.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val configuration = UploadNotificationConfig()
                configuration.setRingToneEnabled(false)
                configuration.notificationChannelId = "notifdaw"

                request.setNotificationConfig(configuration)
            }

            // These carry the same fields as the non-upload call, plus school_id.
            request.addParametersIfNotNull(
                Pair("api", "Newsfeed"),
                Pair("function", "submitFile"),
                Pair("module", "EDashboard"),
                Pair("uid", uid),
                Pair("auth", auth),
                Pair("type", "classfeed"),
                Pair("school_id", AppDelegate.SCHOOL_ID),
                Pair("class_id", cId),
                Pair("pid", pId),
                Pair("content", content)

            )

            // Every path is added under the same array field name, so all files arrive in one
            // "file_submit[]" field.
            files.forEach {
                request.addFileToUpload(it, "file_submit[]")
            }


            // The upload starts here, when submitFile is called, even if the returned Observable
            // is subscribed later or never.
            request.startUpload()
            // The result comes from UploadReceiver.subject rather than from this request; it ends
            // with this upload's outcome, so a later upload elsewhere changes nothing.
            return UploadReceiver.subject.takeUntil { it.status != UploadStatus.NEXT }.flatMap(SubmitUploadMapper())
        }


    }

    /**
     * toLike true sends 1; false or null sends 0. LikeFeedMapper is given this repository together
     * with the ids and the requested state.
     */
    override fun likeFeed(
        uid: Long?,
        auth: Int?,
        schoolId: Int,
        id: Long?,
        toLike: Boolean?,
        cId: Long?,
        eId: Long?
    ): Observable<Response<Like>> {
        return feedAPI.likeFeed(
            uid, auth, getType(cId, eId), "Newsfeed",
            "likePost", "Dashboard", AppDelegate.SCHOOL_ID, if (toLike == true) 1 else 0, id
        ).flatMap(LikeFeedMapper(this, cId, eId, id, toLike))
    }

    /**
     * Remarks for post pId in class cId, mapped one by one through remarksModelMapper.
     */
    override fun getRemarks(
        uid: Long?,
        auth: Int?,
        schoolId: Int,
        cId: Long?,
        pId: Long?
    ): Observable<ResponseList<Remarks>> {
        return feedAPI.getRemarks(
            uid,
            auth,
            "classfeed",
            "Newsfeed",
            "viewRemarks",
            "EDashboard",
            AppDelegate.SCHOOL_ID,
            pId,
            cId
        ).flatMap {
            if (it.status != 1){
                return@flatMap Observable.error<ResponseList<Remarks>>(Throwable(it.message))
            }

            val list = mutableListOf<Remarks>()

            it.data?.forEach {
                list.add(remarksModelMapper.toOutput(it))
            }

            list.handleList()
        }
    }

    /**
     * A null data list on success becomes an empty list rather than an error.
     */
    override fun getSubmittedFiles(uid: Long?, auth: Int?, cId: Long?, pId: Long?): Observable<ResponseList<File>> =
        feedAPI.getSubmittedFiles(uid, auth, "classfeed", "Newsfeed", "viewSubmissions", "EDashboard", AppDelegate.SCHOOL_ID, pId, cId).flatMap {
            if (it.status != 1) Observable.error(Throwable(it.message)) else it.data.orEmpty().handleList()
        }

    /**
     * confirm is forwarded unchanged to the pendingPost call; ActionPendingFeedMapper builds the
     * result.
     */
    override fun actionPendingFeed(
        uid: Long?,
        auth: Int?,
        schoolId: Int,
        pId: Long?,
        cId: Long?,
        confirm: Int?
    ): Observable<Response<None>> {
        return feedAPI.approveDeclinePendingPost(
            uid,
            auth,
            "classfeed",
            "Newsfeed",
            "pendingPost",
            "EDashboard",
            AppDelegate.SCHOOL_ID,
            pId,
            cId,
            confirm
        ).flatMap(ActionPendingFeedMapper())
    }

    /**
     * DeleteFeedMapper is given this repository and the post's ids along with the server response.
     */
    override fun deleteFeed(
        uid: Long?,
        auth: Int?,
        schoolId: Int,
        id: Long?,
        cId: Long?,
        eId: Long?
    ): Observable<Response<None>> {
        return feedAPI.deleteFeed(
            uid, auth, getType(cId, eId), "Newsfeed", "deletePost",
            "Dashboard", AppDelegate.SCHOOL_ID, id
        ).flatMap(DeleteFeedMapper(this, cId, eId, id))
    }

    /**
     * Sends the chosen choiceId for poll post pId; AddVoteMapper receives this repository, pId,
     * cId and eId to build the Poll list.
     */
    override fun addVote(
        uid: Long?,
        auth: Int?,
        schoolId: Int,
        cId: Long?,
        eId: Long?,
        pId: Long?,
        choiceId: Long?
    ): Observable<ResponseList<Poll>> {
        return feedAPI.addVote(
            uid,
            auth,
            getType(cId, eId),
            "Newsfeed",
            "addVote",
            "Dashboard",
            AppDelegate.SCHOOL_ID,
            pId,
            choiceId
        ).flatMap(AddVoteMapper(this, pId, cId, eId))
    }

    /**
     * pin is forwarded as given; PinPostMapper turns the reply into a None response.
     */
    override fun pinPost(
        uid: Long?,
        auth: Int?,
        schoolId: Int,
        cId: Long?,
        eId: Long?,
        pId: Long?,
        pin: Int?
    ): Observable<Response<None>> {
        return feedAPI.pinPost(
            uid,
            auth,
            getType(cId, eId),
            "Newsfeed",
            "pinPost",
            "Dashboard",
            AppDelegate.SCHOOL_ID,
            pId,
            pin
        ).flatMap(PinPostMapper())
    }

    /**
     * Records a view of a post's attachment with the given type and logType, returning the counter
     * built by PreviewAttachmentsMapper.
     */
    override fun previewAttachments(
        uid: Long?,
        auth: Int?,
        cId: Long?,
        type: String?,
        pid: Long?,
        logType: String?
    ): Observable<Response<LogCounter>> {
        return feedAPI.previewAttachment("Newsfeed", "Dashboard", "logPostView", type, pid, auth, logType, uid, cId)
            .flatMap(PreviewAttachmentsMapper())
    }

    /**
     * Every cached model change passes through, but a model whose table differs from the one
     * derived from cId and eId becomes null, so observers must accept null.
     */
    override fun liveFeedItem(cId: Long?, eId: Long?): LiveData<FeedItem?> {
        return liveFeedItemModel.map {
            val tab = getTable(cId, eId)

            if (tab == it.table) {
                feedItemModelMapper.toOutput(it)
            } else null
        }
    }

    /**
     * Each posted id goes through StudUpdatePostMapper before reaching observers.
     */
    override fun liveStudUpdatePost(): LiveData<Long> {
        return liveStudUpdatePost.map(StudUpdatePostMapper())
    }

    /**
     * On success with no data, the result is still SUCCESS, with an empty FeedItem and the server
     * message.
     */
    override fun getNotifFeed(uid: Long?, auth: Int?, notifID: Long?): Observable<Response<FeedItem>> {
        return notifAPI.getNotifContents(
            "Notification",
            "GlobalNotif",
            "getNotificationContents",
            uid,
            auth,
            AppDelegate.SCHOOL_ID,
            notifID
        ).flatMap {
            if (it.status != 1){
                return@flatMap Observable.error<Response<FeedItem>>(Throwable(it.message))
            }
            log("Data from Repo ${it.data}")
            if (it.data != null)
                feedItemModelMapper.toOutput(it.data!!).handle()
            else Observable.just(Response(Status.SUCCESS, FeedItem(), Throwable(""), it.message))
        }
    }

    /**
     * Asks the server about the submission date for pid in class_id; CheckTimeMapper produces the
     * Int result.
     */
    override fun checkTime(
        uid: Long?,
        auth: Int?,
        pid: Long?,
        class_id: Long?,
        type: String?
    ): Observable<Response<Int>> {
        return feedAPI.checkSubmissionDate(
            "Newsfeed",
            "EDashboard",
            "checkDate",
            uid,
            auth,
            type,
            pid,
            class_id
        ).flatMap(CheckTimeMapper())
    }

    /**
     * Unlike getNotifFeed, this call passes an extra 1 and is mapped by ClassNotifFeedMapper into
     * a NotifResponse.
     */
    override fun getClassNotifFeed(
        uid: Long?,
        auth: Int?,
        notif_id: Long?
    ): Observable<Response<NotifResponse>> {
        return notifAPI.getNotificationinClassFeed(
            "Notification",
            "GlobalNotif",
            "getNotificationContents",
            uid,
            auth,
            1,
            AppDelegate.SCHOOL_ID,
            notif_id
        ).flatMap(ClassNotifFeedMapper())
    }

    /**
     * Subscribes on each ON_START; because onStop clears these subscriptions, repeated start and
     * stop cycles do not pile them up.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onStart() {

        FeedItemModel.subject.subscribeOn(rxSched.io()).observeOn(rxSched.ui()).subscribe {
            liveFeedItemModel.postValue(it)
        }.addTo(disposable)

        studentUpdatePost.subscribeOn(rxSched.io()).observeOn(rxSched.ui()).subscribe {
            // Null values are dropped so that the LiveData keeps its last id.
            if (it != null) {
                liveStudUpdatePost.postValue(it)
            }
        }.addTo(disposable)
    }

    /**
     * After clear(), events from the subjects are no longer forwarded until the next ON_START.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onStop() {
        log("Clearing livedata")
        disposable.clear()
    }
}
