package com.oa.v2.school.data.common

import android.content.Context
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import net.gotev.uploadservice.ServerResponse
import net.gotev.uploadservice.UploadInfo
import net.gotev.uploadservice.UploadServiceBroadcastReceiver

/**
 * Hands on the upload service's broadcasts as UploadData: progress as NEXT, then the server's
 * response as COMPLETED, or ERROR (with the exception) or CANCELLED. AppDelegate registers it.
 */
class UploadReceiver : UploadServiceBroadcastReceiver() {

    override fun onProgress(context: Context?, uploadInfo: UploadInfo?) = uploads.onNext(UploadData(Status.NEXT, uploadInfo))

    override fun onCompleted(context: Context?, uploadInfo: UploadInfo?, serverResponse: ServerResponse?) =
            uploads.onNext(UploadData(Status.COMPLETED, serverResponse))

    override fun onError(context: Context?, uploadInfo: UploadInfo?, serverResponse: ServerResponse?, exception: Exception?) =
            uploads.onNext(UploadData(Status.ERROR, exception))

    override fun onCancelled(context: Context?, uploadInfo: UploadInfo?) = uploads.onNext(UploadData(Status.CANCELLED, uploadInfo))

    companion object {
        private val uploads = PublishSubject.create<UploadData>()
        val subject: Observable<UploadData> = uploads
    }
}
