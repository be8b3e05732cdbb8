/*
 * Drives login, password change and SIS binding through LoginInteractor over LoginRepoImpl.
 * FakeLoginAPI answers with whatever reply a test puts in userReply, passwordReply or bindReply,
 * and it records each request's parameters in api.sent. The interactor and the repo share the
 * userDao and preferences that the assertions read, so each test checks both the emitted response
 * and what was persisted. setUp signs out before every test, so the stores start empty.
 */
package com.oa.v2.school.data.repo.login

import com.google.firebase.database.FirebaseDatabase
import com.oa.v2.school.data.api.FakeLoginAPI
import com.oa.v2.school.data.common.ResponseAPI
import com.oa.v2.school.data.model.UserDao
import com.oa.v2.school.data.model.UserIDDao
import com.oa.v2.school.data.model.UserModelMapper
import com.oa.v2.school.domain.common.Preferences
import com.oa.v2.school.domain.entity.BindedAccount
import com.oa.v2.school.domain.login.LoginInteractor
import io.reactivex.Observable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LoginRepoImplTest {

    private val context = RuntimeEnvironment.getApplication()
    private val api = FakeLoginAPI()
    private val userDao = UserDao()
    private val preferences = Preferences(context)
    /**
     * Assertions read the id through a new UserIDDao, so they check what was persisted, not the
     * state of this instance.
     */
    private val repo = LoginRepoImpl(userDao, UserIDDao(), api, UserModelMapper(), FirebaseDatabase.getInstance())
    private val interactor = LoginInteractor(repo, api, userDao, preferences)

    /**
     * The server's record has an empty email, one class 301 and no SIS token, so any token seen
     * later can only come from binding.
     */
    private val ana = """{"uid":1001,"userType":1,"firstName":"Ana","lastName":"Reyes","email":"","studentId":"2024-0001",
        "employee_id":"","label":"Student","avatar":"http://127.0.0.1:8780/files/avatar-1001.png",
        "classes":[{"classId":301,"className":"Grade 7 - Rizal"}],"sisBound":false,"sisToken":null}"""

    @Before
    fun setUp() = FakeLoginAPI.signedOut(context)

    @Test
    fun aRefusedLoginFailsWithTheServersMessageAndStoresNothing() {
        // Status 0 is a refusal, and its message must become the error's message.
        api.userReply = Observable.just(ResponseAPI(0, null, "Invalid username or password."))

        interactor.authenticate("2024-0001", "wrong").test().assertErrorMessage("Invalid username or password.")

        assertNull(userDao.first)
        assertNull(preferences.readUser())
    }

    @Test
    fun aLoginStoresTheUserWithItsPasswordAndItsIdAndFillsPreferences() {
        api.userReply = Observable.just(ResponseAPI(1, FakeLoginAPI.serverUser(ana), "Login successful."))

        interactor.authenticate("2024-0001", "student123").test().assertValue { it.data?.uid == 1001L && it.msg == "Login successful." }

        // Exactly one request went out, with validate 0 for a typed login; SplashRepoImplTest sees
        // 1 on revalidation.
        assertEquals(0, api.sent.single()["validate"])
        // The typed password is stored, since the server's record carries none.
        assertEquals("student123", userDao.first?.password)
        assertEquals("1001", UserIDDao().getFirst()?.userID)
        assertEquals(1, preferences.userType)
        assertEquals("Ana Reyes", preferences.name)
        assertEquals(301L, preferences.readUser()?.classes?.single()?.classId)
    }

    @Test
    fun checkUserforMaxIDKeepsOnlyTheLastUsersId() {
        repo.checkUserforMaxID("1001")
        // A later call replaces the id rather than adding a second one, and null then clears it.
        repo.checkUserforMaxID("2001")

        assertEquals("2001", UserIDDao().getFirst()?.userID)
        repo.checkUserforMaxID(null)
        assertNull(UserIDDao().getFirst()?.userID)
    }

    @Test
    fun aChangedOrBoundPasswordBecomesTheStoredOneAndBindingKeepsTheSisToken() {
        api.userReply = Observable.just(ResponseAPI(1, FakeLoginAPI.serverUser(ana), "Login successful."))
        interactor.authenticate("2024-0001", "student123").test()

        api.passwordReply = Observable.just(ResponseAPI(0, null, "Current password is incorrect."))
        // A refused change keeps the password from the login.
        interactor.changePassword("wrong", "new-pass").test().assertErrorMessage("Current password is incorrect.")
        assertEquals("student123", userDao.first?.password)

        api.passwordReply = Observable.just(ResponseAPI(1, null, "Password changed."))
        interactor.changePassword("student123", "new-pass").test().assertValue { it.msg == "Password changed." }
        assertEquals("new-pass", userDao.first?.password)
        assertEquals(1, api.sent.last()["auth_key"])

        api.bindReply = Observable.just(ResponseAPI(1, BindedAccount("Account bound.", "tok123", null), "Account bound."))
        interactor.bindSISAccount("sis-1001", "sis-pass-1", null, null, "newer-pass").test().assertValue { it.msg == "Account bound." }
        // user_id comes from the stored user, because bindSISAccount is given no id.
        assertEquals(1001L, api.sent.last()["user_id"])
        // The last bindSISAccount argument becomes the stored password.
        assertEquals("newer-pass", userDao.first?.password)
        // The SIS URL built by preferences carries the token from the bind reply.
        assertEquals("http://127.0.0.1:8780/sis/student?token=tok123", preferences.getSISUrlWithToken())
    }
}
