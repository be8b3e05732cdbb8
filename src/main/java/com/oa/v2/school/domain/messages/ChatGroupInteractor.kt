/*
 * Carries out group-chat management by forwarding to ChatGroupDetailsRepo for members, info and
 * deletion, and to AddingMembersRepo for finding and adding users. Only two calls do more than
 * forward. getUsersToAdd first fetches the thread's member credentials and then searches users
 * with them. updateGroupInfo chooses the kind of update.
 */
package com.oa.v2.school.domain.messages

import com.oa.v2.school.AppDelegate
import com.oa.v2.school.data.repo.messages.AddingMembersRepo
import com.oa.v2.school.data.repo.messages.ChatGroupDetailsRepo
import com.oa.v2.school.domain.common.Preferences
import com.oa.v2.school.domain.entity.ChatMembers
import com.oa.v2.school.domain.entity.ListUsers
import javax.inject.Inject

class ChatGroupInteractor @Inject constructor(private val chatGroupDetailsRepo: ChatGroupDetailsRepo,
                                              private val addingMembersRepo: AddingMembersRepo,
                                              private val preferences: Preferences) : ChatGroupUseCases {

    override fun getMembers(thread_id: String?) = chatGroupDetailsRepo.getMembersFromRemote(thread_id)

    override fun removeMember(member: ChatMembers) = chatGroupDetailsRepo.deleteMembers(member.firebase_key, member.thread_id)

    /**
     * The kind sent is "photo" when a photo path is given and "info" otherwise, e.g. photo = "" or
     * null sends "info".
     */
    override fun updateGroupInfo(thread_id: String?, name: String?, description: String?, photo: String?) =
            chatGroupDetailsRepo.updateGroupInfo(thread_id, if (photo.isNullOrBlank()) "info" else "photo", name, description, photo)

    /**
     * Passes 1 for both the group flag and the delete flag, as deleteChat does for a group when
     * delete is true.
     */
    override fun deleteGroup(thread_id: String?) = chatGroupDetailsRepo.deleteThread(thread_id, 1, 1)

    override fun getUsersToAdd(thread_id: String?, search: String?, page: Int) = preferences.readUser().let { user ->
        addingMembersRepo.getMembersCreds(thread_id).flatMap {
            // it.data, the member credentials from the first call, goes to the user search, which
            // starts only after that call emits.
            addingMembersRepo.getRemoteUsers(user?.uid, user?.userType, AppDelegate.SCHOOL_ID, search, it.data, page)
        }
    }

    /**
     * Users are keyed by their index, as toUserInfo builds them.
     */
    override fun addMembers(thread_id: String?, users: List<ListUsers>) = addingMembersRepo.addMembers(thread_id, users.toUserInfo())
}
