/*
 * Converts a DeletedThreadModel into the domain DeletedThreadItem, passing its thread id, uid,
 * auth and isRemoved straight to the constructor.
 */
package com.oa.v2.school.data.model

import com.oa.v2.school.domain.entity.DeletedThreadItem
import com.oa.v2.school.domain.entity.UIDAuthItem
import javax.inject.Inject

class DeletedThreadModelMapper @Inject constructor() {

    fun toOutput(model: DeletedThreadModel) = DeletedThreadItem(model.thread_id, model.uid, model.auth, model.isRemoved).apply {
        // users stays null when listUsers is null; otherwise it holds one UIDAuthItem per entry,
        // in the same order.
        users = model.listUsers?.map { UIDAuthItem(it.uid, it.auth) }
    }
}
