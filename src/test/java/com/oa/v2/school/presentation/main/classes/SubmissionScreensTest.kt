/*
 * Drives the submission screens of class 301's feed through the running app. A student attaches a
 * file picked from external storage and submits it, a teacher opens the files handed in and
 * previews one, and a graded student reads the remarks. classFeed logs in, opens the classes tab,
 * waits for the class row and clicks it to reach that class's feed. row scrolls position by
 * position, because only laid-out children can be searched. File picking builds FilePickerActivity
 * from the intent MainActivity started and hands its result back by hand. The upload is finished
 * by running UploadService directly, and the server's list of submissions confirms it.
 */
package com.oa.v2.school.presentation.main.classes

import android.Manifest
import android.app.Activity
import android.os.Environment
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.oa.v2.school.AppDelegate
import com.oa.v2.school.R
import com.oa.v2.school.logIn
import com.oa.v2.school.presentation.main.MainActivity
import com.oa.v2.school.presentation.main.feed.FeedKit
import com.oa.v2.school.releaseMqtt
import com.oa.v2.school.startScreens
import com.oa.v2.school.waitFor
import droidninja.filepicker.FilePickerActivity
import kotlinx.android.synthetic.main.activity_main.*
import net.gotev.uploadservice.UploadService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

/**
 * Submissions in class 301's feed against the stand-in server.
 */
@RunWith(RobolectricTestRunner::class)
class SubmissionScreensTest {

    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = startScreens(app)

    @After
    fun release() = releaseMqtt(app as AppDelegate)

    private fun classFeed(username: String, password: String): Pair<MainActivity, RecyclerView> {
        logIn(app, username, password)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().visible().get()
        // Index 2 selects the third tab. Its fragment is found by the tag "tab2".
        main.btmtl_main.select(2)
        // A lambda re-queries on every poll, and the null-safe chain lets waitFor keep trying
        // until the fragment and its view exist.
        val classes = { main.supportFragmentManager.findFragmentByTag("tab2")?.view?.findViewById<RecyclerView>(R.id.rcv_class_list) }
        assertTrue(waitFor { classes()?.texts()?.contains("Grade 7 - Rizal") == true })
        classes()!!.row("Grade 7 - Rizal").performClick()
        val feed = main.screen("FeedFragment").findViewById<RecyclerView>(R.id.rcv_home_feed)
        // Waiting for more than one item makes sure the feed's posts have loaded, not just a first
        // row.
        assertTrue(waitFor { feed.adapter!!.itemCount > 1 })
        return main to feed
    }

    private fun MainActivity.screen(tag: String): View {
        assertTrue(waitFor { supportFragmentManager.findFragmentByTag(tag)?.isVisible == true })
        return supportFragmentManager.findFragmentByTag(tag)!!.requireView()
    }

    /**
     * Walks the view tree depth-first, keeping the text of every TextView leaf, buttons included
     * because Button extends TextView. Other leaves add nothing.
     */
    private fun View.texts(): List<String> =
            if (this is ViewGroup) (0 until childCount).flatMap { getChildAt(it).texts() } else listOfNotNull((this as? TextView)?.text?.toString())

    private fun RecyclerView.row(text: String): View {
        // Each position is scrolled to and the main looper idled so layout has run before the
        // children are read. The first child holding the text wins, and if no position yields one,
        // an AssertionError is thrown.
        for (i in 0 until adapter!!.itemCount) {
            scrollToPosition(i)
            shadowOf(Looper.getMainLooper()).idle()
            (0 until childCount).map { getChildAt(it) }.firstOrNull { text in it.texts() }?.let { return it }
        }
        throw AssertionError("No row for $text")
    }

    @Test
    fun aStudentAttachesAPickedFileWithACaptionAndSubmitsIt() {
        val (main, feed) = classFeed("2024-0001", "student123")
        feed.row("Bring your science kits; hand in your lab report any time.").findViewById<View>(R.id.btn_submit_file).performClick()
        val form = main.screen("SubmissionFragment")

        // The read permission is granted first so the picker can list files in the documents
        // directory.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        // The nanoTime suffix gives each run a distinct name, so the picker's lookup by name finds
        // this file and no older one.
        val doc = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).apply { mkdirs() },
                "report-${System.nanoTime()}.pdf").apply { writeText("Lab report") }
        form.findViewById<View>(R.id.rl_attach_fle).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.ll_file_upload).performClick()
        // The intent that MainActivity started for a result is used to build the picker activity
        // itself.
        val started = shadowOf(main).nextStartedActivityForResult
        val picker = Robolectric.buildActivity(FilePickerActivity::class.java, started.intent).setup().get()
        // Within the picker's layout, the first child holds the file list at index 0 and the
        // confirm button at index 1.
        val content = picker.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        val choices = content.getChildAt(0) as ListView
        choices.performItemClick(null, (0 until choices.adapter.count).first { choices.adapter.getItem(it) == doc.name }, 0)
        (content.getChildAt(1) as Button).performClick()
        // Robolectric does not deliver activity results on its own, so the picker's result intent
        // is handed to MainActivity here.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(picker).resultIntent)
        assertTrue(waitFor { form.findViewById<RecyclerView>(R.id.rcv_selected_files).texts() == listOf(doc.name) })

        form.findViewById<EditText>(R.id.edt_content).setText("My lab report")
        form.findViewById<View>(R.id.btn_submit_file).performClick()
        // The service intent the app started is run by hand: create, then onStartCommand with
        // start id 1.
        Robolectric.buildService(UploadService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        assertTrue(waitFor { ShadowToast.getTextOfLatestToast() == "You have submitted a file successfully!" })
        assertTrue(waitFor { main.supportFragmentManager.findFragmentByTag("SubmissionFragment") == null })
        // Asks the server for the submitted files and matches the upload by its alt text equal to
        // the file name.
        val handedIn = FeedKit.feedAPI().getSubmittedFiles(1001, 1, "classfeed", "Newsfeed", "viewSubmissions", "EDashboard", 24, 10, 301).blockingFirst().data!!
        assertTrue(handedIn.any { it.alt == doc.name })
    }

    @Test
    fun theTeacherSeesTheFilesHandedInAndPreviewsOne() {
        val (main, feed) = classFeed("ben.santos@school.example", "teacher123")
        feed.row("Read chapter 3 and submit your summary.").findViewById<View>(R.id.rl_submitted_file).performClick()
        val files = main.screen("SubmittedFileFragment").findViewById<RecyclerView>(R.id.rcv_submitted_file)
        assertTrue(waitFor { files.texts().contains("summary.pdf") })

        files.row("summary.pdf").findViewById<View>(R.id.file_preview).performClick()
        // Preview starts an activity whose data is the file's address on the local server.
        assertEquals("http://127.0.0.1:8780/files/summary.pdf", shadowOf(main).nextStartedActivity.data.toString())
    }

    @Test
    fun aGradedStudentSeesTheTeachersRemarks() {
        val (main, feed) = classFeed("2024-0001", "student123")
        feed.row("Read chapter 3 and submit your summary.").findViewById<View>(R.id.txt_viewGrade_label).performClick()
        val remarks = main.screen("SubmissionFragment").findViewById<RecyclerView>(R.id.rcv_submission)
        // The remarks list shows exactly three texts: the teacher's name, the grade line and the
        // comment.
        assertTrue(waitFor { remarks.texts() == listOf("Ben Santos", "Grade: 95", "Good work, clear and short.") })
    }
}
