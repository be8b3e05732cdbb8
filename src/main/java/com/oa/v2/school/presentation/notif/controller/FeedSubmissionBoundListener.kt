/*
 * Sets up the submission row of a feed item each time Epoxy binds its model. It looks up the
 * submit button, submission label, grade label and submitted-file layout in the bound view, then
 * shows or hides them from the item's submitStatus and gradeStatus. It finally wires the file
 * layout and the button to the callback, and the grade label to navigation through the activity.
 */
package com.oa.v2.school.presentation.notif.controller

import android.text.Html
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView

import com.airbnb.epoxy.DataBindingEpoxyModel.DataBindingHolder
import com.airbnb.epoxy.OnModelBoundListener
import com.oa.v2.school.FeedSubmissionBindingModel_
import com.oa.v2.school.common.gone
import com.oa.v2.school.common.visible
import com.oa.v2.school.domain.entity.FeedItem
import com.oa.v2.school.presentation.common.ScreenKeys
import com.oa.v2.school.presentation.main.MainActivity
import com.oa.v2.wccqc.R

class FeedSubmissionBoundListener(private val feedItem: FeedItem, private val callback: NotifItemFeedGroup.Callback, private val activity: MainActivity) : OnModelBoundListener<FeedSubmissionBindingModel_, DataBindingHolder> {
    override fun onModelBound(model: FeedSubmissionBindingModel_, holder: DataBindingHolder, position: Int) {

        val binding = holder.dataBinding
        val btnSubmission = binding.root.findViewById<Button>(R.id.btn_submit_file)
        val txtViewLabel = binding.root.findViewById<TextView>(com.oa.v2.school.R.id.txt_viewweb_label)
        val txtGradeLabel = binding.root.findViewById<TextView>(com.oa.v2.school.R.id.txt_viewGrade_label)
        val rlViewFile = binding.root.findViewById<RelativeLayout>(com.oa.v2.school.R.id.rl_submitted_file)


        // Status 0 offers the submit button unless submission equals 2; 1 shows submissionText; 2
        // shows the file layout only when the item grants access. Any other value leaves these
        // views as they already were.
        when (feedItem.submitStatus) {
            0 -> {
                txtViewLabel.gone()
                rlViewFile.gone()
                if (feedItem.submission != 2L)
                    btnSubmission.visible()
                else
                    btnSubmission.gone()
            }
            1 -> {
                txtViewLabel.visible()
                btnSubmission.gone()
                rlViewFile.gone()
                txtViewLabel.text = feedItem.submissionText
            }
            2 -> {
                txtViewLabel.gone()
                btnSubmission.gone()
                if (feedItem.hasAccessViewFile) {
                    rlViewFile.visible()
                } else {
                    rlViewFile.gone()
                }
            }
        }

        // Only gradeStatus 1 shows the underlined "View Grade" link; 0 and 2 hide it, and other
        // values change nothing.
        when (feedItem.gradeStatus) {
            0 -> {
                txtGradeLabel.gone()
            }
            1 -> {
                txtGradeLabel.visible()
                txtGradeLabel.text = Html.fromHtml("<u>View Grade</u>")
            }
            2 -> {
                txtGradeLabel.gone()
            }
        }

        // Listeners are set again on every bind, so a reused holder acts on this feedItem and not
        // on one bound earlier.
        rlViewFile.setOnClickListener {
            callback.onPreviewSubmittedFile(feedItem)
        }
        btnSubmission.setOnClickListener {
            callback.onSubmitFile(feedItem, it)
        }
        txtGradeLabel.setOnClickListener {
            activity.navigator.goTo(ScreenKeys.GRADE_VIEW, feedItem)
        }
    }
}
