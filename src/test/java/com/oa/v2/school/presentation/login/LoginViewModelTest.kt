/*
 * Exercises LoginViewModel through a hand-built chain: AppModule's Retrofit login API, a UserDao
 * and Preferences feed LoginRepoImpl and LoginInteractor, and the view model wraps them. The tests
 * call authenticate, changePassword and bindSISAccount, then read the view model's LiveData
 * alongside the very DAO and preferences objects it writes to. FakeLoginAPI.signedOut runs before
 * each test. The logIn helper blocks until loginStatus settles, so assertions never see a
 * half-finished login.
 */
package com.oa.v2.school.presentation.login

import com.google.firebase.messaging.FirebaseMessaging
import com.oa.v2.school.common.toMD5
import com.oa.v2.school.data.api.FakeLoginAPI
import com.oa.v2.school.data.model.UserDao
import com.oa.v2.school.data.model.UserIDDao
import com.oa.v2.school.data.model.UserModelMapper
import com.oa.v2.school.data.repo.login.LoginRepoImpl
import com.oa.v2.school.di.AppModule
import com.oa.v2.school.domain.common.Preferences
import com.oa.v2.school.domain.login.LoginInteractor
import com.oa.v2.school.injected
import com.oa.v2.school.presentation.common.Status
import com.oa.v2.school.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Log in, change password and bind SIS, against the stand-in school server.
 */
@RunWith(RobolectricTestRunner::class)
class LoginViewModelTest {

    private val app = RuntimeEnvironment.getApplication()
    private val module = AppModule()
    /**
     * One api instance is handed to both the repository and the interactor, so every call in these
     * tests goes through the same Retrofit client.
     */
    private val api = module.loginAPI(module.retrofit(app, module.gson()))
    private val userDao = UserDao()
    private val preferences = Preferences(app)
    /**
     * userDao and preferences are the same objects the assertions read, so a write by the
     * interactor is visible to the test at once.
     */
    private val viewModel = LoginViewModel(LoginInteractor(
            LoginRepoImpl(userDao, UserIDDao(), api, UserModelMapper(), module.database()), api, userDao, preferences)).injected(app)

    @Before
    fun setUp() = FakeLoginAPI.signedOut(app)

    private fun logIn(username: String, password: String) {
        viewModel.authenticate(username, password)
        // The chain is `?.status.let`, not `?.let`, so a null value reaches the lambda as null and
        // yields false. Waiting therefore continues through null and LOADING, and stops only on
        // SUCCESS or ERROR.
        waitFor { viewModel.loginStatus.value?.status.let { it == Status.SUCCESS || it == Status.ERROR } }
    }

    @Test
    fun aStudentLogsInAndIsSubscribedToItsTopics() {
        logIn("2024-0001", "student123")

        assertEquals(Status.SUCCESS, viewModel.loginStatus.value?.status)
        assertEquals("Ana Reyes", preferences.name)
        val topics = FirebaseMessaging.getInstance().topics
        // Only the class topic is waited on; the other three are checked once it has appeared. The
        // last expected topic puts the same two values through toMD5, so it changes if that
        // hashing changes.
        assertTrue(waitFor { topics.contains("nsp_pt6z-class-301-student") })
        assertTrue(topics.containsAll(listOf("nsp_pt6z-student", "nsp_pt6z-1001-1", "nsp_pt6z-${toMD5("1001")}-${toMD5("1")}")))
    }

    @Test
    fun aWrongPasswordOrAnEmptyFieldShowsTheServersRefusal() {
        logIn("ben.santos@school.example", "wrong")
        assertEquals(Status.ERROR, viewModel.loginStatus.value?.status)
        assertEquals("Invalid username or password.", viewModel.errorLiveData.value)

        // An empty password gets its own server message, distinct from a wrong one. readUser
        // staying null shows that neither failed attempt stored a user.
        logIn("ben.santos@school.example", "")
        assertEquals("Please enter your username and password.", viewModel.errorLiveData.value)
        assertEquals(null, preferences.readUser())
    }

    @Test
    fun changingThePasswordChecksTheCurrentOne() {
        logIn("2024-0002", "student456")

        // The current password must match the stored one; otherwise the message arrives in
        // changePasswordLiveData, not errorLiveData.
        viewModel.changePassword("wrong", "student789")
        assertTrue(waitFor { viewModel.changePasswordLiveData.value != null })
        assertEquals("Current password is incorrect.", viewModel.changePasswordLiveData.value?.msg)

        viewModel.changePassword("student456", "student789")
        assertTrue(waitFor { viewModel.changePasswordLiveData.value?.status == Status.SUCCESS })
        // After success the cached user in userDao carries the new password.
        assertEquals("student789", userDao.first?.password)

        // Changing back restores student456, the password the other test files use to log in as
        // 2024-0002.
        viewModel.changePassword("student789", "student456")
        assertTrue(waitFor { userDao.first?.password == "student456" })
    }

    @Test
    fun bindingAnSisAccountChecksItAndKeepsItsToken() {
        logIn("ben.santos@school.example", "teacher123")

        // The last three arguments are passed empty; only the SIS username and password differ
        // between the failing and the succeeding call.
        viewModel.bindSISAccount("sis-2001", "wrong", "", "", "")
        assertTrue(waitFor { viewModel.errorLiveData.value == "Invalid SIS account." })

        viewModel.bindSISAccount("sis-2001", "sis-pass-2", "", "", "")
        assertTrue(waitFor { viewModel.bindSISAccountLiveData.value == "Account bound." })
        // A successful bind leaves a token that getSISUrlWithToken appends to the SIS parent URL.
        assertTrue(preferences.getSISUrlWithToken().startsWith("http://127.0.0.1:8780/sis/parent?token="))
    }
}
