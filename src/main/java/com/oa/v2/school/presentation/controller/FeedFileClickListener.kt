/*
 * Opens the first attached file of a feed item when tapped. It first tells the callback that a
 * preview happened, then starts a view intent. PDFs go straight to whatever app handles the link,
 * and every other file type is routed through a web document viewer.
 */
package com.oa.v2.school.presentation.controller

import android.content.Intent
import android.net.Uri
import android.view.View

import com.oa.v2.school.domain.entity.FeedItem
import com.oa.v2.school.presentation.main.MainActivity

import org.apache.commons.io.FilenameUtils

internal class FeedFileClickListener(private val callback: ItemFeedGroup.Callback,
                            private val feedItem: FeedItem,
                            private val activity: MainActivity) : View.OnClickListener{

    override fun onClick(view: View?) {
        // The preview callback runs before any intent is started, whatever the file type.
        callback.onPreview(feedItem, 1)
        val extension = FilenameUtils.getExtension(feedItem?.files?.firstOrNull()?.file)
        // Matching is case-insensitive, so "report.PDF" takes the direct path.
        when(extension.toLowerCase()) {
            "pdf" -> {
                var intent = Intent(Intent.ACTION_VIEW)
                intent.setData(Uri.parse(feedItem.files?.firstOrNull()?.file))
                activity?.startActivity(intent)
            }
            else -> {
                // Non-PDF files are opened through the Google Docs viewer
                val uri = Uri.parse(feedItem?.files?.firstOrNull()?.file)
                var intent = Intent()
                intent.setAction(Intent.ACTION_VIEW)
                // The file URI is encoded as the viewer's url parameter.
                intent.setData(Uri.parse("https://docs.google.com/gview?url="+ Uri.encode(uri.toString())))
                activity?.startActivity(intent)
            }
        }
    }
}
