package com.oa.v2.school.domain.common

import android.content.Context
import com.google.gson.Gson
import com.oa.v2.school.R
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

    companion object {
        private const val USER = "user"
    }
}
