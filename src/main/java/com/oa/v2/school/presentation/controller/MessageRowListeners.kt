/*
 * Holds view helpers for chat message rows. FileSenderAction shows or hides the sender's avatar
 * and name. LinkPreviewConsumer takes an unfurled page preview and fills the link row.
 * LinkClickAction opens a link message's address. Each helper works on views or text handed in
 * when it is built, so an instance belongs to one bound row.
 */
package com.oa.v2.school.presentation.controller

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.oa.v2.school.common.gone
import com.oa.v2.school.common.loadImage
import com.oa.v2.school.common.visible
import com.oa.v2.school.domain.entity.MessageItem
import com.schinizer.rxunfurl.model.PreviewData
import io.reactivex.functions.Consumer

/**
 * The sender's photo and name over a message row, shown or hidden.
 */
class FileSenderAction(private val image: ImageView, private val name: TextView) {
    fun show(shown: Boolean, item: MessageItem) {
        // When hidden, both views are set to gone, so they take no space in the row.
        if (shown) {
            image.visible()
            image.loadImage(item.avatar, null)
            name.visible()
            name.text = item.name
        } else {
            image.gone()
            name.gone()
        }
    }
}

/**
 * Link rows use the same sender helper under this name.
 */
typealias LinkSenderAction = FileSenderAction

/**
 * Fills a link row with the page's preview; a preview with no url (it failed) shows none.
 */
class LinkPreviewConsumer(private val image: ImageView, private val title: TextView, private val description: TextView) : Consumer<PreviewData?> {
    override fun accept(preview: PreviewData?) {
        // A preview with a null or empty url counts as not found, and the title and description
        // are then cleared, so a recycled row shows no stale text.
        val found = !preview?.url.isNullOrEmpty()
        title.text = if (found) preview?.title else null
        description.text = if (found) preview?.description else null
        val picture = preview?.images?.firstOrNull()?.source
        // The picture shows only when the preview was found and its first image has a source.
        if (found && picture != null) {
            image.visible()
            image.loadImage(picture, null)
        } else image.gone()
    }
}

/**
 * Opens a link message's page.
 */
internal class LinkClickAction(listener: LinkModelBoundListener, private val message: String?) : View.OnClickListener {
    override fun onClick(view: View) {
        val url = message?.trim().orEmpty().let { if (it.startsWith("http://") || it.startsWith("https://")) it else "http://$it" }
        view.context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }
}
