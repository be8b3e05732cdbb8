package com.oa.v2.school.data.model

import io.realm.Realm
import javax.inject.Inject

/**
 * The stored user: at most one, the one signed in.
 */
class UserDao @Inject constructor() {

    /**
     * The tree reads the stored user both as userDao.first and as userDao.getFirst(); this property
     * and getFirst() give both forms (a Java getter would, but the build compiles no Java here).
     */
    val first: UserModel?
        @JvmName("first") get() = Realm.getDefaultInstance().where(UserModel::class.java).findFirst()

    fun getFirst() = first

    /**
     * Replaces the stored user with this one.
     */
    fun save(user: UserModel) = Realm.getDefaultInstance().executeTransaction {
        it.delete(UserModel::class.java)
        it.insertOrUpdate(user)
    }

    /**
     * Keeps the stored password equal to the account's after the user changed it.
     */
    fun updatePassword(password: String?) = Realm.getDefaultInstance().executeTransaction {
        it.where(UserModel::class.java).findFirst()?.password = password
    }

    /**
     * Removes the stored user; false if the store could not be written.
     */
    fun clear() = try {
        Realm.getDefaultInstance().executeTransaction { it.delete(UserModel::class.java) }
        true
    } catch (e: RuntimeException) {
        false
    }
}
