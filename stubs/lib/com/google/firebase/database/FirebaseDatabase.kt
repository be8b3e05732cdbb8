// Stand-in for the Firebase Realtime Database (com.google.firebase.database), which needs Google's
// servers. The app only turns its disk persistence off; nothing is stored either way.
package com.google.firebase.database

class FirebaseDatabase private constructor() {

    fun setPersistenceEnabled(isEnabled: Boolean) = Unit

    companion object {
        private val instance = FirebaseDatabase()

        @JvmStatic
        fun getInstance() = instance
    }
}
