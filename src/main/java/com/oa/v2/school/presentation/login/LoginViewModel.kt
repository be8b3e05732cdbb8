/*
 * Handles the login screen's requests: authentication, binding an SIS account, changing the
 * password, and clearing the stored user. Each request is passed to the inherited fetch with a
 * RequestType and a weakened reference to this object as the callback. The RequestType-keyed
 * onRequestStart and onRequestError then post loading, progress, dialog and error states. The
 * success lambdas post the results. After a successful authentication, the user is read back from
 * preferences and push-topic subscriptions are sent before loginStatus receives the result.
 */
package com.oa.v2.school.presentation.login

import androidx.lifecycle.MutableLiveData
import com.oa.v2.school.AppDelegate
import com.oa.v2.school.common.InternetConnectionException
import com.oa.v2.school.common.NetworkConnectionException
import com.oa.v2.school.common.Progress
import com.oa.v2.school.common.parseError
import com.oa.v2.school.common.toMD5
import com.oa.v2.school.common.weaken
import com.oa.v2.school.domain.common.RequestType
import com.oa.v2.school.domain.common.ResultCallback
import com.oa.v2.school.domain.entity.User
import com.oa.v2.school.domain.login.LoginUseCases
import com.oa.v2.school.presentation.common.BaseViewModel
import com.oa.v2.school.presentation.common.Response
import com.oa.v2.school.presentation.common.SingleLiveData
import java.net.SocketTimeoutException
import javax.inject.Inject

class LoginViewModel @Inject constructor(
    private val loginUseCases: LoginUseCases
) : BaseViewModel(), ResultCallback {

    /**
     * Moves from Response.loading() at start to either the success result or
     * Response.error(error).
     */
    val loginStatus = MutableLiveData<Response<User>>()
    val bindSISAccountLiveData = SingleLiveData<String>().apply { value = "" }
    val changePasswordLiveData = SingleLiveData<Response<Any>>()

    override fun onRequestError(error: Throwable) {
        super.onRequestError(error)
    }

    override fun onRequestStart() {
        super.onRequestStart()
    }

    fun authenticate(username: String, password: String) {
        // The success block reads the user from preferences rather than from it. If no user is
        // stored, readUser is null, so the type topic takes the else branch and every per-user
        // topic embeds the text "null". For example, uid 42 with userType 2 gives a tsAll ending
        // in -42-2.
        fetch(loginUseCases.authenticate(username, password), RequestType.AUTHENTICATE, weaken(this)) {
            val readUser = preferences.readUser()
            val ts = when (readUser?.userType) {
                1 -> "nsp_pt6z-student" // for all students
                2 -> "nsp_pt6z-employee" // for all teachers
                4 -> "nsp_pt6z-subadmin" // for all subadmins
                5 -> "nsp_pt6z-parent" // for all parents
                else -> "nsp_pt6z-all"
            }

            AppDelegate.sendFcmSubsciption(AppDelegate.TopicData(ts, false))
            val tsAll = "nsp_pt6z-${readUser?.uid}-${readUser?.userType}" // for per user
            AppDelegate.sendFcmSubsciption(AppDelegate.TopicData(tsAll, false))
            // Each part is hashed separately. If uid or userType is null, the safe calls yield
            // null and the template inserts "null" unhashed.
            val tsUid = "nsp_pt6z-${readUser?.uid?.toString()?.toMD5()}-${readUser?.userType?.toString()?.toMD5()}" // hashed per user
            AppDelegate.sendFcmSubsciption(AppDelegate.TopicData(tsUid))

            // Smart casting makes readUser non-null inside this block. Only userTypes 1 and 2 get
            // per-class topics. A null class entry or a null label is inserted as "null" in the
            // topic.
            if (readUser?.userType == 1 || readUser?.userType == 2) {
                val classes = readUser.classes
                if (classes != null) {
                    for (classInfo in classes) {
                        val ts2 = "nsp_pt6z-class-${classInfo?.classId}-${readUser.label?.toLowerCase()}" // for per class
                        AppDelegate.sendFcmSubsciption(AppDelegate.TopicData(ts2, false))
                    }
                }
            }
            // This is posted after all subscription calls, so observers see the login result only
            // once those calls have been made.
            loginStatus.value = it
        }
    }

    fun bindSISAccount(username: String?, password: String?, newemail: String?, contact: String?, newPassword: String?) {
        fetch(loginUseCases.bindSISAccount(username, password, newemail, contact, newPassword), RequestType.BIND_SIS_ACCOUNT, weaken(this)) {
            // Clears the "Binding Account..." progress set in onRequestStart.
            progressLiveData.value = null
            bindSISAccountLiveData.value = it.msg
        }
    }

    /**
     * The server's answer, a refusal included, goes to changePasswordLiveData.
     */
    fun changePassword(oldPassword: String?, newPassword: String?) =
            fetch(loginUseCases.changePassword(oldPassword, newPassword).parseError(), RequestType.CHANGE_PASSWORD, weaken(this)) {
                changePasswordLiveData.value = it
            }

    /**
     * CHANGE_PASSWORD reaches neither branch here nor in onRequestError, so no loading state or
     * error message is posted for it from these overrides.
     */
    override fun onRequestStart(requestType: RequestType) {
        when (requestType) {
            RequestType.AUTHENTICATE -> {
                loginStatus.value = Response.loading()
            }
            RequestType.BIND_SIS_ACCOUNT -> {
                progressLiveData.value = Progress("Binding Account...", true, false)
            }
            else -> {
            }
        }
    }

    override fun onRequestError(requestType: RequestType, error: Throwable) {
        when(requestType) {
            RequestType.AUTHENTICATE -> {
                // Only these three exception types count as a connectivity failure shown in a
                // dialog. Any other error's message goes to errorLiveData.
                if (error is InternetConnectionException || error is NetworkConnectionException || error is SocketTimeoutException) {
                    displayDialogLiveData.value = "No Internet connection found.\nPlease check your internet connection and try again."
                } else {
                    errorLiveData.value = error.message
                }
                // Posted in both cases so observers of loginStatus leave the loading state.
                loginStatus.value = Response.error(error)
            }
            RequestType.BIND_SIS_ACCOUNT -> {
                progressLiveData.value = null
                errorLiveData.value = error.message
            }
            else -> {
            }
        }
    }

    fun clear() {
        // Reports the Boolean result of the use case as an info or error message.
        if (loginUseCases.clear()) infoLiveData.value = "User has been cleared." else errorLiveData.value = "Error deleting user."
    }
}
