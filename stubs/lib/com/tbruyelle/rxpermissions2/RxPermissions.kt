// Stand-in for RxPermissions (com.tbruyelle.rxpermissions2, not served): answers whether the app
// holds the permissions asked for. It shows no system dialog; a test grants permissions through
// Robolectric's ShadowApplication.
package com.tbruyelle.rxpermissions2

import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import io.reactivex.Observable

class RxPermissions(private val context: Context) {

    /**
     * true when every one of the permissions is granted.
     */
    fun request(vararg permissions: String): Observable<Boolean> = Observable.fromCallable {
        permissions.all { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }
    }
}
