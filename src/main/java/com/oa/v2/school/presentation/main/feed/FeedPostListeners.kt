package com.oa.v2.school.presentation.main.feed

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import android.view.View
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.github.zawadz88.materialpopupmenu.popupMenu
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter
import com.oa.v2.school.common.fadeIn
import com.oa.v2.school.common.fadeOut
import com.oa.v2.school.common.gone
import com.oa.v2.school.common.visible
import com.oa.v2.school.domain.entity.AudienceItem
import com.schinizer.rxunfurl.model.PreviewData
import droidninja.filepicker.FilePickerBuilder
import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Function
import io.reactivex.functions.Predicate
import kotlinx.android.synthetic.main.fragment_feed_post.*
import org.joda.time.DateTime

// The post editor's listeners and stream steps, kept out of FeedPostFragment.

internal fun FeedPostFragment.createBandwidthMeter(): DefaultBandwidthMeter = DefaultBandwidthMeter.Builder(requireContext()).build()

/**
 * The caption as an address; with isWWW an address without a scheme ("www.x.com") gets http://.
 */
internal fun urlMapper(isWWW: Boolean) = Function<CharSequence, String> {
    val url = it.toString().trim()
    if (isWWW && !url.startsWith("http://") && !url.startsWith("https://")) "http://$url" else url
}

internal fun nonBlankUrlFilter() = Predicate<String> { it.isNotBlank() }

/**
 * The link preview of an address, shown as loading meanwhile; a page that can't be read gives an
 * empty preview (blank url). Delivered on the main thread.
 */
internal fun previewSwitcher(scope: FeedPostFragment) = Function<String, ObservableSource<PreviewData>> { url ->
    scope.mainActivity?.runOnUiThread { scope.pgb_link?.fadeIn() }
    scope.rxUnfurl.generatePreview(url).toObservable()
            .onErrorResumeNext(Observable.just(PreviewData()))
            .observeOn(AndroidSchedulers.mainThread())
}

/**
 * A long press shows what the button does (its content description, or text).
 */
internal fun tooltipListener(text: String?, fragment: Fragment): (View?) -> Unit = { view ->
    Toast.makeText(fragment.requireContext(), text ?: view?.contentDescription, Toast.LENGTH_SHORT).show()
}

/**
 * The poll's end: the day picked, then the time.
 */
internal fun pollDateListener(context: Context, fragment: FeedPostFragment) = DatePickerDialog.OnDateSetListener { _, year, month, day ->
    TimePickerDialog(context, { _, hour, minute ->
        fragment.pollDate = DateTime(year, month + 1, day, hour, minute, fragment.timeZone)
        fragment.pollController.setData(fragment.pollChoices, fragment.pollDate.toString("MMM dd, yyyy hh:mm:ss a"), fragment.isUserVoted)
    }, fragment.pollDate.hourOfDay, fragment.pollDate.minuteOfHour, false).show()
}

/**
 * The submission's deadline: the day picked, then the time.
 */
internal fun submissionDateListener(context: Context, fragment: FeedPostFragment) = DatePickerDialog.OnDateSetListener { _, year, month, day ->
    TimePickerDialog(context, { _, hour, minute ->
        fragment.submissionDate = DateTime(year, month + 1, day, hour, minute, fragment.timeZone)
        fragment.anytime = false
        fragment.isDateRemain = false
        fragment.showSubmission(fragment.submissionDate.toString("MMM dd, yyyy hh:mm a"))
    }, fragment.submissionDate.hourOfDay, fragment.submissionDate.minuteOfHour, false).show()
}

/**
 * Asking for submissions: at any time, or by a deadline. A post asks for submissions or holds a
 * poll, not both.
 */
internal fun reqsubClickListener(fragment: FeedPostFragment) = View.OnClickListener { view ->
    popupMenu {
        section {
            item {
                label = "Anytime"
                callback = {
                    fragment.anytime = true
                    fragment.showSubmission("Anytime")
                }
            }
            item {
                label = "Set a deadline"
                callback = { fragment.requireSubmission() }
            }
        }
    }.show(view.context, view)
}

private fun FeedPostFragment.showSubmission(label: String) {
    rcv_poll_editable.gone()
    tv_reqsub.text = "Date of Submission: $label"
    tv_reqsub.visible()
}

/**
 * Attaching photos or a file: FilePicker, answered in onActivityResult (SELECTED_PHOTOS, SELECTED_DOCS).
 */
internal fun attachmentsClickListener(fragment: FeedPostFragment) = View.OnClickListener { view ->
    popupMenu {
        section {
            item {
                label = "Photos"
                callback = { FilePickerBuilder.getInstance().setMaxCount(10).showGifs(false).pickPhoto(fragment, fragment.REQUEST_PHOTO) }
            }
            item {
                label = "File"
                callback = { FilePickerBuilder.getInstance().setMaxCount(1).pickFile(fragment, fragment.REQUEST_FILE) }
            }
        }
    }.show(view.context, view)
}

/**
 * The audience entries that name nobody, left out of an edited post's audience label.
 */
internal fun audienceFilter(): List<AudienceItem> = listOf(AudienceItem(null, null))
