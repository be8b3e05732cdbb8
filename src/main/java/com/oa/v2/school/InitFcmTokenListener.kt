/*
 * Logs the FCM token once the instance-id task succeeds; a failed task logs nothing, and a null
 * result logs "null".
 */
package com.oa.v2.school

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.iid.InstanceIdResult
import com.oa.v2.school.common.log

object InitFcmTokenListener : OnCompleteListener<InstanceIdResult> {
    override fun onComplete(task: Task<InstanceIdResult>) {
        if (task.isSuccessful) log("FCM token ${task.result?.token}")
    }
}
