/*
 * Reacts to a tap on a feed item's preview by first reporting it to the callback and then opening
 * the item's first attached file with an ACTION_VIEW intent started from the activity.
 */
package com.oa.v2.school.presentation.notif.controller

import android.content.Intent
import android.net.Uri
import android.view.View

import com.oa.v2.school.domain.entity.FeedItem
import com.oa.v2.school.presentation.main.MainActivity

import org.apache.commons.io.FilenameUtils

class FeedItemPreviewClickListener(private val callback: NotifItemFeedGroup.Callback, private val feedItem: FeedItem, private val activity: MainActivity) : View.OnClickListener {
    override fun onClick(view: View?) {
        callback.onPreview(feedItem, 1)
        // With no files, an empty list or a null first file, nothing opens, but onPreview has
        // already fired.
        feedItem.files?.getOrNull(0)?.file?.let {
            val extension = FilenameUtils.getExtension(it)
            // Matching is case-insensitive, so "PDF" and "pdf" both take the direct branch.
            when (extension.toLowerCase()) {

                "pdf" -> {
                    val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(it.toString()))
                    activity.startActivity(browserIntent)
                }
                else -> {
                    // Other file types are opened through the Google Docs viewer
                    val url = "https://docs.google.com/gview?url=${Uri.encode(it)}"
                    val i = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    activity.startActivity(i)
                }
            }
        }
    }
}
