/*
 * Forwards each broadcast it receives to the one listener held in the companion, so the listener
 * must be set beforehand and is replaced or cleared by whoever sets it.
 */
package com.oa.v2.school.presentation.common

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Tells the listener that a download the app queued has finished.
 */
class DownloadReceiver : BroadcastReceiver() {

    interface DownloadListener {
        fun onDownloadComplete(id: Long)
    }

    override fun onReceive(context: Context, intent: Intent) {
        // An intent without the download id reports -1; with no listener set, the broadcast is
        // dropped.
        downloadListener?.onDownloadComplete(intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1))
    }

    companion object {
        var downloadListener: DownloadListener? = null
    }
}
