/*
 * Tests the shared helpers: file sizes and extensions, link extraction, pluralising, MD5, ranges,
 * image loading with a placeholder, month lengths, number parsing, text sanitising, the Rx
 * Response wrappers, upload results, the delay operators and list merging. Robolectric supplies
 * the views and the main looper, and a TemporaryFolder supplies real files. Before each test a
 * TestScheduler is installed as the computation scheduler, so the delay tests move time by hand.
 */
package com.oa.v2.school.common

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.ViewGroup
import com.joooonho.SelectableRoundedImageView
import com.oa.v2.school.data.common.Status
import com.oa.v2.school.waitFor
import com.oa.v2.school.data.common.UploadData
import com.oa.v2.school.presentation.common.Response
import com.oa.v2.school.presentation.common.ResponseList
import io.reactivex.Observable
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import net.gotev.uploadservice.ServerResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.TimeUnit
import com.oa.v2.school.presentation.common.Status as ResponseStatus

@RunWith(RobolectricTestRunner::class)
class UtilsTest {

    @get:Rule
    val folder = TemporaryFolder()

    @Test
    fun fileSizesAndExtensions() {
        // Zero gives a bare "0", and below 1024 the count keeps its grouping separator and a B.
        // Each factor of 1024 moves up a unit with trailing zeros dropped, so 1536 gives 1.5 KB
        // and 2,097,152 gives 2 MB.
        assertEquals("0", getFileSize(0))
        assertEquals("1,023 B", getFileSize(1023))
        assertEquals("1.5 KB", getFileSize(1536))
        assertEquals("2 MB", getFileSize(2L * 1024 * 1024))

        // The extension is read after the last dot of the final path segment. A dot only in a
        // folder name gives null, a trailing dot gives an empty string and a blank path gives
        // null.
        assertEquals("txt", getExtForFilePath("a/b.txt"))
        assertNull(getExtForFilePath("a.d/b"))
        assertEquals("", getExtForFilePath("a/b."))
        assertNull(getExtForFilePath(" "))

        val file = folder.newFile("a.bin").apply { writeBytes(ByteArray(10)) }
        // A path that does not exist adds nothing, so the total stays 10 bytes; an empty list
        // gives null, not zero.
        assertEquals(10L, getSizeFromFilePath(file.path))
        assertEquals(10L, getTotalFileSize(arrayListOf(file.path, folder.root.path + "/missing")))
        assertNull(getTotalFileSize(arrayListOf()))

        // An upper-case JPG still counts as an image, and pdf falls to file.
        assertEquals("image", isImageOrFile("photo.JPG"))
        assertEquals("file", isImageOrFile("notes.pdf"))
    }

    @Test
    fun extractUrlTakesTheFirstLinkWithoutTheCharacterBeforeIt() {
        // Only the first link is returned, without the bracket before it; with no link the result
        // is an empty string, not null.
        assertEquals("https://school.example/a?b=1", extractUrl("see (https://school.example/a?b=1 and www.other.example"))
        assertEquals("www.other.example", extractUrl("go to www.other.example now"))
        assertEquals("", extractUrl("no link here"))
    }

    @Test
    fun pluralizeTextUsesThePluralAboveOne() {
        // A count of 0 returns the third argument, and null gives an empty string. Above one the
        // plural is used, with reply becoming replies.
        assertEquals("none", pluralizeText(0, "comment", "none"))
        assertEquals("", pluralizeText(null, "comment"))
        assertEquals("1 comment", pluralizeText(1, "comment"))
        assertEquals("3 replies", pluralizeText(3, "reply"))
    }

    @Test
    fun md5IsPaddedToThirtyTwoCharacters() {
        // Digests come out as 32 lower-case hex characters.
        assertEquals("5d41402abc4b2a76b9719d911017c592", "hello".toMD5())
        // This digest starts with a zero nibble, which BigInteger drops.
        assertEquals("0cc175b9c0f1b6a831c399e269772661", "a".toMD5())
    }

    @Test
    fun aRandomNumberMayBeEitherEndOfTheRange() {
        // A one-value range must give that value. A 1 among 200 draws from 0..1 shows the upper
        // end can be reached.
        assertEquals(4, (4..4).random())
        assertTrue((1..200).map { (0..1).random() }.contains(1))
    }

    @Test
    fun aRoundedImageThatFailsToLoadShowsItsPlaceholder() {
        // The view sits in a started activity at 50 by 50 pixels before the load begins.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val view = SelectableRoundedImageView(activity).also { activity.setContentView(it, ViewGroup.LayoutParams(50, 50)) }
        view.roundedImage(folder.root.path + "/missing.png", ColorDrawable(Color.RED))
        // waitFor runs the main looper until the failed load has set the placeholder drawable.
        assertTrue(waitFor { view.drawable != null })
    }

    @Test
    fun daysInMonth() {
        // Months are zero-based, 0 for January and 1 for February. February follows the Gregorian
        // rule, so 2100 has 28 days and 2000 has 29.
        assertEquals(31, getDaysInMonth(0, 2023))
        assertEquals(30, getDaysInMonth(3, 2023))
        assertEquals(29, getDaysInMonth(1, 2024))
        assertEquals(28, getDaysInMonth(1, 2023))
        assertEquals(28, getDaysInMonth(1, 2100))
        assertEquals(29, getDaysInMonth(1, 2000))
    }

    @Test(expected = IllegalArgumentException::class)
    fun daysInMonthRefusesAMonthPastDecember() {
        getDaysInMonth(12, 2023)
    }

    @Test
    fun validDoubles() {
        // Surrounding spaces, exponents and hex floats pass; a lone dot and a comma decimal do
        // not.
        assertTrue("1.5".isValidDouble())
        assertTrue(" -2e3 ".isValidDouble())
        assertTrue("0x1p3".isValidDouble())
        assertFalse(".".isValidDouble())
        assertFalse("1,5".isValidDouble())
        assertFalse("abc".isValidDouble())
    }

    @Test
    fun sanitizeUnescapesAndKeepsLines() {
        assertEquals("a \"b\" & <c>\n", "a &quot;b&quot; &amp; &lt;c&gt;this_is_new_line".sanitize())
        assertEquals("x\ny", "x\\r\\ny".sanitize())
        assertEquals("café", "caf\\u00e9".sanitize())
    }

    @Test
    fun responseWrappers() {
        // handle wraps a value as SUCCESS with the message "Success!"; handleList keeps the list
        // and the status.
        val ok = "data".handle().blockingFirst()
        assertEquals(ResponseStatus.SUCCESS, ok.status)
        assertEquals("data", ok.data)
        assertEquals("Success!", ok.msg)

        val list = listOf(1, 2).handleList("done").blockingFirst()
        assertEquals(listOf(1, 2), list.data)
        assertEquals(ResponseStatus.SUCCESS, list.status)

        // A failed stream comes out as an ERROR item instead of an error signal, and the list form
        // carries an empty list.
        val error = Observable.error<Response<String>>(IllegalStateException("down")).parseError().blockingFirst()
        assertEquals(ResponseStatus.ERROR, error.status)
        val errorList = Observable.error<ResponseList<Int>>(IllegalStateException("down")).parseErrorList().blockingFirst()
        assertEquals(ResponseStatus.ERROR, errorList.status)
        assertEquals(emptyList<Int>(), errorList.data)
    }

    @Test
    fun uploadIsCheckedOnlyWhenCompleted() {
        // Builds a COMPLETED upload whose server reply is HTTP 200 with the given body and no
        // headers.
        fun completed(body: String) = UploadData(Status.COMPLETED, ServerResponse(200, body.toByteArray(), LinkedHashMap()))

        // Only completed uploads have their body read. A NEXT event with no reply passes, status 1
        // succeeds, and status 0 fails with the server message, as does a body that is not JSON.
        assertEquals(ResponseStatus.SUCCESS, UploadData(Status.NEXT, null).handle().blockingFirst().status)
        assertEquals(ResponseStatus.SUCCESS, completed("""{"status":1}""").handle().blockingFirst().status)

        val refused = completed("""{"status":0,"message":"File too large"}""").handle().materialize().blockingFirst()
        assertEquals("File too large", refused.error!!.message)
        assertTrue(completed("not json").handle().materialize().blockingFirst().isOnError)
    }

    private val scheduler = TestScheduler()

    /**
     * Delays wait until advanceTimeBy, and resetDelays clears the hook after each test so later
     * tests get real schedulers.
     */
    @Before
    fun delaysOnTestTime() = RxJavaPlugins.setComputationSchedulerHandler { scheduler }

    @After
    fun resetDelays() = RxJavaPlugins.reset()

    @Test
    fun delayAtHoldsBackOnlyThatItemAndThoseAfterIt() {
        val seen = mutableListOf<String>()
        // Position 2 counts from one: a goes out at once, while b and the items after it wait the
        // 100 ms together.
        Observable.just("a", "b", "c").delayAt(2, 100, TimeUnit.MILLISECONDS).subscribe { seen += it }
        assertEquals(listOf("a"), seen)
        scheduler.advanceTimeBy(100, TimeUnit.MILLISECONDS)
        assertEquals(listOf("a", "b", "c"), seen)
    }

    @Test
    fun delayExceptFirstSpacesTheRest() {
        val seen = mutableListOf<Int>()
        // The first item passes at once and each later item waits another 100 ms, so the items are
        // spaced out rather than delayed together.
        Observable.just(1, 2, 3).delayExceptFirst(100, TimeUnit.MILLISECONDS).subscribe { seen += it }
        assertEquals(listOf(1), seen)
        scheduler.advanceTimeBy(100, TimeUnit.MILLISECONDS)
        assertEquals(listOf(1, 2), seen)
        scheduler.advanceTimeBy(100, TimeUnit.MILLISECONDS)
        assertEquals(listOf(1, 2, 3), seen)
    }

    @Test
    fun addOrReplaceAndAddNotExisting() {
        // addOrReplace swaps a matching element in place and appends when nothing matches.
        // addNotExisting skips items already in the list but keeps repeats within the added list.
        val list = mutableListOf("a1", "b1")
        list.addOrReplace("b2") { it.startsWith("b") }
        list.addOrReplace("c1") { it.startsWith("c") }
        assertEquals(listOf("a1", "b2", "c1"), list)

        list.addNotExisting(listOf("a1", "d1", "d1"))
        assertEquals(listOf("a1", "b2", "c1", "d1", "d1"), list)
    }
}
