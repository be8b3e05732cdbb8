package com.oa.v2.school.domain.entity

/**
 * The signed-in user. userType is the account type (1 student, 2 employee, 5 parent) and is also
 * the "auth" the server calls take.
 *
 * The tree reads it both as user.uid and as user.getUid(). Only Java getters allow both forms, and
 * the build compiles no Java from src/main/java, so the fields are plain JVM fields (@JvmField)
 * and the getters that the Java-style callers use are written out.
 */
class User {
    @JvmField var uid: Long? = null
    @JvmField var userType: Int? = null
    @JvmField var firstName: String? = null
    @JvmField var lastName: String? = null
    @JvmField var label: String? = null
    @JvmField var avatar: String? = null
    @JvmField var classes: List<UserClass>? = null
    @JvmField var sisBound: Boolean? = null
    @JvmField var sisToken: String? = null

    fun getUid() = uid

    fun getUserType() = userType

    fun getLabel() = label

    fun getClasses() = classes
}

/**
 * A class the user belongs to. Read as classId and as getClassId(), like User.
 */
class UserClass(@JvmField val classId: Long?, @JvmField val className: String?) {

    fun getClassId() = classId
}
