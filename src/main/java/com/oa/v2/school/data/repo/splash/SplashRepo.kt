/*
 * Declares what app start-up needs: a server check of the stored user and the cached feed posts.
 * RepoModule binds it to SplashRepoImpl.
 */
package com.oa.v2.school.data.repo.splash

import com.oa.v2.school.domain.entity.FeedItem
import com.oa.v2.school.domain.entity.User
import com.oa.v2.school.presentation.common.Response
import com.oa.v2.school.presentation.common.ResponseList
import io.reactivex.Observable

interface SplashRepo {
    fun validateUser(): Observable<Response<User>>

    fun getFeedItemFromLocal(): Observable<ResponseList<FeedItem>>
}
