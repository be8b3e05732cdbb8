/*
 * Drives ClassViewModel end to end over real Retrofit calls and the Realm-backed class cache,
 * covering the class list and its search, entering a class, joining and leaving by code, the
 * request count and an activity's questions. Each test first writes a user into the Preferences
 * instance that the view model and interactor share. The user's uid and type decide what the
 * server answers. The Rx hooks are swapped for trampoline so every call has posted to LiveData
 * before the next assertion reads it. The repo and dao are fields, so tests can read the cache
 * that the view model fills.
 */
package com.oa.v2.school.presentation.main.classes

import com.oa.v2.school.common.RxSched
import com.oa.v2.school.data.model.ClassItemDao
import com.oa.v2.school.data.model.ClassItemModelMapper
import com.oa.v2.school.data.repo.classes.elearning.ActivityRepoImpl
import com.oa.v2.school.data.repo.classes.elearning.ClassListRepoImpl
import com.oa.v2.school.data.model.QuestionWrapperModelMapper
import com.oa.v2.school.data.model.StudentActivityWrapperMapper
import com.oa.v2.school.di.AppModule
import com.oa.v2.school.di.ClassesModule
import com.oa.v2.school.domain.classes.ClassInteractor
import com.oa.v2.school.domain.common.Preferences
import com.oa.v2.school.domain.entity.User
import com.oa.v2.school.presentation.common.Status
import io.reactivex.android.plugins.RxAndroidPlugins
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import io.realm.Realm
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The classes tab's view model through the interactor, ClassListRepoImpl, Retrofit and the class
 * cache, against the stand-in server (data.json's classes 301-303, classes.json's codes).
 */
@RunWith(RobolectricTestRunner::class)
class ClassViewModelTest {

    private val context = RuntimeEnvironment.getApplication()
    private val preferences = Preferences(context)
    private val api = ClassesModule.classAPI(AppModule().retrofit(context, AppModule().gson()))
    private val dao = ClassItemDao()
    /**
     * Kept as a field so the last test can call getClassesFromRemote directly and skip the view
     * model.
     */
    private val repo = ClassListRepoImpl(api, dao, ClassItemModelMapper())
    /**
     * The same dao goes to the repo and the interactor, so anything either path caches shows up in
     * dao.getAll. Preferences and rxSched are set after construction, through apply.
     */
    private val vm = ClassViewModel(ClassInteractor(repo, ActivityRepoImpl(api, StudentActivityWrapperMapper(), QuestionWrapperModelMapper()),
            dao, preferences)).apply { preferences = this@ClassViewModelTest.preferences; rxSched = RxSched() }

    @Before
    fun setUp() {
        // Trampoline runs each subscription on the calling thread, so getClasses and the other
        // calls finish before they return.
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }
        RxAndroidPlugins.setMainThreadSchedulerHandler { Schedulers.trampoline() }
        // Realm is emptied so cached classes from an earlier test cannot make hasClassList true at
        // the start of the first test.
        Realm.getDefaultInstance().executeTransaction { it.deleteAll() }
    }

    @After
    fun tearDown() {
        // The scheduler handlers are reset so they do not carry over into other test classes.
        RxJavaPlugins.reset()
        RxAndroidPlugins.reset()
    }

    /**
     * Only uid and userType are filled in; every other User field keeps its default.
     */
    private fun signIn(uid: Long, type: Int) = preferences.saveUser(User().apply { this.uid = uid; userType = type })

    /**
     * The double !! makes a missing list fail here with a NullPointerException instead of failing
     * later in a comparison.
     */
    private fun shown() = vm.classesLiveData.value!!.data!!.map { it.id }

    @Test
    fun theClassListComesFromTheServerAndIsCachedForTheNextLook() {
        signIn(2001, 2)
        assertFalse(vm.hasClassList())
        vm.getClasses()
        // The server's classes arrive highest id first, and the cache at 70 keeps that same order.
        assertEquals(listOf(303L, 302L, 301L), shown())
        assertEquals("MTH8Q5W3", vm.classesLiveData.value!!.data!!.first().classCode)
        assertEquals(listOf(303L, 302L, 301L), dao.getAll(null).map { it.id })
        assertTrue(vm.hasClassList())
        // A lowercase search of "sci" leaves only class 302 out of the three.
        vm.getClasses(search = "sci")
        assertEquals(listOf(302L), shown())
    }

    @Test
    fun enteringAClassChecksTheUsersRights() {
        signIn(1001, 1)
        // User 1001 of type 1 gets owner 0 in class 301 but is refused entry to class 303. User
        // 2001 of type 2 enters class 303 with owner 1.
        vm.enterClass(301)
        assertEquals(0, vm.enterClassLiveData.value!!.data!!.owner)
        vm.enterClass(303)
        assertEquals("You are not a member of this class.", vm.errorLiveData.value)
        signIn(2001, 2)
        vm.enterClass(303)
        assertEquals(1, vm.enterClassLiveData.value!!.data!!.owner)
    }

    @Test
    fun aClassJoinedByCodeIsListedAndLeftWithThePassword() {
        signIn(1001, 1)
        // An unknown code posts an error. The lowercase form of the code asserted at 69 still
        // joins, so the code is matched without regard to case.
        vm.joinClass("ZZZ99999")
        assertEquals("Invalid class code.", vm.errorLiveData.value)
        vm.joinClass("mth8q5w3")
        assertEquals("You have joined Math 8.", vm.infoLiveData.value)
        assertTrue(303L in shown())

        // A wrong password posts an error and keeps the class. The right one removes class 303
        // from both the shown list and the cache.
        vm.deleteClass(303, "wrong")
        assertEquals("Incorrect password.", vm.errorLiveData.value)
        vm.deleteClass(303, "student123")
        assertEquals("You have left Math 8.", vm.infoLiveData.value)
        assertFalse(303L in shown())
        assertTrue(dao.getAll(null).none { it.id == 303L })
    }

    @Test
    fun theRequestCountAddsInvitationsAndJoinRequests() {
        signIn(2002, 2)
        // Users 2002 and 2001 each get a count of 1.
        vm.getRequestCount()
        assertEquals(1, vm.requestCountLiveData.value!!.data)
        signIn(2001, 2)
        vm.getRequestCount()
        assertEquals(1, vm.requestCountLiveData.value!!.data)
    }

    @Test
    fun anActivitysQuestionsComeGroupedByType() {
        signIn(1001, 1)
        // Questions come grouped in the order multiple choice, true or false, then essay. The
        // first question's time limit is 1.5, in minutes. User 2002 is refused the same activity.
        vm.getActivityInfo(1)
        val quiz = vm.questionsLiveData.value!!.data!!
        assertEquals(listOf("Multiple Choice", "True or False", "Essay"), quiz.items!!.map { it.type })
        assertEquals(1.5, quiz.items!!.first().question!!.first().timeLimit, 0.0)
        signIn(2002, 2)
        vm.getActivityInfo(1)
        assertEquals("You are not a member of this class.", vm.errorLiveData.value)
    }

    /**
     * A first page that comes back empty clears the cache; a later empty page keeps it.
     */
    @Test
    fun anEmptyFirstPageClearsTheCachedClasses() {
        // blockingFirst waits for the first emission. The fifth argument goes 0, then 1, and the
        // three classes stay cached. Back at 0 with a search that matches nothing, the call still
        // reports SUCCESS and the cache ends up empty.
        repo.getClassesFromRemote(2001, 2, 24, 0, 0, "").blockingFirst()
        repo.getClassesFromRemote(2001, 2, 24, 0, 1, "").blockingFirst()
        assertEquals(3, dao.getAll(null).size)
        val list = repo.getClassesFromRemote(2001, 2, 24, 0, 0, "no such class").blockingFirst()
        assertEquals(Status.SUCCESS, list.status)
        assertTrue(dao.getAll(null).isEmpty())
    }
}
