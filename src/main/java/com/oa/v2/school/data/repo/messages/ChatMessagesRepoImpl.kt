/*
 * Sends, fetches and deletes chat data through MessagingAPI and feeds live socket events to
 * observers through LiveData. Messages without attachments go straight to the API. Messages with
 * attachments are first uploaded as a multipart request, and a second API call then carries the
 * file names the server returns. The instance registers itself with lifecycleOwner in init. On
 * ON_START it subscribes to the static subjects on the model classes and posts their values into
 * MutableLiveData fields, which the live* methods map to domain entities. On ON_DESTROY it resets
 * threadId, sends a clear_thread socket message and drops those subscriptions.
 */
package com.oa.v2.school.data.repo.messages

import android.content.Context
import android.os.Build
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.map
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import com.oa.v2.school.AppDelegate
import com.oa.v2.school.R
import com.oa.v2.school.common.handle
import com.oa.v2.school.common.handleList
import com.oa.v2.school.common.log
import com.oa.v2.school.common.toMD5
import com.oa.v2.school.common.RxSched
import com.oa.v2.school.data.api.MessagingAPI
import com.oa.v2.school.data.common.RealmSpecification
import com.oa.v2.school.data.common.Status
import com.oa.v2.school.data.common.UploadReceiver
import com.oa.v2.school.data.model.ChatItemModelDao
import com.oa.v2.school.data.model.ChatItemModelMapper
import com.oa.v2.school.data.model.ChatUser
import com.oa.v2.school.data.model.ChatUserModelMapper
import com.oa.v2.school.data.model.ChatUserStatus
import com.oa.v2.school.data.model.ChatUserStatusMapper
import com.oa.v2.school.data.model.DeletedThreadModel
import com.oa.v2.school.data.model.DeletedThreadModelMapper
import com.oa.v2.school.data.model.MessageItem
import com.oa.v2.school.data.model.MessageItemModelMapper
import com.oa.v2.school.data.model.TypingUserModel
import com.oa.v2.school.data.model.TypingUserModelMapper
import com.oa.v2.school.data.model.UserDao
import com.oa.v2.school.domain.entity.AttachedFile
import com.oa.v2.school.domain.entity.ChatItem
import com.oa.v2.school.domain.entity.DeletedThreadItem
import com.oa.v2.school.domain.entity.None
import com.oa.v2.school.domain.entity.TypingUser
import com.oa.v2.school.domain.entity.UIDAuthItem
import com.oa.v2.school.presentation.common.Response
import com.oa.v2.school.presentation.common.ResponseList
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.realm.Realm
import net.gotev.uploadservice.MultipartUploadRequest
import net.gotev.uploadservice.ServerResponse
import net.gotev.uploadservice.UploadNotificationConfig
import net.gotev.uploadservice.setNotificationChannelId
import org.json.JSONObject
import javax.inject.Inject

class ChatMessagesRepoImpl

/**
 * lifecycleOwner controls when the ON_START and ON_DESTROY handlers run, so the live streams only
 * flow while that owner is started.
 */
@Inject
constructor(private val context: Context,
            private val messagingAPI: MessagingAPI,
            private val userDao: UserDao,
            internal val chatItemModelDao: ChatItemModelDao,
            private val mapper: MessageItemModelMapper,
            private val chatUserModelMapper: ChatUserModelMapper,
            private val chatUserStatusMapper: ChatUserStatusMapper,
            private val typingUserModelMapper: TypingUserModelMapper,
            private val deletedThreadModelMapper: DeletedThreadModelMapper,
            private val chatItemModelMapper: ChatItemModelMapper,
            private val rxSched: RxSched,
            private val gson: Gson,
            private val parser: JsonParser,
            val lifecycleOwner: LifecycleOwner) : ChatMessagesRepo, LifecycleObserver {

    private var status = 0

    // Set by getChatMessage when the first page (msgIndex 1) is loaded, and reset to null in
    // onDestroy.
    private var threadId: String? = null

    // Each of these LiveData fields is written only by the matching subscription made in onStart.
    private val liveChatUserModel = MutableLiveData<List<ChatUser>>()

    // Receives only single MessageItem events, because onStart filters out list payloads from the
    // same subject.
    private val liveChatMessageModel = MutableLiveData<MessageItem>()

    private val liveChatUserStatus = MutableLiveData<List<ChatUserStatus>>()

    private val liveTypingUserModel = MutableLiveData<TypingUserModel>()

    private val liveDeletedThreadModel = MutableLiveData<DeletedThreadModel>()

    // Holds the onStart subscriptions. clear() is used rather than dispose(), so the same
    // container can take new subscriptions after a later ON_START.
    private val disposable = CompositeDisposable()

    init {
        // The lifecycle brings a new observer up to the owner's current state, so if the owner is
        // already started, onStart runs here at once.
        lifecycleOwner.lifecycle.addObserver(this)
    }

    override fun sendMessage(chatId: String?,
                             text: String?,
                             files: List<AttachedFile>?,
                             ref: String?,
                             user_info: HashMap<String, JSONObject>?,
                             is_group: Int?,
                             update: Int?): Observable<Response<Any>> {
        // Text-only path: an empty file list and a null file type are sent, and handle unwraps the
        // response data.
        return if (files.isNullOrEmpty()) {
            messagingAPI.sendMessage(chatId, text, arrayListOf(), null, ref, user_info, is_group, update)
                    .flatMap { it.data?.handle() }

        } else {
            // The upload URL is built from the domain and folder string resources plus
            // "/Bridge.php".
            val request = MultipartUploadRequest(context,
                    context.getString(R.string.domain) + context.getString(R.string.folder) + "/Bridge.php")
                    .setMethod("POST")
                    .setUtf8Charset()
                    .setUsesFixedLengthStreamingMode(true)

            // A notification config with the ringtone turned off is set only on API 26 and above,
            // where notifications need a channel id.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val config = UploadNotificationConfig()
                config.setRingToneEnabled(false)
                config.setNotificationChannelId("notifdaw")
                request.setNotificationConfig(config)
            }

            // A pair whose value is null, such as a missing school id or chatId, is left out of
            // the request instead of being sent as text.
            request.addParametersIfNotNull(
                    Pair("api", "Chat"),
                    Pair("function", "sendMessage"),
                    Pair("module", "EChat"),
                    Pair("school_id", AppDelegate.SCHOOL_ID),
                    Pair("thread_id", chatId))

            for (i in 0..files.lastIndex) {
                val file = files[i]
                log("Uploading files: ${file.path}")
                // The part name is the file type plus "-upload-drag", and "[]" is appended unless
                // the type equals "file". For example, type "image" gives "image-upload-drag[]",
                // while "file" gives "file-upload-drag".
                request.addFileToUpload(file.path, file.type + "-upload-drag" + if (file.type.equals("file")) "" else "[]")
            }

            // The upload runs outside this call, and its events come back through
            // UploadReceiver.subject below.
            request.startUpload()

            // The stream ends with the upload's outcome, so a later upload sends no second message.
            UploadReceiver.subject.takeUntil { it.status != Status.NEXT }.flatMap {
                var message = ""

                val result: Int

                // Only a ServerResponse is parsed. It must hold data.files, data.file_type,
                // message and status. A missing key throws inside flatMap and ends the stream with
                // that error.
                if (it.content is ServerResponse) {
                    val response = it.content
                    val parser = JsonParser()
                    val element: JsonElement = parser.parse(response.bodyAsString)

                    val json = element.asJsonObject
                    val data = json.get("data").asJsonObject.getAsJsonArray("files")
                    val fileType = json.get("data").asJsonObject.get("file_type")
                    val listFiles: MutableList<String> = mutableListOf()
                    when {
                        fileType.asInt == 2 -> data.forEach {
                            listFiles.add(it.asString)
                        }
                        else -> data.forEach {
                            listFiles.add(it.asString)
                        }
                    }
                    message = json.get("message").asString
                    result = json.get("status").asInt
                    // Status 1 replaces the upload event with the sendMessage call, which passes
                    // the server's file names and file_type so that the message refers to the
                    // uploaded files.
                    if (result == 1) {
                        return@flatMap messagingAPI.sendMessage(chatId, text, listFiles, fileType.asInt, ref, user_info, is_group, update)
                                .flatMap { it.data?.handle() }
                    }
                } else {
                    // Other upload events are passed on with an empty message
                    result = 2
                }

                when {
                    // Any result other than 0 passes through handle with the server message,
                    // including other server statuses and the non-server value 2. For example,
                    // status 0 with message "x" becomes an error whose message is "x".
                    result != 0 -> it.handle(message)
                    else -> Observable.error(Throwable(message))
                }

            }
        }
    }

    // Loading page 1 records chatId as the current thread, while later pages leave threadId
    // unchanged.
    override fun getChatMessage(chatId: String?, msgIndex: Int?): Observable<ResponseList<com.oa.v2.school.domain.entity.MessageItem>> {
        if (msgIndex == 1) {
            threadId = chatId
        }
        userDao.getFirst()

        // Each data model is mapped to a domain MessageItem. Null data gives an empty list, which
        // is still passed to handleList.
        return messagingAPI.getMessages(chatId, msgIndex).flatMap {
            val data = arrayListOf<com.oa.v2.school.domain.entity.MessageItem>()
            it.data?.forEach {
                data.add(mapper.toOutput(it))
            }
            data.handleList()
        }
    }

    // deleteThread, updateUserStatus and setTypingStatus forward their arguments to the API, and
    // handle unwraps the data field of the response.
    override fun deleteThread(thread_id: String?, is_group: Int?, type: Int?): Observable<Response<None>> = messagingAPI.deleteConvo(thread_id, is_group, type)
            .flatMap { it.data?.handle() }

    override fun updateUserStatus(threadID: String?, firebaseKey: String): Observable<Response<None>> = messagingAPI.updateUserStatus(threadID, firebaseKey)
            .flatMap { it.data?.handle() }

    override fun setTypingStatus(chatId: String?, status: Int?): Observable<Response<None>> = messagingAPI.setTypingStatus(chatId, status)
            .flatMap { it.data?.handle() }

    // The chat id is copied into each member's thread_id before mapping. Null data is mapped from
    // an empty ChatItem instead of failing.
    override fun getChatItem(thread_id: String?): Observable<Response<ChatItem>> = messagingAPI.getChatItem(thread_id).flatMap { response ->
        response.data?.listMembers?.forEach {
            it.thread_id = response.data?.id
        }
        chatItemModelMapper.toOutput(response.data ?: com.oa.v2.school.data.model.ChatItem()).handle()
    }

    // LiveData.map runs the mapper on the main thread each time liveChatMessageModel changes while
    // the result is observed.
    override fun liveChatMessage(): LiveData<com.oa.v2.school.domain.entity.MessageItem> {
        return liveChatMessageModel.map { mapper.toOutput(it) }
    }

    override fun liveTypingUser(): LiveData<TypingUser> {
        return liveTypingUserModel.map { typingUserModelMapper.toOutput(it) }
    }

    // The transform deletes the local Realm ChatItem whose id is the event's thread_id as a side
    // effect, so deletion only happens while the returned LiveData is observed.
    override fun liveDeleteThread(): LiveData<DeletedThreadItem> {
        return liveDeletedThreadModel.map {
            val user = userDao.getFirst()

            // When isRemoved is 1, the chat is deleted only if the event's uid and auth equal the
            // MD5 of the stored user's uid and userType.
            if (it.isRemoved != null && it.isRemoved == 1) {
                log("Remove")
                if (it.uid == "${user?.uid}".toMD5() && it.auth == "${user?.userType}".toMD5())
                    chatItemModelDao.delete(object : RealmSpecification {
                        override fun toRealmResults(realm: Realm) =
                                realm.where(com.oa.v2.school.data.model.ChatItem::class.java)
                                        .equalTo("id", it.thread_id)
                                        .findAll()
                    })

            } else {
                // Otherwise the chat is deleted only if the current user's hashed uid and auth
                // appear in the event's listUsers.
                log("Delete")
                val ownEntry = it.listUsers?.firstOrNull { it.uid == "${user?.uid}".toMD5() && it.auth == "${user?.userType}".toMD5() }
                if (ownEntry != null) {
                    chatItemModelDao.delete(object : RealmSpecification {
                        override fun toRealmResults(realm: Realm) =
                                realm.where(com.oa.v2.school.data.model.ChatItem::class.java)
                                        .equalTo("id", it.thread_id)
                                        .findAll()
                    })
                }

            }
            // The mapped item gets users rebuilt as UIDAuthItem pairs from listUsers. When
            // listUsers is null, whatever the mapper set is kept.
            deletedThreadModelMapper.toOutput(it).apply {
                if (it.listUsers != null) {
                    val users = arrayListOf<UIDAuthItem>()
                    it.listUsers?.forEach { l ->
                        users.add(UIDAuthItem(l.uid, l.auth))
                    }
                    this.users = users
                }
            }
        }
    }

    // Non-null values are added with toString() in argument order, and null values are skipped.
    private fun MultipartUploadRequest.addParametersIfNotNull(vararg data: Pair<String, Any?>) {
        data.forEach {
            it.second?.let { value -> addParameter(it.first, value.toString()) }
        }
    }

    // Same unwrapping as the other API wrappers, with the Int payload passed through handle.
    override fun observeChatStatus(thread_id: String?): Observable<Response<Int>> =
            messagingAPI.observeChatStatus(thread_id).flatMap { it.data?.handle() }


    // These subscriptions stay in the CompositeDisposable until ON_DESTROY; a later ON_START makes
    // them anew in place of the last ones.
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onStart() {
        // Clearing first keeps a repeated ON_START from leaving two subscriptions that would post
        // each event twice.
        disposable.clear()
        MessageItem.subject
                .subscribeOn(rxSched.io())
                .observeOn(rxSched.ui())
                .subscribe {
                    // The subject can also emit lists, and those are skipped here.
                    if (it !is List<*>) {
                        // postValue hands the value to the main thread. Several posts before it
                        // runs collapse into the last value only.
                        liveChatMessageModel.postValue(it as MessageItem)
                    }
                }
                .addTo(disposable)
        DeletedThreadModel.subject
                .subscribeOn(rxSched.io())
                .observeOn(rxSched.ui())
                .subscribe {
                    liveDeletedThreadModel.postValue(it)
                }
                .addTo(disposable)
        ChatUser.subject
                .subscribeOn(rxSched.io())
                .observeOn(rxSched.ui())
                .subscribe {
                    liveChatUserModel.postValue(it)
                }
                .addTo(disposable)

        ChatUserStatus.subject
                .subscribeOn(rxSched.io())
                .observeOn(rxSched.ui())
                .subscribe {
                    liveChatUserStatus.postValue(it)
                }
                .addTo(disposable)

        TypingUserModel.subject
                .subscribeOn(rxSched.io())
                .observeOn(rxSched.ui())
                .subscribe {
                    liveTypingUserModel.postValue(it)
                }
                .addTo(disposable)

    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onDestroy() {
        // threadId is reset first, then the server is told through the socket, then API
        // subscriptions are dropped, and finally the local subject subscriptions are cleared.
        threadId = null
        AppDelegate.send(AppDelegate.SocketData("clear_thread", null, false, false))
        messagingAPI.unSubscribe()
        disposable.clear()
    }

}
