/*
 * Checks SplashInteractor against a SplashRepo stub: validateApplication reports false until a
 * user has been stored, and validateUser stores the user the repo returns.
 */
package com.oa.v2.school.domain.splash

import com.oa.v2.school.domain.common.Preferences
import com.oa.v2.school.domain.entity.User
import com.oa.v2.school.data.repo.splash.SplashRepo
import com.oa.v2.school.presentation.common.Response
import com.oa.v2.school.presentation.common.ResponseList
import com.oa.v2.school.domain.entity.FeedItem
import io.reactivex.Observable
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SplashInteractorTest {

    private val preferences = Preferences(RuntimeEnvironment.getApplication())

    private val repo = object : SplashRepo {
        // Always validates uid 5001, type 5, and returns an empty local feed.
        override fun validateUser() = Observable.just(Response.success(User().apply { uid = 5001; userType = 5 }))
        override fun getFeedItemFromLocal() = Observable.just(ResponseList.successList(listOf<FeedItem>()))
    }

    @Test
    fun theWalkthroughShowsUntilSomeoneHasSignedInAndTheCheckedUserIsKept() {
        val interactor = SplashInteractor(repo, preferences)
        // With preferences cleared nobody has signed in, so validateApplication gives false.
        preferences.clear()
        interactor.validateApplication().test().assertValue { it.data == false }

        // Only the side effect is checked here: the user written to preferences.
        interactor.validateUser().test()

        assertEquals(5001L, preferences.readUser()?.uid)
        interactor.validateApplication().test().assertValue { it.data == true }
    }
}
