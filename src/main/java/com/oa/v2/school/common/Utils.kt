/*
 * Top-level helpers for the app, written as plain functions and extensions. They cover Rx
 * operators that pace emissions or wrap values in Response and ResponseList streams, view
 * visibility and animation, date and text formatting, file size and MIME lookup, dialogs built
 * from a Fragment's context, and drawable and color selectors. Many extensions have a
 * @JvmName-renamed plain twin that delegates to them, or the reverse, so Java and Kotlin callers
 * reach the same code. The shared values are one Random and the display density read when this
 * file's class loads. The epoch helpers multiply by 1000, so they expect seconds, not
 * milliseconds.
 */
package com.oa.v2.school.common

import android.animation.ObjectAnimator
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.res.ColorStateList
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Point
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.ScaleDrawable
import android.graphics.drawable.StateListDrawable
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.animation.BounceInterpolator
import android.webkit.MimeTypeMap
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.annotation.ColorInt
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import androidx.core.graphics.drawable.DrawableCompat
import androidx.databinding.ObservableArrayList
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

import com.github.florent37.kotlin.pleaseanimate.please
import com.github.marlonlom.utilities.timeago.TimeAgo
import com.github.pwittchen.reactivenetwork.library.rx2.ReactiveNetwork
import com.google.gson.JsonParser
import com.oa.v2.school.R
import com.oa.v2.school.data.common.Status
import com.oa.v2.school.data.common.UploadData
import com.oa.v2.school.presentation.common.Response
import com.oa.v2.school.presentation.common.ResponseList
import com.oa.v2.school.presentation.widget.BetterBounceInterpolator
import com.oa.v2.school.presentation.widget.MenuBadgeDrawable
import com.orhanobut.logger.Logger

import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.functions.BiFunction
import io.reactivex.schedulers.Schedulers

import java.io.File
import java.lang.ref.WeakReference
import java.math.BigInteger
import java.net.URLConnection
import java.nio.charset.Charset
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.text.DecimalFormat
import java.util.Random
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern

import kotlin.LazyThreadSafetyMode

import net.gotev.uploadservice.MultipartUploadRequest
import net.gotev.uploadservice.ServerResponse

import org.apache.commons.text.StringEscapeUtils
import org.atteo.evo.inflector.English
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.json.JSONObject

/**
 * Used by getExtForFilePath to find where an extension starts.
 */
const val FILE_EXTENSION_SEPARATOR = "."
const val SDF_FORMAT = "MMM dd, yyyy hh:mm:ss a"
const val PICK_DOCUMENT_CODE = 50
/**
 * Duration passed to the scale-and-alpha animations in fadeOut and fadeIn.
 */
const val fading_duration = 180L


/**
 * Delays only the item whose 1-based position equals order. Because concatMap keeps order, every
 * later item also waits behind it. With order 2 and items a, b, c, a passes at once, b waits
 * delay, and c follows right after b. The counter is captured once per delayAt call, so all
 * subscriptions to the returned Observable share it.
 */
fun <T> Observable<T>.delayAt(order: Int, delay: Long, timeUnit: TimeUnit): Observable<T> {
    var counter = 0
    return this.concatMap { it ->
        counter++
        if (counter == order)
            Observable.just(it)
                      .delay(delay, timeUnit)
        else Observable.just(it)
    }
}

/**
 * Every item after the first is delayed. Since concatMap waits for each inner Observable,
 * consecutive items come out at least delay apart. The counter only moves from 0 to 1 and then
 * stays there.
 */
fun <T> Observable<T>.delayExceptFirst(delay: Long, timeUnit: TimeUnit): Observable<T> {
    var counter = 0
    return concatMap {
        if (counter == 0) {
            counter++
            Observable.just(it)
        } else Observable.just(it)
                         .delay(delay, timeUnit)
    }
}

/**
 * Pairs each item with a tick from an interval, so the n-th item is released no earlier than n
 * times delay. With a 1-second delay and items a, b, c available at once, they arrive at 1s, 2s
 * and 3s. The zipped stream ends when the source completes.
 */
fun <T> Observable<T>.delayEach(delay: Long, timeUnit: TimeUnit): Observable<T> =
        zipWith(Observable.interval(delay, timeUnit), BiFunction<T, Long, T> { item, _ -> item }, true)

/**
 * Wraps an already-available list as a one-shot success stream. No work happens on subscription
 * beyond emitting it.
 */
fun <T> List<T>.handleList(msg: String = "Success!") = Observable.just(ResponseList.successList(this, msg))
fun <T> List<T>.handleFlowableList(msg: String = "Success") = Flowable.just(ResponseList.successList(this, msg))
fun <T> T.handle(msg: String = "Success!"): Observable<Response<T>> = Observable.just(Response.success(this, msg))
@JvmName("handleListOf")
fun <T> handleList(list: List<T>, msg: String = "Success!") = list.handleList(msg)
@JvmName("handleOf")
fun <T> handle(data: T, msg: String = "Success!"): Observable<Response<T>> = data.handle(msg)

/**
 * Maps an upload event to a Response stream. COMPLETED is the only status that inspects the server
 * reply. NEXT and every other status pass through as success.
 */
fun UploadData.handle(msg: String = "Success!"): Observable<Response<UploadData>> = when {
    this.status == Status.NEXT -> Observable.just(Response.success(this, msg))
    this.status == Status.COMPLETED -> try {
        val parser = JsonParser()
        // The content must be a ServerResponse whose body is a JSON object. A failed cast, an
        // unparsable body or a missing field throws here, and the catch below turns that into
        // Observable.error.
        val asJsonObject = parser.parse((this.content as ServerResponse).bodyAsString)
                .asJsonObject
        val statusCode = asJsonObject.get("status").asInt
        // Any status code other than 1 counts as a server-side failure, and the server's "message"
        // field becomes the error text.
        if (statusCode != 1) {
            val errorMsg: String = asJsonObject.get("message").asString
            Observable.error(Throwable(errorMsg))
        } else Observable.just(Response.success(this, msg))
    } catch (e: Exception) {
        Observable.error(e)
    }
    else -> Observable.just(Response.success(this, msg))
}

/**
 * Swaps an upstream error for a terminal error value with an empty list. Subscribers then receive
 * an item instead of onError, and the stream completes.
 */
fun <T> Observable<ResponseList<T>>.parseErrorList(): Observable<ResponseList<T>> = onErrorReturn { ResponseList.errorList(it, emptyList()) }
/**
 * Same as parseErrorList, for single-value responses.
 */
fun <T> Observable<Response<T>>.parseError(): Observable<Response<T>> = onErrorReturn { Response.error(it) }

/**
 * Picks the logger call by runtime type. A JSONObject is pretty-printed with an indent of 1, a
 * Throwable is logged at error level with its message, and anything else at debug.
 */
fun log(obj: Any) {
    if (obj is JSONObject)
        Logger.json(obj.toString(1))
    else if (obj is Throwable)
        Logger.e(obj, obj.localizedMessage)
    else Logger.d(obj)
}

@JvmName("logOf")
fun Any.log() = log(this)

/**
 * Blocks the calling thread until the connectivity check finishes. subscribeOn only moves the
 * check onto the io scheduler, so a caller on the main thread still waits. The !! throws if the
 * result is null.
 */
fun ping(): Boolean = ReactiveNetwork.checkInternetConnectivity()
        .subscribeOn(Schedulers.io())
        .blockingGet()!!


/**
 * True if any network whose type name is WIFI or MOBILE, in any letter case, reports connected.
 * Networks with other type names are not counted.
 */
fun haveNetworkConnection(context: Context): Boolean {
    var haveConnectedWifi = false
    var haveConnectedMobile = false
    val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val netInfo = cm.allNetworkInfo
    for (ni in netInfo) {
        if (ni.typeName.equals("WIFI", ignoreCase = true))
            if (ni.isConnected) haveConnectedWifi = true
        if (ni.typeName.equals("MOBILE", ignoreCase = true))
            if (ni.isConnected) haveConnectedMobile = true
    }
    return haveConnectedWifi || haveConnectedMobile
}

val random = Random()
/**
 * Density of the system's default display, read once from system resources rather than from any
 * Activity's configuration.
 */
val DP: Float = Resources.getSystem().displayMetrics.density

/**
 * Returns a value in the half-open range from `from` to `to`, so rand(3, 7) yields 3 to 6. nextInt
 * throws unless `to` is greater than `from`.
 */
fun rand(from: Int, to: Int): Int = random.nextInt(to - from) + from

fun <T> T.weaken(): WeakReference<T> = WeakReference(this)
@JvmName("weakenOf")
fun <T> weaken(t: T): WeakReference<T> = t.weaken()

/**
 * LazyThreadSafetyMode.NONE skips synchronization, so the value must only be initialized and read
 * from one thread.
 */
fun <T> unSafeLazy(initializer: () -> T): Lazy<T> = lazy(LazyThreadSafetyMode.NONE) { initializer() }

fun View.gone() {
    visibility = View.GONE
}

@JvmName("goneOf")
fun gone(v: View) = v.gone()

fun View.visible() {
    visibility = View.VISIBLE
}

@JvmName("visibleOf")
fun visible(v: View) = v.visible()

fun View.invisible() {
    visibility = View.INVISIBLE
}

@JvmName("invisibleOf")
fun invisible(v: View) = v.invisible()

/**
 * Only VISIBLE counts; INVISIBLE and GONE both give false.
 */
fun View.isVisible(): Boolean = visibility == View.VISIBLE

val View.isVisible: Boolean
    @JvmName("isVisibleOf") get() = isVisible()

/**
 * Runs only for a visible view. It shrinks and fades the view to zero, then sets it to GONE in the
 * end action so it stops taking layout space once the animation is over.
 */
fun View.fadeOut() {
    if (this.isVisible()) {
        please(duration = fading_duration) {
            animate(this@fadeOut) toBe {
                scale(0f, 0f)
                alpha(0f)
            }
        }
                .withEndAction { gone() }
                .start()
    }
}

/**
 * Acts on INVISIBLE and GONE views and animates scale and alpha up to 1. Only a GONE view is first
 * snapped to zero scale and alpha. An INVISIBLE view animates from whatever scale and alpha it
 * currently has.
 */
fun View.fadeIn() {
    if (!this.isVisible()) {
        if (this.visibility == View.GONE) {
            // Reset to the hidden state before animating in
            please {
                animate(this@fadeIn) toBe {
                    scale(0f, 0f)
                    alpha(0f)
                }
            }.now()
        }
        please(duration = fading_duration) {
            animate(this@fadeIn) toBe {
                scale(1f, 1f)
                alpha(1f)
            }
        }
                .start()
    }
}

/**
 * Inflates with no parent, so the view is returned unattached and its root layout attributes are
 * not resolved against a parent.
 */
fun inflate(context: Context, res: Int): View = LayoutInflater.from(context)
        .inflate(res, null)

/**
 * Size of the default display in pixels. If the display is null, the point stays at (0, 0).
 */
fun Activity.displayPoint(): Point {
    val window = windowManager
    val display = window.defaultDisplay
    val point = Point()
    display?.getSize(point)
    return point
}


/**
 * Plays the bounce animation resource with a custom interpolator. The action runs once, either
 * when the animation starts (onStart true) or when it ends, never both.
 */
fun View.bounce(onStart: Boolean = true, action: () -> Unit = {}) {
    val myAnim = AnimationUtils.loadAnimation(this.context, R.anim.bounce)
    myAnim.interpolator = BetterBounceInterpolator()
    myAnim.setAnimationListener(object : Animation.AnimationListener {
        override fun onAnimationStart(animation: Animation?) {
            if (onStart) action()
        }

        override fun onAnimationRepeat(animation: Animation?) {
        }

        override fun onAnimationEnd(animation: Animation?) {
            if (!onStart) action()
        }
    })
    startAnimation(myAnim)
}


/**
 * The month is 0-based, with 0 for January. February has 29 days in leap years.
 */
fun getDaysInMonth(month: Int, year: Int): Int = when (month) {
    0, 2, 4, 6, 7, 9, 11 -> 31 // January, March, May, July, August, October, December
    3, 5, 8, 10 -> 30 // April, June, September, November
    // Gregorian leap rule: divisible by 4, except centuries not divisible by 400. So 2000 gives
    // 29, 1900 gives 28, and 2024 gives 29.
    1 -> if (year % 4 == 0 && (year % 100 != 0 || year % 400 == 0)) 29 else 28  // February
    else -> throw IllegalArgumentException("Invalid Month")
}

/**
 * Center of the view in window coordinates. A view at (100, 40) that is 50 wide and 20 tall gives
 * (125, 50).
 */
fun View.coords(): Point {
    val location = intArrayOf(0, 0)
    this.getLocationInWindow(location)
    val x = location[0] + this.width / 2
    val y = location[1] + this.height / 2
    return Point(x, y)
}

@JvmName("coordsOf")
fun coords(v: View): Point = v.coords()

fun extractUrl(text: String): String {
    val pattern = Pattern.compile("(?:^|[\\W])((ht|f)tp(s?):\\/\\/|www\\.)"
            + "(([\\w\\-]+\\.){1,}?([\\w\\-.~]+\\/?)*"
            + "[\\p{Alnum}.,%_=?&#\\-+()\\[\\]\\*$~@!:/{};']*)",
            Pattern.CASE_INSENSITIVE or Pattern.MULTILINE or Pattern.DOTALL)
    val matcher = pattern.matcher(text)
    return if (matcher.find()) text.substring(matcher.start(1), matcher.end()) else ""
}

fun getFileSize(size: Long): String {
    // Zero or negative sizes return "0" with no unit.
    if (size <= 0) return "0"
    val units = arrayOf("B", "KB", "MB", "GB", "TB")
    // The unit index is the floor of log base 1024. For 1536 that is about 1.06, so 1, and
    // 1536/1024 prints as "1.5 KB". For 1048576 it is exactly 2, giving "1 MB".
    val digitGroups = (Math.log10(size.toDouble()) / Math.log10(1024.0)).toInt()
    return DecimalFormat("#,##0.#").format(size / Math.pow(1024.0, digitGroups.toDouble())) + " " + units[digitGroups]
}

/**
 * Inclusive on both ends, so (1..6).random() yields 1 through 6. A new Random is created on every
 * call.
 */
fun ClosedRange<Int>.random() = Random().nextInt(endInclusive - start + 1) + start

/**
 * Returns the text after the last dot, but only if that dot comes after the last path separator.
 * "/a/file.tar.gz" gives "gz", "/a.b/file" gives null, and "file." gives an empty string.
 */
fun getExtForFilePath(path: String?): String? {
    return when {
        path.isNullOrBlank() -> null
        path!!.lastIndexOf(FILE_EXTENSION_SEPARATOR) == -1 -> null
        path.lastIndexOf(File.separator) < path.lastIndexOf(FILE_EXTENSION_SEPARATOR) -> path.substring(path.lastIndexOf(FILE_EXTENSION_SEPARATOR) + 1)
        else -> null
    }
}

/**
 * A non-blank path that names no file yields 0 from File.length, not null.
 */
fun getSizeFromFilePath(path: String?): Long? {
    return when {
        path.isNullOrBlank() -> null
        else -> File(path).length()
    }
}

/**
 * A null list throws, and an empty list returns null rather than 0. Otherwise every path's
 * File.length is summed, and missing files add 0.
 */
fun getTotalFileSize(paths: ArrayList<String>?): Long? {
    var totalFileSizeInBytes: Long = 0
    if (paths == null) {
        throw NullPointerException()
    }
    return when {
        paths.isEmpty() -> null
        else -> {
            for (path in paths) {
                totalFileSizeInBytes += File(path).length()
            }
            totalFileSizeInBytes
        }
    }
}

@JvmName("getTotalFileSizeOf")
fun ArrayList<String>?.getTotalFileSize(): Long? = getTotalFileSize(this)

/**
 * Guesses the type from the name's extension only. Image types give "image"; unknown extensions
 * and every other type give "file".
 */
fun isImageOrFile(path: String): String {
    val mimetype: String? = URLConnection.guessContentTypeFromName(path)
    return when {
        mimetype != null && mimetype.startsWith("image", ignoreCase = true) -> "image"
        else -> "file"
    }
}

/**
 * Lowercases the URL before extracting the extension, so "A.PDF" and "a.pdf" map alike. Returns ""
 * when there is no extension or no known mapping.
 */
fun getMimeType(url: String?): String {
    var type = ""
    val extension = MimeTypeMap.getFileExtensionFromUrl(url?.toLowerCase())
    if (extension?.isEmpty() == false) {
        val mime = MimeTypeMap.getSingleton()
        type = mime.getMimeTypeFromExtension(extension) ?: ""
    }
    return type
}


/**
 * Logs the whole pair array, then adds only pairs with a non-null value, sent as its toString. So
 * 5 becomes "5" and a null value is skipped entirely.
 */
fun addParametersIfNotNull(request: MultipartUploadRequest, vararg data: Pair<String, Any?>) {
    log(data)
    data.forEach {
        if (it.second != null)
            request.addParameter(it.first, it.second.toString())
    }
}

@JvmName("addParametersIfNotNullOf")
fun MultipartUploadRequest.addParametersIfNotNull(vararg data: Pair<String, Any?>) = addParametersIfNotNull(this, *data)

/**
 * CLEAR_TOP plus NEW_TASK reuse an existing instance of the target and drop activities above it.
 * Finishing this activity keeps it off the back stack.
 */
fun Activity.startActivityFromTop(clazz: Class<*>) {
    val intent = Intent(this, clazz)
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    this.startActivity(intent)
    this.finish()
}

@JvmName("startActivityFromTopOf")
fun startActivityFromTop(activity: Activity, clazz: Class<*>) = activity.startActivityFromTop(clazz)


/**
 * Adds the flags to the caller's own Intent object, so they stay on it after this call.
 */
fun Activity.startActivityFromTop(i: Intent) {
    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    this.startActivity(i)
    this.finish()
}

fun setImageViewTint(imageView: ImageView, color: Int) {
    // SRC_ATOP paints the color only over the image's non-transparent pixels, which keeps its
    // shape.
    imageView.setColorFilter(color, PorterDuff.Mode.SRC_ATOP)
}

@JvmName("setImageViewTintOf")
fun ImageView.setImageViewTint(color: Int) = setImageViewTint(this, color)

/**
 * Reuses the MenuBadgeDrawable already in the ic_badge layer, so repeated calls update one badge
 * instead of stacking new ones. The icon needs a layer with that id for setDrawableByLayerId to
 * take effect.
 */
fun setBadgeCount(context: Context, icon: LayerDrawable, count: String) {
    var badge: MenuBadgeDrawable? = null
    val reuse = icon.findDrawableByLayerId(R.id.ic_badge)
    when {
        reuse != null && reuse is MenuBadgeDrawable -> badge = reuse
        else -> badge = MenuBadgeDrawable(context)
    }
    badge!!.setCount(count)
    icon.setDrawableByLayerId(R.id.ic_badge, badge)
    icon.invalidateSelf()
    icon.mutate()
}

fun timeToStr(time: Long?) = when {
    // Input is epoch seconds, converted to milliseconds for TimeAgo. Null gives "".
    time != null -> TimeAgo.using(time * 1000) ?: ""
    else -> ""
}

@JvmName("timeToStrOf")
fun Long?.timeToStr(): String = timeToStr(this)

fun dateToString(date: Long?) = when {
    // Full month name of an epoch-seconds value, in Joda's default time zone.
    date != null -> DateTime(date * 1000).toString("MMMM") ?: ""
    else -> ""
}

/**
 * The default pattern prints the short month name, two-digit day and four-digit year, separated by
 * slashes.
 */
fun fullDateToStr(date: Long?, pattern: String = "MMM/dd/yyyy") = when {

    date != null -> DateTime(date * 1000).toString(pattern) ?: ""
    else -> ""
}


/**
 * Compares only month of year, so the same month in different years collapses to one label. If
 * both dates are null, the result is null.
 */
fun compareMonthtoStr(date1: DateTime?, date2: DateTime?) = when {
    (date1?.monthOfYear == date2?.monthOfYear) -> date1?.toString("MMM")
    else -> "${date1?.toString("MMM")} - ${date2?.toString("MMM")}"
}

fun compareTimeToStr(time1: DateTime?, time2: DateTime?): String {
    return "${time1?.toString("hh:mm aa")} - ${time2?.toString("hh:mm aa")}"
}

/**
 * Same-year dates give one year; otherwise "yyyy - yyyy". If both are null, the result is null.
 */
fun compareYeartoStr(date1: DateTime?, date2: DateTime?): String? {
    return when {
        (date1?.year == date2?.year) -> date1?.toString("yyyy")
        else -> "${date1?.toString("yyyy")} - ${date2?.toString("yyyy")}"
    }
}

/**
 * An eventStatus of 1 ignores both dates and shows the current month in the fixed Asia/Manila
 * zone. Otherwise, the same year and month give one label, the same year gives "Month - Month
 * yyyy", and different years give full month and year on both sides.
 */
fun compareDateView(date1: DateTime?, date2: DateTime?, eventStatus: Int?): String? {
    val currentDate = DateTime.now(DateTimeZone.forID("Asia/Manila"))
    return when {
        (eventStatus == 1) -> currentDate.toString("MMMM yyyy")
        (date1?.year == date2?.year) ->
            when {
                (date1?.monthOfYear == date2?.monthOfYear) -> date1?.toString("MMMM yyyy")
                else -> "${date1?.toString("MMMM")} - ${date2?.toString("MMMM")} ${date1?.toString("yyyy")}"
            }
        else -> "${date1?.toString("MMMM yyyy")} - ${date2?.toString("MMMM yyyy")}"

    }
}

fun compareDayView(date1: DateTime?, date2: DateTime?, eventStatus: Int?): String? {
    val currentDate = DateTime.now(DateTimeZone.forID("Asia/Manila"))
    return when {
        // Only day of year is compared, so the same day number in different years shows a single
        // day.
        eventStatus == 1 -> currentDate.toString("d")
        (date1?.dayOfYear == date2?.dayOfYear) -> date1?.toString("d")
        else -> "${date1?.toString("d")} - ${date2?.toString("d")}"
    }
}

/**
 * Years are checked first. eventStatus 1 is honored only when both dates share a year, and
 * different years always produce the full range. Within one year, the label narrows to a single
 * date when month and day match, or shares the month name when only the month matches.
 */
fun compareEvent(date1: DateTime?, date2: DateTime?, eventStatus: Int?): String {
    val currentDate = DateTime.now(DateTimeZone.forID("Asia/Manila"))
    return when {
        date1?.year == date2?.year -> {
            when {
                (eventStatus == 1) -> "this ${currentDate.toString("MMMM d, yyyy")}"
                else -> when {
                    date1?.monthOfYear == date2?.monthOfYear -> {
                        when {
                            date1?.dayOfMonth == date2?.dayOfMonth -> "on ${date1?.toString("MMM d, yyyy")}"
                            else -> "on ${date1?.toString("MMM d")} - ${date2?.toString("d")}, ${date1?.toString("yyyy")}"
                        }

                    }
                    else -> {
                        "on ${date1?.toString("MMM d")} - ${date2?.toString("MMM d")}, ${date1?.toString("yyyy")} "
                    }
                }
            }

        }
        else -> " on ${date1?.toString("MMM d, yyyy")} - ${date2?.toString("MMM d, yyyy")}"
    }
}

/**
 * Two dates falling on the same day of year produce one label with the weekday; otherwise both are
 * shown as a range.
 */
fun compareDayWeekView(date1: DateTime?, date2: DateTime?): String? {
    return when {
        (date1?.dayOfYear() == date2?.dayOfYear()) -> date1?.toString("MMM dd (EEEE)")
        else -> "${date1?.toString("MMM dd (EEEE)")} - ${date2?.toString("MMM dd (EEEE)")}"
    }
}

/**
 * Receiver is epoch seconds.
 */
fun Long.toDateTime(): DateTime = DateTime(this * 1000)


/**
 * Codes not listed, including 4 and null, fall back to "all".
 */
fun getUserType(userType: Int?): String =
        when (userType) {
            1 -> "student"
            2 -> "employee"
            3 -> "admin"
            5 -> "parent"
            else -> "all"
        }

@JvmName("getUserTypeOf")
fun Int?.getUserType(): String = getUserType(this)


fun Fragment.askDialog(msg: String, title: String? = null, posLbl: String, negLbl: String, posAction: () -> Unit): AlertDialog {

    // The fragment must be attached, or context!! throws.
    val dialog = AlertDialog.Builder(context!!)
            .setMessage(msg)
            .setTitle(title)
            .apply {
                // One listener serves both buttons. Positive runs the caller's action, and
                // negative dismisses explicitly.
                val dialogClickListener = DialogInterface.OnClickListener { dialog, which ->
                    when (which) {
                        DialogInterface.BUTTON_POSITIVE -> posAction()
                        DialogInterface.BUTTON_NEGATIVE -> dialog.dismiss()
                    }

                }
                setPositiveButton(posLbl, dialogClickListener)
                setNegativeButton(negLbl, dialogClickListener)
            }.create()
    // The dialog is shown before it is returned, so callers get a live dialog they can dismiss
    // later.
    dialog.show()
    return dialog
}

@JvmName("askDialogOf")
fun askDialog(fragment: Fragment, message: String, title: String? = null, okBtnLabel: String, cancelBtnLabel: String, callback: () -> Unit): AlertDialog =
        fragment.askDialog(message, title, okBtnLabel, cancelBtnLabel, callback)

/**
 * Accepts optional surrounding control or space characters, a sign, NaN or Infinity, decimals with
 * an optional exponent, hex floats with a binary exponent, and an optional f or d suffix. A lone
 * "." is rejected before the regex runs.
 */
fun String.isValidDouble(): Boolean {
    val regex = "[\\x00-\\x20]*[+-]?(NaN|Infinity|(((" + "(\\p{Digit}+)" + "(\\.)?(" + "(\\p{Digit}+)" + "?)(" +
            "[eE][+-]?(\\p{Digit}+)" + ")?)|" + "(\\.(" + "(\\p{Digit}+)" + ")(" + "[eE][+-]?(\\p{Digit}+)" + ")?)|" +
            "((" + "(0[xX]" + "(\\p{XDigit}+)" + "(\\.)?)|" + "(0[xX]" + "(\\p{XDigit}+)" + "?(\\.)" + "(\\p{XDigit}+)" +
            ")" + ")[pP][+-]?" + "(\\p{Digit}+)" + "))" + "[fFdD]?))" + "[\\x00-\\x20]*"
    if (this == ".") return false
    return Pattern.matches(regex, this)
}


/**
 * Uses the layout's own text views as buttons rather than AlertDialog buttons, so every dismissal
 * is done by hand here. The fragment must be attached, or context!! throws.
 */
fun Fragment.inputDialog(title: String?, hint: String?, posLbl: String, negLbl: String, inputPassword: Boolean, posAction: (String) -> Unit): AlertDialog {
    val dialogBuilder = AlertDialog.Builder(context!!)
    val inflater = LayoutInflater.from(context)
    val dialogView = inflater.inflate(R.layout.dialog_input, null)
    val titleView = dialogView.findViewById<TextView>(R.id.dialog_title)
    val input = dialogView.findViewById<EditText>(R.id.dialog_field)
    val posButton = dialogView.findViewById<TextView>(R.id.dialog_pos_button)
    val negButton = dialogView.findViewById<TextView>(R.id.dialog_neg_button)
    dialogBuilder.setView(dialogView)
    val alertDialog = dialogBuilder.create()
    titleView.apply {
        text = title
        typeface = Typeface.createFromAsset(activity?.assets, "fonts/SF-Pro-Display-Semibold.otf")
    }

    posButton.text = posLbl
    negButton.text = negLbl
    // The hint and password masking are applied together, and only when inputPassword is true.
    if (inputPassword) {
        input.hint = hint
        input.inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD
    }
    posButton.setOnClickListener {
        val inputText = input.text.toString().trim()
        // Blank or whitespace-only input is ignored and the dialog stays open. Otherwise the
        // action receives the trimmed text before dismissal.
        if (inputText != "") {
            posAction(inputText)
            alertDialog.dismiss()
        }

    }
    negButton.setOnClickListener { alertDialog.dismiss() }
    alertDialog.show()
    return alertDialog

}

@JvmName("inputDialogOf")
fun inputDialog(fragment: Fragment, title: String?, hint: String?, posLbl: String, negLbl: String, inputPassword: Boolean, posAction: (String) -> Unit): AlertDialog =
        fragment.inputDialog(title, hint, posLbl, negLbl, inputPassword, posAction)

/**
 * Same flow as inputDialog with a different layout. It prefills the field instead of setting a
 * hint or masking.
 */
fun Fragment.inputStyleDialog(title: String?, value: String?, posLbl: String, negLbl: String, hasValue: Boolean, posAction: (String) -> Unit): AlertDialog {
    val dialogBuilder = AlertDialog.Builder(context!!)
    val inflater = LayoutInflater.from(context)
    val dialogView = inflater.inflate(R.layout.dialog_submit_grade, null)
    val titleView = dialogView.findViewById<TextView>(R.id.dialog_title)
    val input = dialogView.findViewById<EditText>(R.id.dialog_field)
    val posButton = dialogView.findViewById<TextView>(R.id.dialog_pos_button)
    val negButton = dialogView.findViewById<TextView>(R.id.dialog_neg_button)
    dialogBuilder.setView(dialogView)
    val alertDialog = dialogBuilder.create()
    titleView.apply {
        text = title
        typeface = Typeface.createFromAsset(activity?.assets, "fonts/SF-Pro-Display-Semibold.otf")
    }

    posButton.text = posLbl
    negButton.text = negLbl
    // A null value with hasValue true leaves the field empty.
    if(hasValue) input.setText(value ?: "")

    posButton.setOnClickListener {
        val inputText = input.text.toString().trim()
        if (inputText != "") {
            posAction(inputText)
            alertDialog.dismiss()
        }

    }
    negButton.setOnClickListener { alertDialog.dismiss() }
    alertDialog.show()
    return alertDialog

}


/**
 * Resizes each non-null compound drawable to its intrinsic size times fitFactor, so 24x24 with 0.5
 * becomes 12x12. ScaleDrawable.drawable hands back the same drawable. setCompoundDrawables keeps
 * the bounds just set, and slots 0 to 3 are left, top, right and bottom.
 */
fun Button.scaleButtonDrawables(fitFactor: Double) {
    val mCompoundDrawables = this.compoundDrawables
    for (i in mCompoundDrawables.indices) {
        val drawable = mCompoundDrawables[i]
        if (drawable != null) {
            val scale = drawable as? ScaleDrawable
            scale?.level = 1
            val w = (drawable.intrinsicWidth.toDouble() * fitFactor).toInt()
            val h = (drawable.intrinsicHeight.toDouble() * fitFactor).toInt()
            drawable.setBounds(0, 0, w, h)
            val mScale = ScaleDrawable(drawable, 0, drawable.intrinsicWidth.toFloat(),
                    drawable.intrinsicHeight.toFloat())

            when (i) {
                // The other slots are re-read from the button on each pass, so drawables resized
                // in earlier passes are kept.
                0 -> this.setCompoundDrawables(mScale.drawable, this.compoundDrawables[1],
                        this.compoundDrawables[2], this.compoundDrawables[3])
                1 -> this.setCompoundDrawables(this.compoundDrawables[0], mScale.drawable,
                        this.compoundDrawables[2], this.compoundDrawables[3])
                2 -> this.setCompoundDrawables(this.compoundDrawables[0], this.compoundDrawables[1],
                        mScale.drawable, this.compoundDrawables[3])
                else -> this.setCompoundDrawables(this.compoundDrawables[0], this.compoundDrawables[1],
                        this.compoundDrawables[2], mScale.drawable)
            }
        }
    }

}

fun String.sanitize(): String {
    var sanitizedString = this
    try {
        // Round-trips the bytes, unescapes Java escapes and then HTML4 entities, and finally maps
        // CRLF, a literal marker token and a few entity spellings.
        sanitizedString = StringEscapeUtils.unescapeHtml4(StringEscapeUtils.unescapeJava(sanitizedString.convertUnicode()))
                .replace("\r\n", "\n")
                .replace("this_is_new_line", "\n")
                .replace("&qout;", "\"")
                .replace("&amp;", "&")
                .replace("&lt;", "<")
                .replace("&gt;", ">")
                .replace("&ntilde;", "ñ")
                .replace("&Ntilde;", "Ñ")
    } catch (e: Exception) {
    }
    // If any step throws, the reassignment never happens and the original text is returned
    // unchanged.
    return sanitizedString
}

@JvmName("sanitizeOf")
fun sanitize(s: String): String = s.sanitize()

private fun String.convertUnicode(): String {
    // Encodes to UTF-8 and decodes again. On KitKat and above the decode also uses UTF-8; below
    // it, the platform default charset is used.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        String(this.toByteArray(charset = Charsets.UTF_8), StandardCharsets.UTF_8)
    else String(this.toByteArray(charset = Charsets.UTF_8), Charset.defaultCharset())

}

fun String?.toMD5(): String? {
    try {
        val md = MessageDigest.getInstance("MD5")
        // A null receiver returns null through the elvis return, before hashing.
        val messageDigest = md.digest(this?.toByteArray(charset = Charsets.UTF_8) ?: return null)
        val number = BigInteger(1, messageDigest)
        var md5 = number.toString(16)
        // BigInteger drops leading zeros. A digest starting with byte 0x0f would print only 31 hex
        // digits, so it is left-padded to 32.
        while (md5.length < 32)
            md5 = "0$md5"
        return md5
    } catch (e: NoSuchAlgorithmException) {
        e.printStackTrace()

    }
    return null
}

@JvmName("toMD5Of")
fun toMD5(s: String?): String? = s.toMD5()

fun isTabletScreen(context: Context): Boolean = try {
    val metrics = context.resources.displayMetrics
    // Physical size comes from pixels divided by dpi. 1080x1920 at 420 dpi gives about 2.57 by
    // 4.57 inches, a diagonal of 5.24, so this is not a tablet.
    val widthInches = metrics.widthPixels / metrics.xdpi
    val heightInches = metrics.heightPixels / metrics.ydpi
    val diagonalInches = Math.sqrt(Math.pow(widthInches.toDouble(), 2.0) + Math.pow(heightInches.toDouble(), 2.0))
    // A diagonal of 6 inches or more counts as a tablet.
    diagonalInches >= 6
} catch (throwable: Throwable) {
    log("Failed to compute screen size")
    false
}

fun View.dobounceAnimation() {
    // Shakes horizontally by 25 pixels and back over one second.
    val animator = ObjectAnimator.ofFloat(this, "translationX", 0f, 25f, 0f)
    animator.interpolator = BounceInterpolator()
    animator.duration = 1000
    animator.start()
}

fun copyText(activity: FragmentActivity?, textToCopy: String?) {
    // A null activity yields a null clipboard, so nothing is copied. The clip label is a fixed
    // string.
    val clipboard = activity?.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager?
    val clip = ClipData.newPlainText("ewan", textToCopy)
    clipboard?.setPrimaryClip(clip)

}

@JvmName("copyTextOf")
fun FragmentActivity?.copyText(textToCopy: String?) = copyText(this, textToCopy)

/**
 * Does nothing for a null context. If no app handles the PDF intent, a toast is shown instead of
 * crashing.
 */
fun viewPDF(url: String?, context: Context?) {
    val intent = Intent(Intent.ACTION_VIEW)
    intent.setDataAndType(Uri.parse(url), "application/pdf")
    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
    context?.apply {
        try {
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            context?.apply { Toast.makeText(context, "No Application Available to View PDF", Toast.LENGTH_SHORT).show() }
        }
    }
}

fun pluralizeText(count: Int?, word: String?, emptyWord: String? = ""): String {
    // Null or zero returns emptyWord; an explicit null emptyWord makes !! throw. A count of 1
    // gives "1 apple" and 3 gives "3 apples". Counts of 1 or below keep the singular.
    return if (count == null || count == 0) emptyWord!!
    else "$count ${if (count > 1) English.plural(word) else word}"
}

/**
 * The normal drawable is rasterized at alpha 126 for the enabled state. The selected state uses
 * the selected drawable as is. StateListDrawable uses the first matching state, so a selected view
 * gets the selected drawable even when it is enabled.
 */
fun setDrawableSelector(context: Context, normal: Int, selected: Int): Drawable =
        // Initialize new state drawable object
        run {
            val defaultDrawable = ContextCompat.getDrawable(context,
                    normal)
            val selectedDrawable = ContextCompat.getDrawable(context, selected)
            val defaultbmp = getBitmapFromVectorDrawable(context, defaultDrawable!!)
            // The bitmap uses the normal drawable's intrinsic size, which must be positive or
            // createBitmap throws.
            val selectedBmp = Bitmap.createBitmap(defaultDrawable.intrinsicWidth, defaultDrawable.intrinsicHeight, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(selectedBmp)
            val paint = Paint().apply { alpha = 126 }
            canvas.drawBitmap(defaultbmp, 0f, 0f, paint)
            val selectedDrawableImage = BitmapDrawable(context.resources, selectedBmp)
            val stateListDrawable = StateListDrawable().apply {
                // Assign a drawable object for selected state
                addState(arrayOf(android.R.attr.state_selected).toIntArray(), selectedDrawable)

                // Assign a semi transparent drawable object for enabled state
                addState(arrayOf(android.R.attr.state_enabled).toIntArray(),
                        selectedDrawableImage)
            }
            stateListDrawable
        }

@JvmName("setDrawableSelectorOf")
fun Context.setDrawableSelector(normal: Int, selected: Int): Drawable = setDrawableSelector(this, normal, selected)

/**
 * The empty state array matches everything, so it must come last. Any unselected state then gets
 * the color at alpha 126 (0x7E), turning 0xFF2196F3 into 0x7E2196F3.
 */
fun setTextSelector(@ColorInt normal: Int): ColorStateList {
    val states = arrayOf(
            arrayOf(android.R.attr.state_selected).toIntArray(),    // State 1 - selected
            // State 2 - not selected
            intArrayOf())

    val colors = intArrayOf(
            // Full color for state 1
            normal,
            // Semi transparent color for state 2
            ColorUtils.setAlphaComponent(normal, 126))
// Return a color state list object
    return ColorStateList(states, colors)
}


/**
 * Rasterizes at intrinsic size. Drawables without a positive intrinsic width and height make
 * createBitmap throw.
 */
private fun getBitmapFromVectorDrawable(context: Context, drawable: Drawable): Bitmap {
    val newDrawable =
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                DrawableCompat.wrap(drawable).mutate()
            else drawable
    val bitmap = Bitmap.createBitmap(newDrawable.intrinsicWidth, newDrawable.intrinsicHeight, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    drawable.setBounds(0, 0, canvas.width, canvas.height)
    drawable.draw(canvas)
    return bitmap
}

/**
 * Membership is checked against this list as it was before adding, so duplicates inside data are
 * all added. [1] with [1, 2, 2] becomes [1, 2, 2].
 */
fun <T> MutableList<T>.addNotExisting(data: List<T>){
    val filteredList: MutableList<T> = mutableListOf()
    data.forEach { item ->
        if (!(item in this)) {
            filteredList.add(item)
        }
    }
    this.addAll(filteredList)
}


/**
 * Replaces only the first element matching the predicate, and appends if none does.
 */
fun <T> MutableList<T>.addOrReplace(data: T, predicate: (T) -> Boolean) {
    val index = this.indexOfFirst { predicate(it) }
    when {
        index == -1 -> this.add(data)
        else -> this[index] = data
    }
}

/**
 * Puts data in place of the element equal to it, so the stored instance becomes the one passed in;
 * with no such element nothing changes.
 */
fun <T> ObservableArrayList<T>.setItem(data: T?){
    log(data.toString())
    if(data !=null && data in this)
        // Relies on equals to find the slot, and logs the element that was replaced.
        log(this.set(this.indexOf(data), data).toString() )
}
