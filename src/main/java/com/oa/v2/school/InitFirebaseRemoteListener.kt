package com.oa.v2.school

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.remoteconfig.FirebaseRemoteConfig

/**
 * Makes a fetched Remote Config current; after a failed fetch the app keeps reading its defaults.
 */
object InitFirebaseRemoteListener : OnCompleteListener<Void> {
    override fun onComplete(task: Task<Void>) {
        if (task.isSuccessful) FirebaseRemoteConfig.getInstance().activateFetched()
    }
}
