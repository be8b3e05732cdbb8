/*
 * Sets up the submission and grade area of a feed item each time its view is bound. submitStatus
 * decides which of the submit button, status label and submitted-file row are shown, and
 * gradeStatus decides whether a "View Grade" link appears. Click handlers then send file preview
 * and submit actions to the callback, and send the grade link to the grade screen through the
 * activity's navigator.
 */
package com.oa.v2.school.presentation.controller

import android.text.Html
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView

import com.airbnb.epoxy.DataBindingEpoxyModel
import com.airbnb.epoxy.OnModelBoundListener
import com.oa.v2.school.FeedSubmissionBindingModel_
import com.oa.v2.school.common.gone
import com.oa.v2.school.common.visible
import com.oa.v2.school.domain.entity.FeedItem
import com.oa.v2.school.presentation.common.ScreenKeys
import com.oa.v2.school.presentation.main.MainActivity
import com.oa.v2.wccqc.R

internal class FeedSubmissionBoundListener(
        private val feedItem: FeedItem, private val callback: ItemFeedGroup.Callback,
        private val activity: MainActivity): OnModelBoundListener<FeedSubmissionBindingModel_, DataBindingEpoxyModel.DataBindingHolder> {
    override fun onModelBound(model: FeedSubmissionBindingModel_?, holder: DataBindingEpoxyModel.DataBindingHolder?, position: Int) {
        val btnSubmission: Button = holder!!.dataBinding.root.findViewById(R.id.btn_submit_file)
        val txtViewLabel = holder!!.dataBinding.root.findViewById<TextView>(com.oa.v2.school.R.id.txt_viewweb_label)
        val txtGradeLabel = holder!!.dataBinding.root.findViewById<TextView>(com.oa.v2.school.R.id.txt_viewGrade_label)
        val rlViewFile = holder!!.dataBinding.root.findViewById<RelativeLayout>(com.oa.v2.school.R.id.rl_submitted_file)

        // Status 0 means nothing is submitted yet. Status 1 shows submissionText in place of the
        // button. Status 2 hides both and shows the submitted-file row only when hasAccessViewFile
        // is true. Any other value leaves the three views as they were.
        when (feedItem.submitStatus) {
            0 -> {
                txtViewLabel.gone()
                rlViewFile.gone()
                // A submission value of 2 hides the submit button even while nothing is submitted.
                if (feedItem.submission == 2L){
                    btnSubmission.gone()

                } else {
                    btnSubmission.visible()
                }
            }
            1 -> {
                txtViewLabel.visible()
                btnSubmission.gone()
                rlViewFile.gone()
                txtViewLabel.setText(feedItem.submissionText)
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

        when (feedItem.gradeStatus) {
            0 -> txtGradeLabel.gone()
            1 -> {
                txtGradeLabel.visible()
                // The label is built from HTML so that "View Grade" renders underlined, marking it
                // as tappable.
                txtGradeLabel.text = Html.fromHtml("<u>View Grade</u>")
            }
            2 -> {
                txtGradeLabel.gone()
            }
        }

        // The listeners are attached whatever visibility was chosen above; a hidden view simply
        // receives no taps.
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
