/*
 * Declares the start-up checks: whether a user is stored, the server's validation of that user,
 * and the feed items read from local storage.
 */
package com.oa.v2.school.domain.splash

import com.oa.v2.school.domain.entity.FeedItem
import com.oa.v2.school.domain.entity.User
import com.oa.v2.school.presentation.common.Response
import com.oa.v2.school.presentation.common.ResponseList
import io.reactivex.Observable

interface SplashUseCases {
    fun validateUser(): Observable<Response<User>>

    fun validateApplication(): Observable<Response<Boolean>>

    fun getFeedItemFromLocal(): Observable<ResponseList<FeedItem>>
}
