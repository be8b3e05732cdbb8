package com.oa.v2.school.domain.messages

import com.oa.v2.school.presentation.common.Response
import io.reactivex.Observable

/**
 * The ids of the user's threads with unseen messages: asked for once, then as they change.
 */
interface ChatCountUseCases {
    fun getChatCount(): Observable<Response<List<String>>>

    fun observeChatCount(): Observable<Response<List<String>>>
}
