/*
 * Exercises DocumentAllViewModel over real Retrofit calls: root and folder listing, search, paging
 * until an empty page, folder creation, upload, rename, properties, deletion, the two comparators
 * and a refused page. Schedulers run on trampoline, so each result is in LiveData when the call
 * returns. Every test starts signed in as uid 1001 of type 1, which has no upload access. Some
 * tests switch to 2001 of type 2, which does. names and completed re-read the latest posted values
 * each time they are used. Created names carry nanoTime so reruns do not reuse a name already on
 * the server.
 */
package com.oa.v2.school.presentation.main.documents

import com.oa.v2.school.common.RxSched
import com.oa.v2.school.data.repo.documents.DocumentsRepoImpl
import com.oa.v2.school.di.AppModule
import com.oa.v2.school.di.DocumentsModule
import com.oa.v2.school.domain.common.Preferences
import com.oa.v2.school.domain.documents.DocumentsInteractor
import com.oa.v2.school.domain.entity.DocumentList
import com.oa.v2.school.domain.entity.User
import com.oa.v2.school.presentation.common.Status
import io.reactivex.android.plugins.RxAndroidPlugins
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/**
 * The documents view model through the interactor, repository and Retrofit, against the stand-in
 * server (seed: documents.json; folder 1 "Handouts" holds 11 entries, folder 2 "Forms" one).
 */
@RunWith(RobolectricTestRunner::class)
class DocumentAllViewModelTest {

    private val context = RuntimeEnvironment.getApplication()
    private val preferences = Preferences(context)
    private val api = DocumentsModule.documentsAPI(AppModule().retrofit(context, AppModule().gson()))
    private val interactor = DocumentsInteractor(DocumentsRepoImpl(api), preferences)
    /**
     * Gets the same Preferences that the interactor holds, so signIn affects both.
     */
    private val viewModel = DocumentAllViewModel(interactor).apply { preferences = this@DocumentAllViewModelTest.preferences; rxSched = RxSched() }

    @Before
    fun setUp() {
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }
        RxAndroidPlugins.setMainThreadSchedulerHandler { Schedulers.trampoline() }
        signIn(1001, 1)
    }

    @After
    fun tearDown() {
        RxJavaPlugins.reset()
        RxAndroidPlugins.reset()
    }

    private fun signIn(uid: Long, type: Int) = preferences.saveUser(User().apply { this.uid = uid; userType = type })

    /**
     * A getter, not a stored value, so each read reflects the list posted by the latest call.
     */
    private val names get() = viewModel.documentListLiveData.value!!.data!!.map { it.name }
    /**
     * Becomes true once a page comes back empty.
     */
    private val completed get() = viewModel.hasCompletedData.value!!.data!!

    private fun doc(name: String, folder: Boolean, created: Long) =
            DocumentList().apply { this.name = name; isFolder = if (folder) 1 else 0; dateCreated = created }

    @Test
    fun theRootListsFoldersThenFilesAndSearchKeepsMatchingNames() {
        viewModel.getDocuments()
        // Folders sort ahead of files, and within them "Forms" comes before "Handouts".
        assertEquals(listOf("Forms", "Handouts"), names.take(2))
        assertTrue(names.containsAll(listOf("School Calendar.pdf", "Campus Map.png", "Enrollment Guide.docx")))
        val map = viewModel.documentListLiveData.value!!.data!!.single { it.name == "Campus Map.png" }
        assertEquals(1, map.file.ftype)

        // The filter ignores case: "MAP" matches "Campus Map.png".
        viewModel.getDocuments(filter = "MAP")
        assertEquals(listOf("Campus Map.png"), names)
        assertFalse(viewModel.hasAccessUploadingDocs())
    }

    @Test
    fun aFolderPagesUntilAnEmptyPageAndPagingKeepsTheSearch() {
        // Paging trace for folder 1: the first call shows 10 entries. The second adds the
        // eleventh, making 11 with completed still false. The third gets an empty page, so the
        // list stays at 11 and completed turns true.
        viewModel.getDocuments(filterId = 1)
        assertEquals(10, names.size)
        assertEquals("Grade 7", names.first())
        viewModel.getDocuments(filterId = 1)
        assertEquals(11, names.size)
        assertFalse(completed)
        viewModel.getDocuments(filterId = 1)
        assertEquals(11, names.size)
        assertTrue(completed)

        // A new search starts again from the first page and shows 5 matches. The next call without
        // a search keeps it, so the list stays at those 5. An explicit empty search with page 1
        // drops it and shows the first 10.
        viewModel.getDocuments(filterId = 1, search = "Lesson")
        assertEquals(5, names.size)
        viewModel.getDocuments(filterId = 1)
        assertEquals(5, names.size)
        assertTrue(names.all { it.startsWith("Lesson") })
        viewModel.getDocuments(search = "", filterId = 1, page = 1)
        assertEquals(10, names.size)
    }

    @Test
    fun staffCreateFoldersAndUploadFilesThatThenShowInTheList() {
        signIn(2001, 2)
        assertTrue(viewModel.hasAccessUploadingDocs())
        val folder = "Minutes ${System.nanoTime()}"
        // Folder 2 is listed first so the folder created into it appears in names.
        viewModel.getDocuments(filterId = 2)
        viewModel.createFolder(folder, parentId = 2)
        assertEquals("Folder created.", viewModel.createdFolderLiveData.value)
        assertTrue(names.contains(folder))

        val file = File.createTempFile("notes", ".txt", context.cacheDir).apply { writeText("hello") }
        viewModel.uploadDocuments(arrayListOf(file.path), fId = 2)
        assertEquals("File uploaded.", viewModel.docUploadedLiveData.value)
        val uploaded = viewModel.documentListLiveData.value!!.data!!.single { it.name == file.name }
        // Downloading from the uploaded item's address returns the written text, so the content
        // reached the server.
        val body = OkHttpClient().newCall(Request.Builder().url(uploaded.file.file!!).build()).execute().body()!!.string()
        assertEquals("hello", body)

        signIn(1001, 1)
        // Back as the type 1 user, creating a folder is refused and the server's message lands in
        // errorLiveData.
        viewModel.createFolder("Not mine", parentId = 2)
        assertEquals("You are not allowed to change documents.", viewModel.errorLiveData.value)
    }

    @Test
    fun anItemIsRenamedShowsItsPropertiesAndIsDeleted() {
        signIn(2001, 2)
        val name = "Drafts ${System.nanoTime()}"
        viewModel.getDocuments(filterId = 2)
        viewModel.createFolder(name, parentId = 2)
        val folder = viewModel.documentListLiveData.value!!.data!!.single { it.name == name }

        viewModel.renameDocument(folder, "$name (old)")
        assertEquals("Renamed.", viewModel.infoLiveData.value)
        assertTrue(names.contains("$name (old)"))

        // folder still holds its old name, yet the properties report the new one, so the lookup
        // does not use the name held in that object. Location is the parent path, and a new folder
        // has 0 contents.
        viewModel.getProperties(folder)
        val properties = viewModel.propertiesLiveData.value!!.data!!
        assertEquals("$name (old)", properties.name)
        assertEquals("/Forms", properties.location)
        assertEquals("Ben Santos", properties.owner)
        assertEquals(0, properties.contents)

        viewModel.deleteDocument(folder.fileId, isFolder = true)
        assertEquals("Folder deleted.", viewModel.infoLiveData.value)
        assertFalse(names.contains("$name (old)"))
        // After deletion, the same item's properties call fails with the server's message.
        viewModel.getProperties(folder)
        assertEquals("Folder not found.", viewModel.errorLiveData.value)
    }

    @Test
    fun aFileOpensFromItsServerAddress() {
        viewModel.getDocuments(filter = "School Calendar")
        val pdf = viewModel.documentListLiveData.value!!.data!!.single().file
        val response = OkHttpClient().newCall(Request.Builder().url(pdf.file!!).build()).execute()
        // The server serves the file with status 200 and a PDF content type.
        assertEquals(200, response.code())
        assertEquals("application/pdf", response.header("Content-Type"))
        assertEquals("School Calendar.pdf", pdf.fname)
    }

    @Test
    fun theSortsPutFoldersFirstThenByNameOrNewest() {
        val list = listOf(doc("b.pdf", false, 30), doc("Zeta", true, 10), doc("A.txt", false, 20), doc("alpha", true, 40))
        // Ascending puts the folders first, and alpha comes before Zeta, which only holds if names
        // are compared without case, since 'Z' sorts before 'a' by code. Files follow as A.txt,
        // then b.pdf. Descending keeps folders first, then files newest first: b.pdf (30) before
        // A.txt (20).
        assertEquals(listOf("alpha", "Zeta", "A.txt", "b.pdf"), list.sortedWith(DocumentListComparator()).map { it.name })
        assertEquals(listOf("alpha", "Zeta", "b.pdf", "A.txt"), list.sortedWith(DocumentDescendingComparator()).map { it.name })
    }

    @Test
    fun aRefusedPageIsAnErrorListWithTheServersMessage() {
        // Folder 999 is refused, so the list is posted with ERROR status while the message goes to
        // errorLiveData.
        viewModel.getDocuments(filterId = 999)
        assertEquals(Status.ERROR, viewModel.documentListLiveData.value!!.status)
        assertEquals("Folder not found.", viewModel.errorLiveData.value)
    }
}
