package com.oa.v2.school.domain.feed

import com.oa.v2.school.domain.entity.AttachFile
import com.oa.v2.school.domain.entity.Audiences
import com.oa.v2.school.domain.entity.LocalImage
import com.oa.v2.school.presentation.common.Response
import io.reactivex.Observable
import io.reactivex.Single

/**
 * Writing a post as the signed-in user: into a class or event (cId) or the newsfeed, new or (pid)
 * an edit.
 */
interface FeedPostUseCases {
    fun getLocalImages(): Single<List<LocalImage>>

    fun getAudiences(cId: Long?, eId: Long?): Observable<Response<Audiences>>

    fun postFeed(pid: Long?, cId: Long?, post: String?, link: String?, linkImg: String?, linkTitle: String?, linkDesc: String?,
                 submissionDate: String?, choices: String?, pollDate: String?, files: List<AttachFile>?,
                 audience: List<String>?): Observable<Response<Any>>
}
