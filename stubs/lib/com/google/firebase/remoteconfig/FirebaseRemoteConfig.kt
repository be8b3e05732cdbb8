// Stand-in for Firebase Remote Config (com.google.firebase.remoteconfig), which needs Google's
// servers. Nothing is fetched: getString answers a value put in remoteValues (by a test, as the
// console would publish it), else the default the app set, else "".
package com.google.firebase.remoteconfig

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.concurrent.ConcurrentHashMap

class FirebaseRemoteConfig private constructor() {

    private val defaults = ConcurrentHashMap<String, String>()

    /** What the server would answer; empty unless a test puts a value in. */
    val remoteValues: MutableMap<String, String> = ConcurrentHashMap()

    fun setDefaults(defaults: Map<String, Any>) {
        this.defaults.clear()
        defaults.forEach { (key, value) -> this.defaults[key] = value.toString() }
    }

    fun fetch(cacheExpirationSeconds: Long): Task<Void> = Tasks.forResult(null)

    fun activateFetched(): Boolean = true

    fun getString(key: String): String = remoteValues[key] ?: defaults[key] ?: ""

    companion object {
        private val instance = FirebaseRemoteConfig()

        @JvmStatic
        fun getInstance() = instance
    }
}
