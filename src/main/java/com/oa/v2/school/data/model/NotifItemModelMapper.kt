/*
 * Copies a stored notification into a new NotifItem, field by field. The seen and read flags keep
 * the same Int values.
 */
package com.oa.v2.school.data.model

import com.oa.v2.school.domain.entity.NotifItem
import javax.inject.Inject

class NotifItemModelMapper @Inject constructor() {

    fun toOutput(model: NotifItemModel) = NotifItem().apply {
        id = model.id
        uid = model.uid
        auth = model.auth
        name = model.name
        avatar = model.avatar
        message = model.message
        actionCode = model.actionCode
        dateCreated = model.dateCreated
        seen = model.seen
        read = model.read
    }
}
