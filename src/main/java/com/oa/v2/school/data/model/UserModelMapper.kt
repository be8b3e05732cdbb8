package com.oa.v2.school.data.model

import com.oa.v2.school.domain.entity.User
import com.oa.v2.school.domain.entity.UserClass
import javax.inject.Inject

/**
 * The stored user as the app shows it; the password stays in the store.
 */
class UserModelMapper @Inject constructor() {

    fun toOutput(model: UserModel) = User().apply {
        uid = model.uid
        userType = model.userType
        firstName = model.firstName
        lastName = model.lastName
        label = model.label
        avatar = model.avatar
        classes = model.classes?.map { UserClass(it.classId, it.className) }
        sisBound = model.sisBound
        sisToken = model.sisToken
    }
}
