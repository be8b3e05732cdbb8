package com.oa.v2.school.data.repo.feed

import com.oa.v2.school.domain.entity.AttachFile
import com.oa.v2.school.domain.entity.Audiences
import com.oa.v2.school.domain.entity.LocalImage
import com.oa.v2.school.presentation.common.Response
import io.reactivex.Observable
import io.reactivex.Single

/**
 * Writing a post: the device's images, the audiences offered, and the post itself (new, or an
 * edit when pid is set).
 */
interface FeedPostRepo {
    fun getLocalImages(): Single<List<LocalImage>>

    fun getAudiences(uid: Long?, auth: Int?, school_id: Int?, cId: Long?, eId: Long?): Observable<Response<Audiences>>

    fun postFeed(uid: Int?, auth: Int?, school_id: Int?,
                 pid: Long?, post: String?,
                 link: String?, linkImg: String?,
                 linkTitle: String?, linkDesc: String?, class_id: Long?,
                 submissionDate: String?, choices: String?,
                 pollDate: String?, files: List<AttachFile>?,
                 audience: List<String>?): Observable<Response<Any>>
}
