package com.oa.v2.school.domain.feed

import com.oa.v2.school.domain.entity.ClassItem
import com.oa.v2.school.domain.entity.Comment
import com.oa.v2.school.domain.entity.None
import com.oa.v2.school.presentation.common.Response
import com.oa.v2.school.presentation.common.ResponseList
import io.reactivex.Observable

/**
 * A post's comments as the signed-in user sees and writes them; classItem for a class feed, eId
 * for an event's.
 */
interface FeedCommentUseCases {
    fun getComments(postId: Long?, minId: Long, classItem: ClassItem?, eId: Long?): Observable<ResponseList<Comment>>

    fun addComment(postId: Long?, comment: String?, classItem: ClassItem?, eId: Long?): Observable<Response<Comment>>

    fun updateComment(postId: Long?, commentId: Long?, comment: String?, classItem: ClassItem?, eId: Long?): Observable<Response<Comment>>

    fun deleteComment(postId: Long?, commentId: Long?, classItem: ClassItem?, eId: Long?): Observable<Response<None>>
}
