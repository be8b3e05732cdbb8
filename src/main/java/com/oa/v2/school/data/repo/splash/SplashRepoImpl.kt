/*
 * Checks the saved user against the login service and loads recent feed items from local storage.
 * validateUser sends the first stored user's login name and password to LoginAPI and passes the
 * reply to ValidateUserFlatMap with this repository and that user. A LoginException reaches the
 * subscriber, while any other error falls back to the stored user.
 */
package com.oa.v2.school.data.repo.splash

import com.google.firebase.database.FirebaseDatabase
import com.oa.v2.school.AppDelegate
import com.oa.v2.school.common.handle
import com.oa.v2.school.common.handleList
import com.oa.v2.school.data.api.LoginAPI
import com.oa.v2.school.data.api.MessagingAPI
import com.oa.v2.school.data.model.FeedItemDao
import com.oa.v2.school.data.model.FeedItemModelMapper
import com.oa.v2.school.data.model.UserDao
import com.oa.v2.school.data.model.UserModelMapper
import com.oa.v2.school.domain.entity.FeedItem
import com.oa.v2.school.domain.entity.User
import com.oa.v2.school.presentation.common.Response
import com.oa.v2.school.presentation.common.ResponseList

import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.functions.Function

import javax.inject.Inject

class SplashRepoImpl @Inject constructor(
    private val loginAPI: LoginAPI,
    internal val userDao: UserDao,
    internal val messagingAPI: MessagingAPI,
    internal val userModelMapper: UserModelMapper,
    internal val firedb: FirebaseDatabase,
    private val feedItemDao: FeedItemDao,
    private val feedItemModelMapper: FeedItemModelMapper
) : SplashRepo {
    override fun validateUser(): Observable<Response<User>> {
        // The DAO is read when validateUser is called, not on subscription; with no saved user an
        // error Observable is returned without any network call.
        val user = userDao.first
        if (user != null) {
            // The login name depends on the user type
            val username: String = when (user.userType) {
                // Type 1 without an email logs in with studentId, type 2 with employee_id; types 3
                // and 5 always use email, and any other type sends an empty name.
                1 -> if (user.email.isNullOrBlank()) user.studentId else user.email
                2 -> if (user.email.isNullOrBlank()) user.employee_id else user.email
                3 -> user.email
                5 -> user.email
                else -> ""
            }

            return loginAPI.getUser(username
                , user.password
                , AppDelegate.SCHOOL_ID
                , "Accounts"
                , "login2"
                , "logThisUser"
                , 1)
                .flatMap (ValidateUserFlatMap(this, user))
                .onErrorResumeNext(object : Function<Throwable, ObservableSource<out Response<User>>> {
                    override fun apply(t: Throwable): ObservableSource<out Response<User>> {
                        // Only LoginException ends the stream with an error; every other failure
                        // emits the saved user, mapped and wrapped by handle.
                        if (t is LoginException) {
                            return Observable.error(t)
                        } else {
                            return handle(userModelMapper.toOutput(user))
                        }
                    }
                })
        } else {
            return Observable.error(Throwable("User info is null."))
        }
    }

    class LoginException(message: String) : Throwable(message)

    override fun getFeedItemFromLocal(): Observable<ResponseList<FeedItem>> {
        /**
         * getAll runs eagerly inside just, and takeLast keeps the final ten items in the DAO's
         * order, or all of them when there are fewer.
         */
        return Observable.just(feedItemDao.getAll(FeedItemSpecification()).takeLast(10))
                .flatMap {
                    val feedItems: MutableList<FeedItem> = mutableListOf()
                    it.forEach {
                        feedItems.add(feedItemModelMapper.toOutput(it))
                    }
                    handleList(feedItems)
                }
    }
}
