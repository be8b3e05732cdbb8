/*
 * Looks up users to chat with, and existing threads, for the user read from Preferences.
 * findThread first fetches the user's own chat key from the MD5 hashes of uid and userType. It
 * then checks the chosen users against that key, with a missing result replaced by an empty one.
 */
package com.oa.v2.school.domain.messages

import com.oa.v2.school.AppDelegate
import com.oa.v2.school.common.toMD5
import com.oa.v2.school.data.repo.messages.ChatUserListRepo
import com.oa.v2.school.domain.common.Preferences
import com.oa.v2.school.domain.entity.ListUsers
import javax.inject.Inject

class ChatUsersInteractor @Inject constructor(private val chatUserListRepo: ChatUserListRepo,
                                              private val preferences: Preferences) : ChatUsersUseCases {

    override fun getUsers(search: String?, page: Int) = preferences.readUser().let { user ->
        chatUserListRepo.getRemoteUsers(user?.uid, user?.userType, AppDelegate.SCHOOL_ID, search, page)
    }

    override fun findThread(users: List<ListUsers>) = preferences.readUser().let { user ->
        chatUserListRepo.getCurrentUserKey(toMD5(user?.uid.toString()), toMD5(user?.userType.toString()))
                .flatMap { chatUserListRepo.checkUsers(users, it.data.orEmpty()) }
    }
}
