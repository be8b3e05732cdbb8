/*
 * Tests SplashRepoImpl, which re-sends the stored user's credentials to FakeLoginAPI with validate
 * 1, picks what the splash goes on with, and reads the local feed. store saves a user with uid 7
 * and password pw. usernameSentFor stores such a user, validates, and returns the username
 * recorded in the last request. setUp signs out before each test.
 */
package com.oa.v2.school.data.repo.splash

import com.google.firebase.database.FirebaseDatabase
import com.oa.v2.school.data.api.FakeLoginAPI
import com.oa.v2.school.data.api.MessagingAPIImpl
import com.oa.v2.school.data.common.ResponseAPI
import com.oa.v2.school.data.model.FeedItemDao
import com.oa.v2.school.data.model.FeedItemModel
import com.oa.v2.school.data.model.FeedItemModelMapper
import com.oa.v2.school.data.model.UserDao
import com.oa.v2.school.data.model.UserModel
import com.oa.v2.school.data.model.UserModelMapper
import com.oa.v2.school.domain.common.Preferences
import com.oa.v2.school.presentation.common.Status
import com.vicpin.krealmextensions.save
import com.vicpin.krealmextensions.saveAll
import io.reactivex.Observable
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.IOException

@RunWith(RobolectricTestRunner::class)
class SplashRepoImplTest {

    private val api = FakeLoginAPI()
    private val userDao = UserDao()
    private val repo = SplashRepoImpl(api, userDao, MessagingAPIImpl(Preferences(RuntimeEnvironment.getApplication())), UserModelMapper(),
            FirebaseDatabase.getInstance(), FeedItemDao(), FeedItemModelMapper())

    @Before
    fun setUp() = FakeLoginAPI.signedOut(RuntimeEnvironment.getApplication())

    /**
     * Identifiers left out default to empty strings, so each case sets only the one it tests.
     */
    private fun store(type: Int, email: String = "", studentId: String = "", employeeId: String = "") =
            userDao.save(UserModel().apply {
                uid = 7
                userType = type
                this.email = email
                this.studentId = studentId
                employee_id = employeeId
                password = "pw"
            })

    private fun usernameSentFor(type: Int, email: String = "", studentId: String = "", employeeId: String = ""): Any? {
        store(type, email, studentId, employeeId)
        repo.validateUser().test()
        return api.sent.last()["username"]
    }

    @Test
    fun theLoginNameIsTheEmailOrElseTheStudentOrEmployeeId() {
        assertEquals("2024-0001", usernameSentFor(1, studentId = "2024-0001"))
        // An email wins over the student id.
        assertEquals("dan@school.example", usernameSentFor(1, email = "dan@school.example", studentId = "2024-0002"))
        assertEquals("EMP-001", usernameSentFor(2, employeeId = "EMP-001"))
        assertEquals("carla@mail.example", usernameSentFor(5, email = "carla@mail.example"))
        // Type 4 sends an empty username even when an email is set.
        assertEquals("", usernameSentFor(4, email = "x@school.example"))
        // The whole last request: an empty username, the stored password and validate 1.
        assertEquals(mapOf("username" to "", "password" to "pw", "validate" to 1), api.sent.last())
    }

    @Test
    fun aRefusalSignsOutWithLoginException() {
        store(1, studentId = "2024-0003")
        api.userReply = Observable.just(ResponseAPI(0, null, "Your account is locked."))

        // A refusal becomes a LoginException carrying the server's message.
        repo.validateUser().test().assertError { it is SplashRepoImpl.LoginException && it.message == "Your account is locked." }
    }

    @Test
    fun offlineTheStoredUserGoesOn() {
        store(2, employeeId = "EMP-001")
        api.userReply = Observable.error(IOException("Failed to connect"))

        // A network error is not a refusal: the stored user, uid 7, comes back as a success.
        repo.validateUser().test().assertValue { it.status == Status.SUCCESS && it.data?.uid == 7L }
    }

    @Test
    fun theServersUserReplacesTheStoredOneKeepingThePassword() {
        store(1, studentId = "2024-0001")
        api.userReply = Observable.just(ResponseAPI(1, FakeLoginAPI.serverUser("""{"uid":7,"userType":1,"firstName":"Ana","sisToken":"t"}"""), "User validated."))

        repo.validateUser().test().assertValue { it.data?.firstName == "Ana" }

        // The server's record has no password, so the stored one is kept while its sisToken is
        // taken.
        assertEquals("pw", userDao.first?.password)
        assertEquals("t", userDao.first?.sisToken)
    }

    @Test
    fun theLocalFeedIsTheTenNewestNewsfeedPostsOldestFirst() {
        (12L downTo 1L).map { FeedItemModel().apply { id = it; table = "home"; idAndTable = "home_$it" } }.saveAll()
        // Post 13 is the newest, but it belongs to class_301 rather than home, so it is left out.
        FeedItemModel().apply { id = 13; table = "class_301"; idAndTable = "class_301_13" }.save()

        // Of home posts 1 to 12, the ten newest (12 down to 3) come back in ascending order, 3 to
        // 12.
        repo.getFeedItemFromLocal().test().assertValue { r -> r.data?.map { it.id } == (3L..12L).toList() }
    }
}
