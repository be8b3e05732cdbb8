package com.oa.v2.school.domain.splash

import com.oa.v2.school.common.handle
import com.oa.v2.school.data.repo.splash.SplashRepo
import com.oa.v2.school.domain.common.Preferences
import javax.inject.Inject

class SplashInteractor @Inject constructor(private val splashRepo: SplashRepo,
                                           private val preferences: Preferences) : SplashUseCases {

    /**
     * The user the check answered with (the server's, or the stored one when offline) is the one
     * the app goes on with.
     */
    override fun validateUser() = splashRepo.validateUser().doOnNext { response ->
        response.data?.let { preferences.saveUser(it) }
    }

    /**
     * True when someone has signed in on this device: the splash then goes on to the version check
     * and the user's start-up check. False shows the walkthrough, which ends at the login screen.
     */
    override fun validateApplication() = handle(preferences.readUser() != null)

    override fun getFeedItemFromLocal() = splashRepo.getFeedItemFromLocal()
}
