/*
 * Takes the network's place for login in tests. Each call records a few of its form fields in sent
 * and returns whatever reply Observable the test has set. The companion builds users from
 * server-shaped JSON and empties the local store and preferences. A reply left unset never emits
 * or completes, so a call the test did not prepare waits forever instead of failing.
 */
package com.oa.v2.school.data.api

import android.content.Context
import com.google.gson.Gson
import com.oa.v2.school.data.common.ResponseAPI
import com.oa.v2.school.data.model.UserModel
import com.oa.v2.school.domain.common.Preferences
import com.oa.v2.school.domain.entity.BindedAccount
import io.reactivex.Observable
import io.realm.Realm

/**
 * A LoginAPI answering with the replies a test sets, recording the form fields it was sent.
 */
class FakeLoginAPI : LoginAPI {

    var userReply: Observable<ResponseAPI<UserModel>> = Observable.never()
    var bindReply: Observable<ResponseAPI<BindedAccount>> = Observable.never()
    var passwordReply: Observable<ResponseAPI<Any>> = Observable.never()
    /**
     * One map per call, in call order. Each map keeps only the fields its method puts in, so tests
     * can check which user, key or password was sent.
     */
    val sent = mutableListOf<Map<String, Any?>>()

    override fun getUser(username: String, password: String?, school_id: Int, function: String, api: String, flag: String, validate: Int): Observable<ResponseAPI<UserModel>> {
        // A null password is kept as null in the map.
        sent.add(mapOf("username" to username, "password" to password, "validate" to validate))
        return userReply
    }

    override fun bindSISAccount(api: String, module: String, function: String, old_login: String?, old_password: String?, new_email: String?, contact: String?, new_password: String?, level: Int, user_id: Long?, auth_key: Int?): Observable<ResponseAPI<BindedAccount>> {
        sent.add(mapOf("old_login" to old_login, "user_id" to user_id, "auth_key" to auth_key))
        return bindReply
    }

    override fun changePassword(api: String, module: String, function: String, user_id: Long?, auth_key: Int?, old_password: String?, new_password: String?): Observable<ResponseAPI<Any>> {
        sent.add(mapOf("user_id" to user_id, "auth_key" to auth_key, "old_password" to old_password))
        return passwordReply
    }

    companion object {
        /** A user as the server sends it. */
        fun serverUser(json: String): UserModel = Gson().fromJson(json, UserModel::class.java)

        /** An empty store and no signed-in user. */
        fun signedOut(context: Context) {
            // Realm has to be initialised before the default instance opens. deleteAll runs in one
            // transaction, then the saved preferences are cleared.
            Realm.init(context)
            Realm.getDefaultInstance().executeTransaction { it.deleteAll() }
            Preferences(context).clear()
        }
    }
}
