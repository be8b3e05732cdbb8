/*
 * Drives FeedPostViewModel through FeedPostInteractor and FeedPostRepoImpl against the server the
 * feed API reaches. Each test checks what posting reports through hasPostedLiveData and
 * postPromptLiveData, and what the feed then returns. Every test signs a user in first, because
 * viewModel hands the Preferences from signIn to the interactor. The photo test runs the started
 * UploadService by hand, since Robolectric only records started services.
 */
package com.oa.v2.school.presentation.main.feed

import android.content.Intent
import com.oa.v2.school.data.model.FeedItemModelMapper
import com.oa.v2.school.data.model.AudiencesModelMapper
import com.oa.v2.school.data.repo.feed.FeedPostRepoImpl
import com.oa.v2.school.di.AppModule
import com.oa.v2.school.domain.entity.AttachFile
import com.oa.v2.school.domain.entity.AudienceItem
import com.oa.v2.school.domain.feed.FeedPostInteractor
import com.oa.v2.school.injected
import com.oa.v2.school.presentation.main.feed.FeedKit.await
import com.schinizer.rxunfurl.model.PreviewData
import net.gotev.uploadservice.UploadService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FeedPostViewModelTest {

    /**
     * The Preferences returned by signIn goes into FeedPostInteractor, and injected(FeedKit.app)
     * is applied before the view model is returned.
     */
    private fun viewModel(uid: Long, type: Int) = FeedKit.signIn(uid, type).let {
        FeedPostViewModel(FeedPostInteractor(FeedPostRepoImpl(FeedKit.app, AppModule().gson(), FeedKit.feedAPI(), FeedItemModelMapper(),
                AudiencesModelMapper()), it)).injected(FeedKit.app)
    }

    /**
     * Reads the "home" table straight from the feed API as the given user and blocks for the first
     * emission, so assertions see what the server stored rather than a cache.
     */
    private fun newsfeed(uid: Long, type: Int) = FeedKit.feedAPI().getFeedItems("Newsfeed", "Dashboard", "displayPost", type, 24, uid, "home",
            "oa_disk001", null, null, 0).blockingFirst().data!!

    @Test
    fun aTeacherPostsAPollWithALinkToTheChosenAudience() {
        val vm = viewModel(2001, 2)
        vm.getAudiences(null, null)
        await { vm.audiencesLiveData.value != null }
        val students = vm.audiencesLiveData.value!!.data!!.audience!!.first { it.id == "students" }
        vm.setSelectedAudience(listOf(students))

        val link = PreviewData().apply { url = "https://school.example/"; title = "School" }
        // The poll choices travel as one string, and the assertion below expects "Red" and "Blue"
        // back, so the marker between them is where the choices are split.
        vm.postFeed(null, null, "Pick one", link, "Redthis_is_spaceBlue", "12/31/2030 05:00 PM", null, null)
        await { vm.hasPostedLiveData.value != null }
        assertTrue(vm.hasPostedLiveData.value!!)
        assertEquals("Posted.", vm.postPromptLiveData.value)

        val post = newsfeed(1001, 1).first()
        assertEquals("Pick one", post.post)
        assertEquals(listOf("Red", "Blue"), post.poll!!.map { it.choices })
        assertEquals("School", post.linkTitle)
        assertEquals(listOf(students.name), post.audience!!.map { it.name })
        // A type-5 user must not see the post, because its audience held only the students entry.
        assertTrue(newsfeed(5001, 5).none { it.id == post.id })
    }

    @Test
    fun aStudentsClassPostWaitsForApproval() {
        val vm = viewModel(1002, 1)
        // Class 301 with a type-1 user: the expected prompt says the post waits for approval
        // rather than being published.
        vm.postFeed(null, 301, "Question", null, null, null, null, null)
        await { vm.hasPostedLiveData.value != null }
        assertEquals("Your post is still pending. It will be posted on the classfeed once your teacher approved it.", vm.postPromptLiveData.value)
    }

    @Test
    fun aParentIsToldTheyMayNotPostOnTheNewsfeed() {
        val vm = viewModel(5001, 5)
        vm.setSelectedAudience(listOf(AudienceItem("parents", "Parents")))
        vm.postFeed(null, null, "Hello", null, null, null, null, null)
        await { vm.postPromptLiveData.value != null }
        assertEquals("Only teachers and staff can post on the newsfeed.", vm.postPromptLiveData.value)
    }

    @Test
    fun photosAreUploadedWithThePost() {
        val photo = File(FeedKit.app.cacheDir, "field-trip.png").apply { writeBytes(ByteArray(64) { it.toByte() }) }
        val vm = viewModel(2001, 2)
        vm.postFeed(null, 302, "Field trip", null, null, null, null, arrayListOf(AttachFile(photo.path, "image")))
        // With attachments, the post goes through UploadService. nextStartedService pops the
        // intent the view model started, and startCommand runs it so the upload reaches the server
        // before the result is awaited.
        val intent: Intent = shadowOf(FeedKit.app).nextStartedService
        assertEquals(UploadService::class.java.name, intent.component?.className)
        Robolectric.buildService(UploadService::class.java, intent).create().startCommand(0, 1)
        await { vm.hasPostedLiveData.value != null }

        val post = FeedKit.feedAPI().getFeedItems("Newsfeed", "Dashboard", "displayPost", 2, 24, 2001, "classfeed", "oa_disk001", 302, null, 0)
                .blockingFirst().data!!.first()
        assertEquals("Field trip", post.post)
        assertEquals(1, post.images!!.size)
    }
}
