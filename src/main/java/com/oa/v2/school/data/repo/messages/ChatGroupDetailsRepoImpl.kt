/*
 * Reads and changes group chat details: members from the server or from local storage, member
 * removal, thread deletion, and the group's name, description and photo. Remote calls go through
 * MessagingAPI, and the reply, together with this repository and the relevant IDs, goes to mapper
 * functions through flatMap. Local reads turn stored member models into domain ChatMembers.
 * updateGroupInfo has two paths. Without a photo it makes a plain API call. With a photo it starts
 * a multipart upload, and the result arrives later on UploadReceiver's shared subject before a
 * mapping step runs.
 */
package com.oa.v2.school.data.repo.messages

import android.content.Context
import android.os.Build

import com.oa.v2.school.AppDelegate
import com.oa.v2.school.R
import com.oa.v2.school.common.addParametersIfNotNull
import com.oa.v2.school.common.handleList
import com.oa.v2.school.common.log
import com.oa.v2.school.data.api.MessagingAPI
import com.oa.v2.school.data.common.Status
import com.oa.v2.school.data.common.UploadReceiver
import com.oa.v2.school.data.model.ChatItem
import com.oa.v2.school.data.model.ChatItemModelDao
import com.oa.v2.school.data.model.ChatMembersModelDao
import com.oa.v2.school.data.model.ChatMembersModelMapper
import com.oa.v2.school.data.model.ChatUserModelMapper
import com.oa.v2.school.domain.entity.ChatMembers
import com.oa.v2.school.domain.entity.None
import com.oa.v2.school.presentation.common.Response
import com.oa.v2.school.presentation.common.ResponseList

import io.reactivex.Observable

import java.util.ArrayList

import javax.inject.Inject

import net.gotev.uploadservice.MultipartUploadRequest
import net.gotev.uploadservice.UploadNotificationConfig
import net.gotev.uploadservice.setNotificationChannelId

class ChatGroupDetailsRepoImpl @Inject constructor(val messagingAPI: MessagingAPI,
                                                   private val context: Context,
                                                   val chatMembersModelDao: ChatMembersModelDao,
                                                   val chatItemModelDao: ChatItemModelDao,
                                                   val chatMembersModelMapper: ChatMembersModelMapper,
                                                   private val chatUserModelMapper: ChatUserModelMapper) : ChatGroupDetailsRepo {

    /**
     * thread_id!! throws NullPointerException at call time for a null ID, before any Observable is
     * returned.
     */
    override fun getMembersFromRemote(thread_id: String?): Observable<ResponseList<ChatMembers>> =
            messagingAPI.getGroupMembers(thread_id!!).flatMap(membersFromRemoteMapper(this, thread_id))

    /**
     * Observable.just evaluates its argument at once. The DAO query therefore runs when this
     * method is called, not on subscription, and a later subscriber sees that snapshot.
     */
    override fun getMembersFromLocal(thread_id: String?): Observable<ResponseList<ChatMembers>> =
            Observable.just(chatMembersModelDao.getAll(membersFromLocalSpecification(thread_id)))
                    .flatMap {
                        // Each stored model maps to one ChatMembers in the DAO's order. An empty
                        // query yields an empty list for handleList.
                        val membersList: ArrayList<ChatMembers> = ArrayList()
                        it.forEach { membersList.add(chatMembersModelMapper.toOutput(it)) }
                        log("ChatMembers = $it")
                        membersList.handleList()
                    }

    /**
     * The mapper gets this repository, the thread ID and the firebase key besides the API reply.
     */
    override fun deleteMembers(firebase_key: String?, thread_id: String?): Observable<Response<None>> =
            messagingAPI.removeMembers(firebase_key, thread_id).flatMap(deleteMembersMapper(this, thread_id, firebase_key))

    override fun deleteThread(thread_id: String?, is_group: Int?, type: Int?): Observable<Response<None>> =
            messagingAPI.deleteConvo(thread_id, is_group, type).flatMap(deleteThreadMapper(this, thread_id))

    override fun updateGroupInfo(thread_id: String?, type: String?, name: String?, description: String?, file: String?): Observable<Response<Any>> {
        // The stored thread item is read before either path. It is nullable, for when no row
        // matches, and goes as is to whichever mapper runs.
        val threaditem: ChatItem? = chatItemModelDao.getBy(chatItemSpecification(thread_id))
        // A null, empty or whitespace-only path takes the plain API call with an empty attachment.
        // Any other value is uploaded as a file.
        return if (file.isNullOrBlank()) {
            messagingAPI.updateGroupInfo(thread_id, type, name, description, attachment = "").flatMap(updateGroupInfoMapper(threaditem, name, description))
        } else {
            // The upload URL is the domain and folder string resources joined with "/Bridge.php".
            val uploadReq = MultipartUploadRequest(context, context.getString(R.string.domain) + context.getString(R.string.folder) + "/Bridge.php")
                    .setMethod("POST")
                    .setUtf8Charset()
                    .setUsesFixedLengthStreamingMode(true)

            // From Android 8.0 every notification needs a channel, so the upload's notification
            // gets a channel ID, with its ringtone turned off.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                var uploadConfig = UploadNotificationConfig()
                uploadConfig.setRingToneEnabled(false)
                uploadConfig.setNotificationChannelId("notifdaw")
                uploadReq.setNotificationConfig(uploadConfig)
            }

            // The upload carries only routing fields and the thread ID. Type, name and description
            // are not sent with it and reach only updateGroupPhotoMapper.
            uploadReq.addParametersIfNotNull("api" to "Chat",
                    "function" to "sendMessage",
                    "module" to "EChat",
                    "school_id" to AppDelegate.SCHOOL_ID,
                    "thread_id" to thread_id)
            uploadReq.addFileToUpload(file, "image-upload-drag[]")
            uploadReq.startUpload()
            // The outcome arrives through the shared UploadReceiver subject rather than from
            // startUpload; it ends with the upload's outcome, so a later upload changes nothing.
            UploadReceiver.subject.takeUntil { it.status != Status.NEXT }
                    .flatMap(updateGroupPhotoMapper(this, thread_id, type, name, description, threaditem))
        }
    }
}
