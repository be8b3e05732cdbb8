/*
 * Drives the splash screen by running three splash use cases through the inherited fetch helper
 * and posting their results on LiveData fields that the screen observes. Each fetch call gets a
 * request type and this view model, wrapped by weaken, as the ResultCallback, so onRequestStart
 * and onRequestError get start and failure events while the trailing lambda handles success. Only
 * the VALIDATE request reports loading and error states; the feed item and application checks post
 * on success alone.
 */
package com.oa.v2.school.presentation.splash

import android.content.Context
import androidx.lifecycle.MutableLiveData
import com.oa.v2.school.AppDelegate
import com.oa.v2.school.common.toMD5
import com.oa.v2.school.common.weaken
import com.oa.v2.school.domain.common.RequestType
import com.oa.v2.school.domain.common.RequestType.VALIDATE
import com.oa.v2.school.domain.common.ResultCallback
import com.oa.v2.school.domain.entity.FeedItem
import com.oa.v2.school.domain.entity.User
import com.oa.v2.school.domain.splash.SplashUseCases
import com.oa.v2.school.presentation.common.BaseViewModel
import com.oa.v2.school.presentation.common.Response
import com.oa.v2.school.presentation.common.ResponseList
import com.oa.v2.school.presentation.common.SingleLiveData
import javax.inject.Inject

class SplashViewModel @Inject constructor(private val splashUseCases: SplashUseCases) :
    BaseViewModel(), ResultCallback {

    val validationLiveData = MutableLiveData<Response<User>>()
    val localFeedItemLiveData = SingleLiveData<ResponseList<FeedItem>>()
    val forceUpdateLiveData = SingleLiveData<Boolean>()
    val walkThroughLiveData = SingleLiveData<Boolean>()

    /**
     * Observers of validation and walkthrough get a value before any request has run.
     */
    init {
        validationLiveData.value = Response.default()
        walkThroughLiveData.value = false
    }

    /**
     * This method will observe local feed item repository.
     */
    fun getFeedItemFromLocal() {
        fetch(
            splashUseCases.getFeedItemFromLocal(),
            RequestType.FEED_ITEM,
            weaken(this)
        ) {
            localFeedItemLiveData.value = ResponseList.successList(it.data!!)
        }
    }

    fun validateUser(context: Context) {
        fetch(splashUseCases.validateUser(), RequestType.VALIDATE, weaken(this)) {
            val user = preferences.readUser()

            // Maps the stored user's userType code to a role name for the role topic; for example
            // 2 gives employee, while 3, any unlisted code or a null user gives all.
            val userRole = when (user?.userType) {
                1 -> "student"
                2 -> "employee"
                4 -> "subadmin"
                5 -> "parent"
                else -> "all"
            }

            AppDelegate.sendFcmSubsciption(AppDelegate.TopicData("nsp_pt6z-$userRole", false))
            //EACH user.
            AppDelegate.sendFcmSubsciption(
                AppDelegate.TopicData("nsp_pt6z-${user?.uid}-${user?.userType}", false))
            AppDelegate.sendFcmSubsciption(
                AppDelegate.TopicData("nsp_pt6z-${user?.uid?.toString()?.toMD5()}-${user?.userType?.toString()?.toMD5()}") )
            //SEnd to classes if user is student / employee
            if (user?.userType == 1 || user?.userType == 2 ) {

                // Class topics are added only for userType 1 or 2, one per class, each combining
                // classId with the lower-cased label.
                user?.classes?.forEach { classInfo ->
                    AppDelegate.sendFcmSubsciption(AppDelegate.TopicData("nsp_pt6z-class-${classInfo?.classId}-${user?.label?.toLowerCase()}", false))
                }
            }

            (context.applicationContext as AppDelegate).connectMqtt(user!!)

            // Posted last, so an observer reacting to success sees the topic subscriptions and the
            // MQTT connection already requested; connectMqtt is reached only with a stored user,
            // because user!! throws when readUser returns null.
            validationLiveData.value = it
        }
    }

    fun validateApk() = fetch(splashUseCases.validateApplication(), RequestType.VALIDATE_APPLICATION, weaken(this)) {
        walkThroughLiveData.value = it.data

    }

    /**
     * Both callbacks are when expressions returning Unit; request types other than VALIDATE are
     * ignored, so failures of the feed item or application checks leave their LiveData untouched.
     */
    override fun onRequestStart(requestType: RequestType) = when (requestType) {
        VALIDATE -> validationLiveData.value = Response.loading()
        else -> Unit
    }

    override fun onRequestError(requestType: RequestType, error: Throwable) = when (requestType) {
        VALIDATE -> validationLiveData.value = Response.error(error)
        else -> Unit
    }
}
