// Stand-in for Firebase's FirebaseApp (com.google.firebase), which needs Google's servers: there is
// nothing to set up, so initializeApp only hands out the one instance.
package com.google.firebase

import android.content.Context

class FirebaseApp private constructor() {
    companion object {
        private val app = FirebaseApp()

        @JvmStatic
        fun initializeApp(context: Context): FirebaseApp? = app
    }
}
