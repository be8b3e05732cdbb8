package com.oa.v2.school.domain.common

import android.content.Context
import com.google.gson.Gson
import com.oa.v2.school.R
import com.oa.v2.school.domain.entity.ClassItem
import com.oa.v2.school.domain.entity.Comment
import com.oa.v2.school.domain.entity.FeedItem
import com.oa.v2.school.domain.entity.User
import javax.inject.Inject
import javax.inject.Singleton

/**
 * What the app keeps about the signed-in user between runs, in SharedPreferences.
 */
@Singleton
class Preferences @Inject constructor(private val context: Context) {

    private val preferences = context.getSharedPreferences("school_preferences", Context.MODE_PRIVATE)
    private val gson = Gson()

    fun saveUser(user: User) = preferences.edit().putString(USER, gson.toJson(user)).apply()

    fun readUser(): User? = preferences.getString(USER, null)?.let { gson.fromJson(it, User::class.java) }

    val userType: Int?
        get() = readUser()?.userType

    /**
     * "first last", or null when nobody is signed in.
     */
    val name: String?
        get() = readUser()?.let { "${it.firstName} ${it.lastName}" }

    val avatar: String?
        get() = readUser()?.avatar

    fun clear() = preferences.edit().clear().apply()

    /**
     * The SIS page for the user's type (students have their own, everyone else gets the parents'),
     * opened with the token the account was bound with.
     */
    fun getSISUrlWithToken(): String {
        val user = readUser()
        val url = context.getString(if (user?.userType == 1) R.string.sis_login_student else R.string.sis_login_parent)
        return if (user?.sisToken.isNullOrBlank()) url else "$url?token=${user?.sisToken}"
    }

    /*
     * The feeds' rules. A post or comment is the user's own when its uid and user type are the
     * user's. Admins (type 3) may manage any newsfeed post, a class's teacher (ClassItem.owner 1)
     * any post or comment of that class. Only students submit work, and only employees and admins
     * write newsfeed posts, polls and submission requests.
     */

    private fun isOwn(uid: Long?, auth: Int?) = readUser().let { it != null && it.uid == uid && it.userType == auth }

    private val isAdmin get() = userType == 3

    private fun isTeacher(classItem: ClassItem?) = classItem?.owner == 1

    fun hasMoreNewsFeed(item: FeedItem) = isOwn(item.uid, item.auth) || isAdmin

    fun isEditableNewsFeed(item: FeedItem) = isOwn(item.uid, item.auth)

    fun isPinnableNewsFeed(item: FeedItem) = isAdmin

    /**
     * A poll takes votes from everyone but its author until it ends (pollEnd, epoch seconds).
     */
    fun isVotableFeed(item: FeedItem) = !isOwn(item.uid, item.auth) && (item.pollEnd ?: 0L) * 1000 > System.currentTimeMillis()

    fun hasMoreClassFeed(item: FeedItem?, classItem: ClassItem?) = isOwn(item?.uid, item?.auth) || isTeacher(classItem)

    fun isEditableClassFeed(item: FeedItem?, classItem: ClassItem?) = isOwn(item?.uid, item?.auth)

    fun isPinnableClassFeed(item: FeedItem?, classItem: ClassItem?) = isTeacher(classItem)

    fun isVotableClassFeed(item: FeedItem?, classItem: ClassItem?) = item != null && isVotableFeed(item)

    /**
     * What a post's submission label says once the work was handed in.
     */
    fun pollFileSubmissionText(): String? = if (userType == 5) "Your child has submitted." else "You have submitted."

    fun canSubmit(): Boolean? = userType == 1

    /**
     * Whether the user may open the files handed in to a post: the class's teacher and the post's
     * author.
     */
    fun hasAccessViewFile(item: FeedItem?, classItem: ClassItem?) = isTeacher(classItem) || isOwn(item?.uid, item?.auth)

    fun hasMoreNewsFeedComments(comment: Comment) = isOwn(comment.userId, comment.userType) || isAdmin

    fun isEditableNewsFeedComments(comment: Comment) = isOwn(comment.userId, comment.userType)

    fun isDeletableNewsFeedComments(comment: Comment) = isOwn(comment.userId, comment.userType) || isAdmin

    fun hasMoreClassFeedComments(comment: Comment, classItem: ClassItem?) = isOwn(comment.userId, comment.userType) || isTeacher(classItem)

    fun isEditableClassFeedComments(comment: Comment) = isOwn(comment.userId, comment.userType)

    fun isDeletableClassFeedComment(comment: Comment, classItem: ClassItem?) = isOwn(comment.userId, comment.userType) || isTeacher(classItem)

    fun hasAccessPostingNewsFeed() = userType == 2 || isAdmin

    /**
     * Class members post to their class (a student's post waits for the teacher); parents don't.
     */
    fun hasAccessPostingClassFeed(classItem: ClassItem?) = classItem != null && userType != 5

    fun hasAccessPendingPost(classItem: ClassItem?) = isTeacher(classItem)

    fun hasNoAccessPoll() = userType == 1 || userType == 5

    companion object {
        private const val USER = "user"
    }
}
