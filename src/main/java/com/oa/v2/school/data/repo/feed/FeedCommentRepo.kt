/*
 * Declares the comment calls on a post: read a page of comments from the server or from the cache,
 * and add, edit or delete one comment. Each call carries the user's uid and auth and the school
 * id. cId and eId pick the feed the post belongs to.
 */
package com.oa.v2.school.data.repo.feed

import com.oa.v2.school.domain.entity.Comment
import com.oa.v2.school.domain.entity.None
import com.oa.v2.school.presentation.common.Response
import com.oa.v2.school.presentation.common.ResponseList
import io.reactivex.Observable

/**
 * A post's comments (id is the post's id).
 */
interface FeedCommentRepo {
    fun getCommentsFromRemote(uid: Long?, auth: Int?, schoolId: Int, id: Long?, minId: Long, cId: Long?, eId: Long?): Observable<ResponseList<Comment>>

    fun getCommentsFromLocal(uid: Long?, auth: Int?, schoolId: Int, id: Long?, minId: Long, cId: Long?, eId: Long?): Observable<ResponseList<Comment>>

    fun addComment(uid: Long?, auth: Int?, schoolId: Int, id: Long?, comment: String?, cId: Long?, eId: Long?): Observable<Response<Comment>>

    /**
     * comId names the comment to edit or delete. id stays the post's id, as in the other calls.
     */
    fun updateComment(uid: Long?, auth: Int?, schoolId: Int, id: Long?, comId: Long?, comment: String?, cId: Long?, eId: Long?): Observable<Response<Comment>>

    fun deleteComment(uid: Long?, auth: Int?, schoolId: Int, id: Long?, comId: Long?, cId: Long?, eId: Long?): Observable<Response<None>>
}
