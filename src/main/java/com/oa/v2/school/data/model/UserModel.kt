package com.oa.v2.school.data.model

import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

/**
 * The signed-in user as the server sends it, stored together with the password it logged in with
 * so the account can be checked again at the next start. email, studentId and employee_id are
 * plain Strings ("" for none, as the server sends them): SplashRepoImpl picks one of them as the
 * login name.
 */
open class UserModel : RealmObject() {
    @PrimaryKey
    var uid: Long? = null
    var userType: Int? = null
    var firstName: String? = null
    var lastName: String? = null
    var email: String = ""
    var studentId: String = ""
    var employee_id: String = ""
    var label: String? = null
    var avatar: String? = null
    var classes: RealmList<UserClassModel>? = null
    var sisBound: Boolean? = null
    var sisToken: String? = null
    var password: String? = null
}

/**
 * A class the user belongs to, as listed in the user's reply.
 */
open class UserClassModel : RealmObject() {
    var classId: Long? = null
    var className: String? = null
}
