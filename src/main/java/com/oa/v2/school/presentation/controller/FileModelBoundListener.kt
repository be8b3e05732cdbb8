/*
 * Binds one file message in an Epoxy chat list each time its row is bound. The row is aligned by
 * sender, and the avatar and name views go to the controller inside a FileSenderAction. The first
 * attachment entry supplies the URL, which drives the icon, the title and the click behaviour. A
 * tap opens PDFs directly and any other file through an online document viewer.
 */
package com.oa.v2.school.presentation.controller

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.airbnb.epoxy.DataBindingEpoxyModel
import com.airbnb.epoxy.OnModelBoundListener
import com.oa.v2.school.ChatMessageFileBindingModel_
import com.oa.v2.school.R
import com.oa.v2.school.common.gone
import com.oa.v2.school.domain.entity.MessageItem

import org.apache.commons.io.FilenameUtils

/**
 * Built per message; index and data are passed on unchanged so the controller can relate this item
 * to the rest of the list.
 */
internal class FileModelBoundListener(
    private val controller: ItemMessageController,
    private val item: MessageItem,
    private val index: Int,
    private val data: MutableList<MessageItem>?
) : OnModelBoundListener<ChatMessageFileBindingModel_, DataBindingEpoxyModel.DataBindingHolder> {


    @SuppressLint("SetTextI18n", "ResourceType", "ClickableViewAccessibility")
    override fun onModelBound(
        model: ChatMessageFileBindingModel_?,
        holder: DataBindingEpoxyModel.DataBindingHolder,
        position: Int
    ) {
        val userImage = holder.dataBinding.root.findViewById<ImageView>(R.id.img_fileUserImage)
        val imgFileMes = holder.dataBinding.root.findViewById<ImageView>(R.id.img_file_mes)
        val tvfileTitle = holder.dataBinding.root.findViewById<TextView>(R.id.tv_file_title)
        val tvFileSize = holder.dataBinding.root.findViewById<TextView>(R.id.tv_file_size)
        val layoutRoot = holder.dataBinding.root.findViewById<RelativeLayout>(R.id.rl_file_root)
        val userName = holder.dataBinding.root.findViewById<TextView>(R.id.txt_name)

        // Messages from the current user (or not yet sent) align to the end
        if (item.isSender == 1 || item.isSend == 0) {
            layoutRoot.gravity = Gravity.END
        } else {
            layoutRoot.gravity = Gravity.START
        }

        // The controller receives the row's position, the full list and the avatar and name views,
        // and decides what to do with them.
        controller.isUserIsPreviousSender(index, item, data, FileSenderAction(userImage, userName))

        // Only the first attachment entry is the URL; null attachments, null files or an empty
        // list all give an empty string, which skips the icon and title block below.
        val fileUrl = item.attachments?.files?.firstOrNull() ?: ""

        if (fileUrl.isNotBlank()) {
            val extension = FilenameUtils.getExtension(fileUrl)

            // Matching is case-insensitive, e.g. "Report.DOCX" gives "docx" and the Word icon;
            // unlisted extensions, or none at all, get the generic file icon.
            when (extension.lowercase()) {
                "pdf" -> {
                    imgFileMes.setImageResource(R.drawable.file_pdf_box)
                }
                "xls" -> {
                    imgFileMes.setImageResource(R.drawable.file_excel_box)
                }
                "doc" -> {
                    imgFileMes.setImageResource(R.drawable.file_word_box)
                }
                "txt" -> {
                    imgFileMes.setImageResource(R.drawable.file_text_box)
                }
                "ppt" -> {
                    imgFileMes.setImageResource(R.drawable.file_powerpoint_box)
                }
                "docx" -> {
                    imgFileMes.setImageResource(R.drawable.file_word_box)
                }
                "pptx" -> {
                    imgFileMes.setImageResource(R.drawable.file_powerpoint_box)
                }
                "xlsx" -> {
                    imgFileMes.setImageResource(R.drawable.file_excel_box)
                }
                else -> {
                    imgFileMes.setImageResource(R.drawable.file)
                }
            }

            // The third attachment entry, when present, holds the display name
            val filename = item.attachments?.files?.getOrNull(2) ?: FilenameUtils.getName(fileUrl)

            tvfileTitle.text = filename

            // The size view is hidden whenever a URL is present, so no size is shown.
            gone(tvFileSize)
        }

        layoutRoot.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // The extension is recomputed from the fileUrl captured at bind time, so a tap
                // follows the same URL the icon was chosen from.
                val extension = FilenameUtils.getExtension(fileUrl)
                when (extension.lowercase()) {
                    "pdf" -> {
                        val activity = controller.activity
                        val intent = Intent(Intent.ACTION_VIEW)
                        // A PDF URL goes straight to ACTION_VIEW, leaving the choice of app to the
                        // system.
                        intent.data = Uri.parse(fileUrl)
                        activity.startActivity(intent)
                    }
                    else -> {
                        // Other documents open through the Google Docs viewer
                        val url = Uri.parse(fileUrl)
                        val activity = controller.activity
                        // Uri.encode percent-escapes the whole file URL so its own "?" and "&"
                        // stay inside the url parameter, e.g. "a.doc?x=1" becomes "a.doc%3Fx%3D1".
                        val docs = "https://docs.google.com/gview?url=${Uri.encode("$url")}"
                        activity.startActivity(
                            Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse(docs)
                            )
                        )
                    }
                }
            }
        })
    }
}
