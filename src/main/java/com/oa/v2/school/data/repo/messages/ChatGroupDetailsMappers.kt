/*
 * Maps the chat server's replies for a group's details and keeps the Realm store in step. This
 * covers the member list, removing one member, deleting a thread, and renaming or re-describing a
 * group, with or without a new photo. Each reply mapper fails with the server's message unless
 * status is 1, and writes to the store only after that check. A photo change takes two steps: the
 * finished upload is parsed, then updateGroupInfo is called and its reply goes through
 * updateGroupInfoMapper.
 */
package com.oa.v2.school.data.repo.messages

import com.google.gson.JsonParser
import com.oa.v2.school.common.handle
import com.oa.v2.school.common.handleList
import com.oa.v2.school.data.common.RealmSpecification
import com.oa.v2.school.data.common.ResponseAPI
import com.oa.v2.school.data.common.ResponseListAPI
import com.oa.v2.school.data.common.Status
import com.oa.v2.school.data.common.UploadData
import com.oa.v2.school.data.model.ChatItem
import com.oa.v2.school.data.model.ChatMembersModel
import com.oa.v2.school.domain.entity.ChatMembers
import com.oa.v2.school.domain.entity.None
import com.oa.v2.school.presentation.common.Response
import com.oa.v2.school.presentation.common.ResponseList
import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.functions.Function
import io.realm.Realm
import net.gotev.uploadservice.ServerResponse

/**
 * The members the server lists for a thread, which then replace the stored ones.
 */
class membersFromRemoteMapper(private val repo: ChatGroupDetailsRepoImpl, private val thread_id: String) :
        Function<ResponseListAPI<ChatMembersModel>, ObservableSource<ResponseList<ChatMembers>>> {

    override fun apply(response: ResponseListAPI<ChatMembersModel>): ObservableSource<ResponseList<ChatMembers>> {
        if (response.status != 1) return Observable.error(Throwable(response.message))
        // Each member is stamped with the thread id before it is stored, because
        // membersFromLocalSpecification finds stored members by thread_id.
        val members = response.data.orEmpty().onEach { it.thread_id = thread_id }
        repo.chatMembersModelDao.replace(membersFromLocalSpecification(thread_id), members)
        return members.map { repo.chatMembersModelMapper.toOutput(it) }.handleList()
    }
}

/**
 * The stored members of a thread.
 */
class membersFromLocalSpecification(private val thread_id: String?) : RealmSpecification {
    override fun toRealmResults(realm: Realm) = realm.where(ChatMembersModel::class.java).equalTo("thread_id", thread_id).findAll()
}

/**
 * A member the server removed from a thread is removed from the stored ones too.
 */
class deleteMembersMapper(private val repo: ChatGroupDetailsRepoImpl, private val thread_id: String?, private val firebase_key: String?) :
        Function<ResponseAPI<None>, ObservableSource<Response<None>>> {

    override fun apply(response: ResponseAPI<None>): ObservableSource<Response<None>> {
        if (response.status != 1) return Observable.error(Throwable(response.message))
        // Only the row that matches both the thread and the firebase_key is removed, so the same
        // person stays a stored member of other threads.
        repo.chatMembersModelDao.delete(object : RealmSpecification {
            override fun toRealmResults(realm: Realm) = realm.where(ChatMembersModel::class.java)
                    .equalTo("thread_id", thread_id).equalTo("firebase_key", firebase_key).findAll()
        })
        return None().handle()
    }
}

/**
 * A thread the server deleted (or the user left) is removed from the store with its members.
 */
class deleteThreadMapper(private val repo: ChatGroupDetailsRepoImpl, private val thread_id: String?) :
        Function<ResponseAPI<None>, ObservableSource<Response<None>>> {

    override fun apply(response: ResponseAPI<None>): ObservableSource<Response<None>> {
        if (response.status != 1) return Observable.error(Throwable(response.message))
        // The thread row and its members are removed in two separate deletes, one by id and one by
        // thread_id.
        repo.chatItemModelDao.delete(chatItemSpecification(thread_id))
        repo.chatMembersModelDao.delete(membersFromLocalSpecification(thread_id))
        return None().handle()
    }
}

/**
 * The stored thread with this id.
 */
class chatItemSpecification(private val thread_id: String?) : RealmSpecification {
    override fun toRealmResults(realm: Realm) = realm.where(ChatItem::class.java).equalTo("id", thread_id).findAll()
}

/**
 * A group's new name and description, once the server has them, are stored on the thread too.
 */
class updateGroupInfoMapper(private val threaditem: ChatItem?, private val name: String?, private val description: String?) :
        Function<ResponseAPI<Any>, ObservableSource<Response<Any>>> {

    override fun apply(response: ResponseAPI<Any>): ObservableSource<Response<Any>> {
        if (response.status != 1) return Observable.error(Throwable(response.message))
        // Only fields sent as non-null are written, so a null name keeps the stored name. The
        // write runs in a transaction on the default Realm.
        threaditem?.let {
            Realm.getDefaultInstance().executeTransaction { _ ->
                name?.let { value -> it.name = value }
                description?.let { value -> it.description = value }
            }
        }
        // Missing data becomes None, and a missing message becomes "Success!".
        return handle(response.data ?: None(), response.message ?: "Success!")
    }
}

/**
 * The group photo's upload: progress passes on; once uploaded, its URL (the first of the reply's
 * data.files) goes to the group with the new name and description.
 */
class updateGroupPhotoMapper(private val repo: ChatGroupDetailsRepoImpl,
                             private val thread_id: String?,
                             private val type: String?,
                             private val name: String?,
                             private val description: String?,
                             private val threaditem: ChatItem?) : Function<UploadData, ObservableSource<Response<Any>>> {

    override fun apply(upload: UploadData): ObservableSource<Response<Any>> = when (upload.status) {
        // Progress events pass through handle, and no second call is made for them.
        Status.NEXT -> handle(upload)
        Status.COMPLETED -> {
            // On completion the content is the upload library's ServerResponse. Its body is parsed
            // as JSON with status, message and data.files.
            val json = JsonParser().parse((upload.content as ServerResponse).bodyAsString).asJsonObject
            // Only the first entry of files is sent; for example, ["u1","u2"] sends "u1" as the
            // attachment.
            if (json["status"].asInt != 1) Observable.error(Throwable(json["message"].asString))
            else repo.messagingAPI.updateGroupInfo(thread_id, type, name, description,
                    attachment = json["data"].asJsonObject["files"].asJsonArray[0].asString)
                    .flatMap(updateGroupInfoMapper(threaditem, name, description))
        }
        else -> Observable.error(upload.content as? Throwable ?: Throwable("The upload was cancelled."))
    }
}
