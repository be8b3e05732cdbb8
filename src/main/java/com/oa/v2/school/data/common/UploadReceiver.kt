package com.oa.v2.school.data.common

import android.content.Context
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject
import net.gotev.uploadservice.ServerResponse
import net.gotev.uploadservice.UploadInfo
import net.gotev.uploadservice.UploadServiceBroadcastReceiver

/**
 * Hands the upload service's broadcasts on to subject, which every repository that uploads
 * listens to: NEXT with the progress, then COMPLETED with the server's response, ERROR with the
 * exception, or CANCELLED. AppDelegate registers it once the upload service is set up.
 */
class UploadReceiver : UploadServiceBroadcastReceiver() {

    override fun onProgress(context: Context?, uploadInfo: UploadInfo?) = subject.onNext(UploadData(Status.NEXT, uploadInfo))

    override fun onCompleted(context: Context?, uploadInfo: UploadInfo?, serverResponse: ServerResponse?) =
            subject.onNext(UploadData(Status.COMPLETED, serverResponse))

    override fun onError(context: Context?, uploadInfo: UploadInfo?, serverResponse: ServerResponse?, exception: Exception?) =
            subject.onNext(UploadData(Status.ERROR, exception))

    override fun onCancelled(context: Context?, uploadInfo: UploadInfo?) = subject.onNext(UploadData(Status.CANCELLED, uploadInfo))

    companion object {
        val subject: Subject<UploadData> = PublishSubject.create()
    }
}
