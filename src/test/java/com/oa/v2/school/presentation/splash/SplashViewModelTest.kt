/*
 * Checks SplashViewModel.validateUser from start to end. Each test writes a user with store(),
 * calls validateUser, then polls with waitFor until validationLiveData carries SUCCESS or ERROR.
 * setUp calls FakeLoginAPI.signedOut and binds MQTT before each test, and tearDown releases MQTT
 * afterwards. JUnit makes a new instance for every test, so the whole view model chain is rebuilt
 * each time.
 */
package com.oa.v2.school.presentation.splash

import com.oa.v2.school.AppDelegate
import com.oa.v2.school.bindMqttService
import com.oa.v2.school.releaseMqtt
import com.oa.v2.school.data.api.FakeLoginAPI
import com.oa.v2.school.data.api.MessagingAPIImpl
import com.oa.v2.school.data.model.FeedItemDao
import com.oa.v2.school.data.model.FeedItemModelMapper
import com.oa.v2.school.data.model.UserDao
import com.oa.v2.school.data.model.UserModel
import com.oa.v2.school.data.model.UserModelMapper
import com.oa.v2.school.data.repo.splash.SplashRepoImpl
import com.oa.v2.school.di.AppModule
import com.oa.v2.school.domain.common.Preferences
import com.oa.v2.school.domain.entity.User
import com.oa.v2.school.domain.splash.SplashInteractor
import com.oa.v2.school.injected
import com.oa.v2.school.presentation.common.Status
import com.oa.v2.school.presenceOf
import com.oa.v2.school.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.time.Instant

/**
 * The start-up check of a stored user, against the stand-in school server and MQTT broker.
 */
@RunWith(RobolectricTestRunner::class)
class SplashViewModelTest {

    private val app = RuntimeEnvironment.getApplication()
    private val module = AppModule()
    private val userDao = UserDao()
    private val preferences = Preferences(app)
    /**
     * The userDao and preferences passed here are the same instances that store() writes to, so
     * the repository and interactor see what each test stored.
     */
    private val viewModel = SplashViewModel(SplashInteractor(SplashRepoImpl(module.loginAPI(module.retrofit(app, module.gson())),
            userDao, MessagingAPIImpl(preferences), UserModelMapper(), module.database(), FeedItemDao(), FeedItemModelMapper()),
            preferences)).injected(app)

    @After
    fun tearDown() = releaseMqtt(app as AppDelegate)

    @Before
    fun setUp() {
        FakeLoginAPI.signedOut(app)
        bindMqttService(app)
    }

    /**
     * The credentials go only to UserDao, while Preferences gets just uid 1001 and userType 1;
     * presenceOf later looks up that same pair.
     */
    private fun store(studentId: String, password: String) {
        userDao.save(UserModel().apply {
            uid = 1001
            userType = 1
            this.studentId = studentId
            this.password = password
        })
        preferences.saveUser(User().apply { uid = 1001; userType = 1 })
    }

    @Test
    fun aStoredUserIsCheckedAgainAndGoesOnline() {
        store("2024-0001", "student123")
        // Taken before validateUser, so the time given to presenceOf is no later than the start of
        // the check.
        val start = Instant.now()

        viewModel.validateUser(app)

        // Until a value is posted, value is null and the comparison is false; assertTrue fails
        // only if waitFor returns false.
        assertTrue(waitFor { viewModel.validationLiveData.value?.status == Status.SUCCESS })
        // store() put no first name in Preferences, so "Ana" can only have been written there
        // during validation.
        assertEquals("Ana", preferences.readUser()?.firstName)
        assertTrue(waitFor { presenceOf(1001, 1, start) == 1 })
    }

    @Test
    fun aRefusedUserFailsTheCheck() {
        // Same studentId as the passing test but a different password, so the refusal rests on the
        // password alone.
        store("2024-0001", "an-old-password")

        viewModel.validateUser(app)

        assertTrue(waitFor { viewModel.validationLiveData.value?.status == Status.ERROR })
        assertTrue(viewModel.validationLiveData.value?.error is SplashRepoImpl.LoginException)
    }
}
