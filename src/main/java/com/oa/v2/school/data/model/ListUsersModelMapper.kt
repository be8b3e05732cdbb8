/*
 * Copies a chat user list model into a ListUsers entity, in constructor order.
 */
package com.oa.v2.school.data.model

import com.oa.v2.school.domain.entity.ListUsers
import javax.inject.Inject

class ListUsersModelMapper @Inject constructor() {

    fun toOutput(model: ListUsersModel) = ListUsers(model.id, model.auth, model.name, model.avatar, model.label)
}
