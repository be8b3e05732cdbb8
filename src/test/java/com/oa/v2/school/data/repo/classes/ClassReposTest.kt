/*
 * Tests the class repositories on the API that ClassesModule builds over AppModule's Retrofit:
 * lessons and their local cache, a student's activity, a teacher changing a class's students, and
 * invitations to share a class between two teachers. Realm is emptied before each test. Class
 * membership persists on the server across calls, so each test undoes what it changes and ends
 * with the classes as they started. The first pair of arguments is the acting user, for example
 * 2001 with 2 for a teacher.
 */
package com.oa.v2.school.data.repo.classes

import com.oa.v2.school.data.model.CollabModelMapper
import com.oa.v2.school.data.model.CollabRequestModelMapper
import com.oa.v2.school.data.model.LessonModelDao
import com.oa.v2.school.data.model.LessonModelMapper
import com.oa.v2.school.data.model.QuestionWrapperModelMapper
import com.oa.v2.school.data.model.StudentActivityWrapperMapper
import com.oa.v2.school.data.model.StudentListMapper
import com.oa.v2.school.data.model.StudentListModelMapper
import com.oa.v2.school.data.repo.classes.elearning.ActivityRepoImpl
import com.oa.v2.school.data.repo.classes.elearning.CollabListRepoImpl
import com.oa.v2.school.data.repo.classes.elearning.CollabRequestRepoImpl
import com.oa.v2.school.data.repo.classes.elearning.LessonRepoImpl
import com.oa.v2.school.data.repo.classes.elearning.StudentListRepoImpl
import com.oa.v2.school.di.AppModule
import com.oa.v2.school.di.ClassesModule
import io.realm.Realm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The lesson, activity, student and collaboration repositories as ClassesModule provides them,
 * against the stand-in server (classes.json; teachers 2001 and 2002).
 */
@RunWith(RobolectricTestRunner::class)
class ClassReposTest {

    private val context = RuntimeEnvironment.getApplication()
    /**
     * The API comes from the module's own factory functions rather than through Dagger.
     */
    private val api = ClassesModule.classAPI(AppModule().retrofit(context, AppModule().gson()))

    /**
     * Empties every cached table so that each test's local reads see only what that test fetched.
     */
    @Before
    fun setUp() = Realm.getDefaultInstance().executeTransaction { it.deleteAll() }

    @Test
    fun lessonsAreCachedWithTheirClassAndReadBackOffline() {
        val repo = LessonRepoImpl(api, LessonModelDao(), LessonModelMapper())
        val titles = listOf("Our National Heroes", "Reading a Timeline")
        // Class 301 returns two lessons. Fetching 302 afterwards must not disturb them, so the
        // local read for 301 gives the same titles back, showing that the cache keeps lessons per
        // class.
        assertEquals(titles, repo.getLessonsFromRemote(1001, 1, 24, 301).blockingFirst().data!!.map { it.title })
        repo.getLessonsFromRemote(1001, 1, 24, 302).blockingFirst()
        assertEquals(titles, repo.getLessonsFromLocal(1001, 1, 24, 301).blockingFirst().data!!.map { it.title })
        // A user outside class 302 gets the server's refusal as the stream's error message; await
        // holds the test until the network result arrives.
        repo.getLessonsFromRemote(1002, 1, 24, 302).test().await().assertErrorMessage("You are not a member of this class.")
    }

    @Test
    fun aStudentsActivityStatusIsTheirOwn() {
        val repo = ActivityRepoImpl(api, StudentActivityWrapperMapper(), QuestionWrapperModelMapper())
        // The same activity gives each student their own record: a score of 8.0 for 1001 and Not
        // submitted for 1002.
        assertEquals(8.0, repo.getStudentActivityFromRemote(1001, 1, 24, 301, 1).blockingFirst().data!!.score)
        assertEquals("Not submitted", repo.getStudentActivityFromRemote(1002, 1, 24, 301, 1).blockingFirst().data!!.status)
    }

    @Test
    fun aTeacherAddsAndRemovesStudentsAndSeesJoinRequests() {
        val repo = StudentListRepoImpl(api, StudentListModelMapper(), StudentListMapper(StudentListModelMapper()))
        // Each student comes back with a status: 1 for 1001 and 0 for 1002.
        val students = repo.getStudentsFromRemote(2001, 2, 24, 302, "", 0).blockingFirst().data!!.list
        assertEquals(listOf(1001L to 1, 1002L to 0), students.map { it.id to it.status })
        // Searching "ana" across all students for class 303 must find 1001.
        assertTrue(repo.getAllStudentsFromRemote(2001, 2, 24, 303, "ana", 0).blockingFirst().data!!.any { it.id == 1001L })

        // After the add there is no pending request, so declining fails. The student is removed,
        // added again through the list form and removed once more, leaving class 303 as it was.
        assertEquals("Ana Reyes has been added to the class.", repo.addStudent(2001, 2, 24, 303, 1001, 1).blockingFirst().msg)
        repo.declineStudent(2001, 2, 24, 303, 1001).test().await().assertErrorMessage("No pending request from this student.")
        assertEquals("Ana Reyes has been removed from the class.", repo.removeStudent(2001, 2, 24, 303, 1001).blockingFirst().msg)
        assertEquals("Ana Reyes has been added to the class.", repo.addStudents(2001, 2, 24, 303, mutableListOf(1001), 1).blockingFirst().msg)
        repo.removeStudent(2001, 2, 24, 303, 1001).blockingFirst()
        // A type 1 user is refused, because only the class's teachers may change its students.
        repo.addStudent(1002, 1, 24, 303, 1001, 1).test().await().assertErrorMessage("Only the class's teachers can do this.")
    }

    /**
     * getCollabListFromRemote and getAllCollabListFromRemote send the same request.
     */
    @Test
    fun aSharedClassIsAcceptedOrDeclinedByTheInvitedTeacher() {
        // teachers lists the collaborators of class 302 as 2001 sees them.
        val collabs = CollabListRepoImpl(api, CollabModelMapper())
        val requests = CollabRequestRepoImpl(api, CollabRequestModelMapper())
        val teachers = { collabs.getCollabListFromRemote(2001, 2, 24, 302, "", 0).blockingFirst().data!!.list.map { it.id } }

        // The invitation shows as pending for 2001 and as a request naming its sender for 2002.
        // Approving it puts 2002 in both collaborator lists.
        assertEquals("Invitations sent.", collabs.addCollabs(2001, 2, 24, 302, mutableListOf(2002)).blockingFirst().msg)
        assertEquals(listOf(2002L), collabs.getPendingRequest(2001, 2, 302, 0).blockingFirst().data!!.list.map { it.id })
        assertTrue(requests.getCollabRequestsFromRemote(2002, 2, 24, 0, "").blockingFirst().data!!.any { it.classId == 302L && it.from == "Ben Santos" })
        assertEquals("You now teach Science 7.", requests.approveCollabRequest(2002, 2, 24, 302).blockingFirst().msg)
        assertEquals(listOf(2002L), teachers())
        assertEquals(listOf(2002L), collabs.getAllCollabListFromRemote(2001, 2, 24, 302, "", 0).blockingFirst().data!!.list.map { it.id })
        // Removing 2002, then sending a second invitation that is declined, leaves no
        // collaborators. A second decline fails because the invitation is gone.
        collabs.removeCollab(2001, 2, 24, 302, 2002).blockingFirst()
        assertTrue(teachers().isEmpty())

        collabs.addCollabs(2001, 2, 24, 302, mutableListOf(2002)).blockingFirst()
        assertEquals("Invitation declined.", requests.declineCollabRequest(2002, 2, 24, 302).blockingFirst().msg)
        assertTrue(teachers().isEmpty())
        requests.declineCollabRequest(2002, 2, 24, 302).test().await().assertErrorMessage("No such invitation.")
    }
}
