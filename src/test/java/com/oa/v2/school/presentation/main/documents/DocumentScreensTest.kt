/*
 * Drives the documents screens inside MainActivity. The tests cover the drawer entry to the root
 * grid, search and the filter button, folder grid and list layouts, back navigation, creating
 * folders and uploading through the file picker, and opening files in a viewer, the photo viewer
 * or after a download. They also cover long-press menus for rename, properties and delete, a
 * folder that fails to load, and one error toast after the root's view is rebuilt. Each test signs
 * out and binds MQTT first, releases it afterwards and logs in as a student or as staff. screen
 * finds a fragment by its simple class name once it is visible, and row scrolls position by
 * position to reach a row. The popup and dialog helpers read whatever Robolectric last recorded,
 * so each must follow the action that shows its menu or dialog.
 */
package com.oa.v2.school.presentation.main.documents

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Environment
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.MimeTypeMap
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.oa.v2.school.AppDelegate
import com.oa.v2.school.R
import com.oa.v2.school.bindMqttService
import com.oa.v2.school.data.api.FakeLoginAPI
import com.oa.v2.school.domain.entity.DocumentList
import com.oa.v2.school.logIn
import com.oa.v2.school.releaseMqtt
import com.oa.v2.school.presentation.common.ScreenKeys
import com.oa.v2.school.presentation.main.MainActivity
import com.oa.v2.school.waitFor
import droidninja.filepicker.FilePickerActivity
import kotlinx.android.synthetic.main.activity_main.*
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowDownloadManager
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast
import org.robolectric.fakes.RoboMenuItem
import java.io.File

/**
 * The documents screens in the running app against the stand-in server (seed: documents.json).
 */
@RunWith(RobolectricTestRunner::class)
class DocumentScreensTest {

    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // Login state is cleared before the MQTT service is bound, so each test logs in from
        // signed out.
        FakeLoginAPI.signedOut(app)
        bindMqttService(app)
    }

    @After
    fun release() = releaseMqtt(app as AppDelegate)

    /**
     * With a null intent the activity starts plainly. A given intent carries extras such as
     * actionCode.
     */
    private fun main(intent: Intent? = null): MainActivity =
            Robolectric.buildActivity(MainActivity::class.java, intent).setup().visible().get()

    private inline fun <reified F : Fragment> MainActivity.screen(): F {
        // Relies on fragments being added with their simple class name as tag.
        val tag = F::class.java.simpleName
        assertTrue(waitFor { supportFragmentManager.findFragmentByTag(tag)?.isVisible == true })
        return supportFragmentManager.findFragmentByTag(tag) as F
    }

    /**
     * DocumentAllFragment uses the root list's id. Any other fragment is treated as a folder
     * screen.
     */
    private fun Fragment.list() = requireView().findViewById<RecyclerView>(
            if (this is DocumentAllFragment) R.id.rcv_document_all else R.id.rcv_document_folder)

    /**
     * Children that are neither grid nor list document rows are dropped, so every row's second
     * child is its name.
     */
    private fun RecyclerView.rows() = (0 until childCount).map { getChildAt(it) }.filter { it.id == R.id.ll_doc_grid || it.id == R.id.ll_doc_list }

    /**
     * Casts the row's second child to TextView. A different layout would throw ClassCastException
     * here.
     */
    private fun View.name() = ((this as ViewGroup).getChildAt(1) as TextView).text.toString()

    private fun RecyclerView.names() = rows().map { it.name() }

    /** The row of the item, scrolled into view. */
    private fun RecyclerView.row(name: String): View {
        for (i in 0 until adapter!!.itemCount) {
            scrollToPosition(i)
            shadowOf(Looper.getMainLooper()).idle()
            rows().firstOrNull { it.name() == name }?.let { return it }
        }
        throw AssertionError("No row for $name")
    }

    /**
     * Compares ConstantState, so two separate drawable instances of the same resource still match.
     */
    private fun View.hasIcon(res: Int) = findViewById<ImageView>(R.id.img_doc).drawable.constantState == context.getDrawable(res)!!.constantState

    /**
     * Runs the item titled label through performIdentifierAction. first throws if the menu has no
     * such title.
     */
    private fun choose(label: String) = ShadowPopupMenu.getLatestPopupMenu().menu.run {
        performIdentifierAction((0 until size()).map { getItem(it) }.first { it.title == label }.itemId, 0)
    }

    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /**
     * A missing view gives the string "null" instead of throwing, so waitFor can keep polling.
     */
    private fun AlertDialog.text(id: Int) = findViewById<TextView>(id)?.text.toString()

    /**
     * Types into the dialog's field and presses its own positive button.
     */
    private fun enter(text: String) = dialog().run {
        findViewById<EditText>(R.id.dialog_field)!!.setText(text)
        findViewById<TextView>(R.id.dialog_pos_button)!!.performClick()
    }

    @Test
    fun theDrawerOpensTheRootGridWhichSearchesAndSortsThenFoldersPageInGridOrListAndGoBack() {
        logIn(app, "2024-0001", "student123")
        val main = main()
        (0 until main.nav_main.childCount).map { main.nav_main.getChildAt(it) as TextView }.first { it.text == "Documents" }.performClick()
        val root = main.screen<DocumentAllFragment>().list()
        // The root holds at least two folders and three files.
        assertTrue(waitFor { root.names().size >= 5 })
        assertEquals(listOf("Forms", "Handouts"), root.names().take(2))
        // Files are told apart from folders by a dot in the name.
        assertEquals(listOf("Enrollment Guide.docx", "Campus Map.png", "School Calendar.pdf"), root.names().filter { "." in it })
        assertTrue(root.row("Forms").hasIcon(R.drawable.ic_folder_light_blue))
        assertTrue(root.row("Enrollment Guide.docx").hasIcon(R.drawable.file_word_box))
        assertTrue(root.row("School Calendar.pdf").hasIcon(R.drawable.file_pdf_box))

        val search = main.screen<DocumentAllFragment>().requireView().findViewById<EditText>(R.id.edt_search_all)
        search.setText("MAP")
        // Typing alone filters live. After changing the text to "calendar", the filter button is
        // pressed as well.
        assertTrue(waitFor { root.names() == listOf("Campus Map.png") })
        search.setText("calendar")
        main.findViewById<View>(R.id.img_filter_all).performClick()
        assertTrue(waitFor { root.names() == listOf("School Calendar.pdf") })
        search.setText("")
        assertTrue(waitFor { root.names().size >= 5 })

        root.row("Handouts").performClick()
        val grid = main.screen<DocumentFolderFragment>().list()
        // Checks the adapter's count, since not all 11 items are laid out as children at once.
        assertTrue(waitFor { grid.adapter!!.itemCount == 11 })
        assertEquals("Grade 7", grid.names().first())
        assertEquals("Handouts", main.txt_tlbar_main.text.toString())
        // Back pops the folder screen and the toolbar returns to "Documents".
        main.onBackPressed()
        assertTrue(waitFor { main.supportFragmentManager.findFragmentByTag("DocumentFolderFragment") == null })
        assertEquals("Documents", main.txt_tlbar_main.text.toString())

        // Opening the same folder through the navigator with true as the last argument lays rows
        // out with the list item layout instead of the grid one.
        main.navigator.goTo(ScreenKeys.DOCUMENTS_FOLDER, 0, 0, false, 1, "Handouts", true)
        val rows = main.screen<DocumentFolderFragment>().list()
        assertTrue(waitFor { rows.adapter!!.itemCount == 11 })
        assertEquals(R.id.ll_doc_list, rows.row("Grades Template.xlsx").id)
        assertTrue(rows.row("Grades Template.xlsx").hasIcon(R.drawable.file_excel_box))
        assertTrue(rows.row("Lesson 03.pptx").hasIcon(R.drawable.file_powerpoint_box))
        assertTrue(rows.row("Reading List.txt").hasIcon(R.drawable.file_text_box))
    }

    @Test
    fun staffCreateAFolderAndUploadAPickedFileIntoTheOpenFolder() {
        logIn(app, "ben.santos@school.example", "teacher123")
        // An intent with actionCode 61 starts MainActivity straight on the documents root, which
        // the next line waits for.
        val main = main(Intent(app, MainActivity::class.java).putExtra("actionCode", 61))
        val root = main.screen<DocumentAllFragment>().list()
        assertTrue(waitFor { root.names().contains("Forms") })
        root.row("Forms").performClick()
        val forms = main.screen<DocumentFolderFragment>()
        assertTrue(waitFor { forms.list().names().isNotEmpty() })

        forms.onOptionsItemSelected(RoboMenuItem(R.id.menu_add_folder))
        val create = dialog()
        // An empty name leaves the dialog open.
        create.findViewById<TextView>(R.id.dialog_pos_button)!!.performClick()
        assertTrue(create.isShowing)
        val name = "Minutes ${System.nanoTime()}"
        create.findViewById<EditText>(R.id.dialog_field)!!.setText(name)
        create.findViewById<TextView>(R.id.dialog_pos_button)!!.performClick()
        assertTrue(waitFor { ShadowToast.getTextOfLatestToast() == "Folder created." })
        assertTrue(waitFor { forms.list().names().contains(name) })

        // The permissions are granted before the upload so the picker can list the new file.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val doc = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).apply { mkdirs() },
                "agenda-${System.nanoTime()}.txt").apply { writeText("Agenda") }
        forms.onOptionsItemSelected(RoboMenuItem(R.id.menu_upload_document))
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.ll_file_upload).performClick()
        // The upload option of the chooser dialog starts the picker for a result. The file is
        // found in its list by name.
        val started = shadowOf(main).nextStartedActivityForResult
        val picker = Robolectric.buildActivity(FilePickerActivity::class.java, started.intent).setup().get()
        val content = picker.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        val choices = content.getChildAt(0) as ListView
        val at = (0 until choices.adapter.count).first { choices.adapter.getItem(it) == doc.name }
        choices.performItemClick(null, at, 0)
        (content.getChildAt(1) as Button).performClick()
        // The picker's result is handed back by hand, as Robolectric does not deliver it.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(picker).resultIntent)
        assertTrue(waitFor { ShadowToast.getTextOfLatestToast() == "File uploaded." })
        assertTrue(waitFor { forms.list().names().contains(doc.name) })
    }

    @Test
    fun filesOpenInAViewerOrThePhotoViewerAndADownloadOpensWhenDone() {
        logIn(app, "2024-0001", "student123")
        val main = main()
        main.navigator.goTo(ScreenKeys.DOCUMENTS)
        val root = main.screen<DocumentAllFragment>().list()
        assertTrue(waitFor { root.names().containsAll(listOf("School Calendar.pdf", "Forms")) })
        // A folder offers only its download.
        root.row("Forms").performLongClick()
        val menu = ShadowPopupMenu.getLatestPopupMenu().menu
        // A folder's long-press menu holds a single entry.
        assertEquals(listOf("Download Folder"), (0 until menu.size()).map { menu.getItem(it).title?.toString() })
        root.row("School Calendar.pdf").performClick()
        // Clicking a PDF starts a VIEW intent whose address the server answers with a PDF content
        // type.
        val pdf = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, pdf.action)
        assertEquals("application/pdf", OkHttpClient().newCall(Request.Builder().url(pdf.data.toString()).build()).execute().header("Content-Type"))
        root.row("Campus Map.png").performClick()
        // An image opens the photo pager inside the activity, and back leaves it.
        main.screen<com.oa.v2.school.presentation.shared.photo_view.PhotoViewPagerFragment>()
        main.onBackPressed()

        root.row("Handouts").performClick()
        val handouts = main.screen<DocumentFolderFragment>().list()
        assertTrue(waitFor { handouts.adapter!!.itemCount == 11 })
        handouts.row("Reading List.txt").performLongClick()
        // The student's menu for a file has no Delete entry.
        assertFalse((0 until ShadowPopupMenu.getLatestPopupMenu().menu.size()).any { ShadowPopupMenu.getLatestPopupMenu().menu.getItem(it).title == "Delete" })
        choose("Open")
        val viewer = shadowOf(main).nextStartedActivity.data.toString()
        // Open sends the file to an external viewer with the file's address URL-encoded in its url
        // parameter.
        assertTrue(viewer.startsWith("https://docs.google.com/gview?url=http%3A%2F%2F127.0.0.1%3A8780%2Ffiles%2F"))
        // An address with its own query, fragment and spaces reaches the viewer whole.
        val odd = DocumentList().apply { file.file = "http://127.0.0.1:8780/files/Week 1.docx?v=2&dl=1#p" }
        // The action is built with the fragment and the item, then invoked as a function.
        // getQueryParameter decodes the value, so equality shows the address was not cut at "?",
        // "&" or "#".
        OpenDocumentFileAction(main.screen<DocumentFolderFragment>(), odd)()
        assertEquals(odd.file.file, shadowOf(main).nextStartedActivity.data.getQueryParameter("url"))

        handouts.row("Reading List.txt").performLongClick()
        choose("Download")
        val manager = app.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        // The newest request's id is taken as the request count minus one.
        val id = shadowOf(manager).requestCount - 1L
        val request = Shadow.extract<ShadowDownloadManager.ShadowRequest>(shadowOf(manager).getRequest(id))
        assertEquals("Reading List.txt", request.title.toString())
        // What DownloadManager does: it fetches the file, then reports it done.
        val body = OkHttpClient().newCall(Request.Builder().url(request.uri.toString()).build()).execute().body()!!.string()
        assertEquals("1. Noli Me Tangere\n2. El Filibusterismo\n", body)
        // The request is marked successful so the completion handling treats it as done. The txt
        // mapping is registered so the opened intent can carry text/plain.
        request.status = DownloadManager.STATUS_SUCCESSFUL
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("txt", "text/plain")
        app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
        // Idling the main looper lets the broadcast receiver run before the started activity is
        // read.
        shadowOf(Looper.getMainLooper()).idle()
        val opened = shadowOf(app).nextStartedActivity
        // The opened file is the one the download manager reports for that id.
        assertEquals(manager.getUriForDownloadedFile(id), opened.data)
        assertEquals("text/plain", opened.type)
    }

    @Test
    fun staffRenameSeeThePropertiesOfAndDeleteAFolderFromItsLongPressMenu() {
        logIn(app, "ben.santos@school.example", "teacher123")
        val main = main()
        // Opens folder 2 with false as the last argument, the grid layout.
        main.navigator.goTo(ScreenKeys.DOCUMENTS_FOLDER, 0, 0, false, 2, "Forms", false)
        val forms = main.screen<DocumentFolderFragment>()
        assertTrue(waitFor { forms.list().names().isNotEmpty() })
        val name = "Drafts ${System.nanoTime()}"
        forms.onOptionsItemSelected(RoboMenuItem(R.id.menu_add_folder))
        enter(name)
        assertTrue(waitFor { name in forms.list().names() })

        forms.list().row(name).performLongClick()
        choose("Rename")
        // The rename dialog opens prefilled with the current name.
        assertEquals(name, dialog().findViewById<EditText>(R.id.dialog_field)!!.text.toString())
        val renamed = "Archive ${System.nanoTime()}"
        enter(renamed)
        // Passes only when the new name is present and the old one is gone.
        assertTrue(waitFor { forms.list().names().let { renamed in it && name !in it } })

        forms.list().row(renamed).performLongClick()
        choose("Properties")
        // The properties dialog appears after a fetch. Until then the latest dialog can still be
        // the rename one, hence the safe cast inside waitFor.
        assertTrue(waitFor { (ShadowDialog.getLatestDialog() as? AlertDialog)?.text(androidx.appcompat.R.id.alertTitle) == renamed })
        // The message lists the type, the item count and the parent location.
        assertTrue(dialog().text(android.R.id.message).let { "Type: Folder" in it && "Contents: 0 items" in it && "Location: /Forms" in it })
        dialog().dismiss()

        forms.list().row(renamed).performLongClick()
        choose("Delete")
        // The positive button confirms the deletion.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The isNotEmpty guard keeps an empty, still-loading list from passing.
        assertTrue(waitFor { forms.list().names().let { it.isNotEmpty() && renamed !in it } })
    }

    @Test
    fun aFolderThatFailsToLoadStopsItsSpinnerAndShowsTheEmptyView() {
        logIn(app, "2024-0001", "student123")
        val main = main()
        // Folder 999 cannot load: a toast shows, the spinner is hidden and the empty view is
        // visible.
        main.navigator.goTo(ScreenKeys.DOCUMENTS_FOLDER, 0, 0, false, 999, "Gone", false)
        val folder = main.screen<DocumentFolderFragment>().requireView()
        assertTrue(waitFor { ShadowToast.getTextOfLatestToast() == "Folder not found." })
        assertEquals(View.GONE, folder.findViewById<View>(R.id.pb_document_folder).visibility)
        assertEquals(View.VISIBLE, folder.findViewById<View>(R.id.rl_no_document_folder).visibility)
    }

    @Test
    fun theRootRebuiltShowsAnErrorOnce() {
        logIn(app, "ben.santos@school.example", "teacher123")
        val main = main(Intent(app, MainActivity::class.java).putExtra("actionCode", 61))
        val root = main.screen<DocumentAllFragment>()
        assertTrue(waitFor { root.list().names().contains("Forms") })
        main.supportFragmentManager.run {
            // Detaching and attaching with commitNow rebuilds the fragment's view synchronously
            // while keeping the same instance.
            beginTransaction().detach(root).commitNow()
            beginTransaction().attach(root).commitNow()
        }
        // Creating a folder named "Forms" is refused. Exactly one more toast afterwards shows that
        // the rebuild did not make the error appear twice.
        val before = ShadowToast.shownToastCount()
        root.onOptionsItemSelected(RoboMenuItem(R.id.menu_add_folder))
        enter("Forms")
        assertTrue(waitFor { ShadowToast.getTextOfLatestToast() == "A folder with this name already exists." })
        assertEquals(before + 1, ShadowToast.shownToastCount())
    }
}
