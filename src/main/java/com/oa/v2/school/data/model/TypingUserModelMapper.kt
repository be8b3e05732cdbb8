/*
 * Copies a typing status from the chat server into a TypingUser, in constructor order.
 */
package com.oa.v2.school.data.model

import com.oa.v2.school.domain.entity.TypingUser
import javax.inject.Inject

class TypingUserModelMapper @Inject constructor() {

    fun toOutput(model: TypingUserModel) = TypingUser(model.thread_id, model.uid, model.auth, model.name, model.status)
}
