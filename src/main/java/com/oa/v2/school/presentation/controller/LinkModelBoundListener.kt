package com.oa.v2.school.presentation.controller

import android.annotation.SuppressLint
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.airbnb.epoxy.DataBindingEpoxyModel
import com.airbnb.epoxy.OnModelBoundListener
import com.oa.v2.school.ChatMessageLinkBindingModel_
import com.oa.v2.school.domain.entity.MessageItem
import com.oa.v2.wccqc.R
import com.schinizer.rxunfurl.model.PreviewData

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers

/**
 * Binds one link-preview chat row: alignment, sender header, an asynchronous preview and click
 * handling.
 */
internal class LinkModelBoundListener(
    private val controller: ItemMessageController,
    private val item: MessageItem,
    private val index: Int,
    private val data: MutableList<MessageItem>?
) : OnModelBoundListener<ChatMessageLinkBindingModel_, DataBindingEpoxyModel.DataBindingHolder> {

    @SuppressLint("ClickableViewAccessibility")
    override fun onModelBound(
        model: ChatMessageLinkBindingModel_?,
        holder: DataBindingEpoxyModel.DataBindingHolder,
        position: Int
    ) {
        val imgLink = holder.dataBinding.root.findViewById<ImageView>(R.id.img_link)
        val tvLinkTitle = holder.dataBinding.root.findViewById<TextView>(com.oa.v2.school.R.id.tv_link_title)
        val tvLinkDesc = holder.dataBinding.root.findViewById<TextView>(com.oa.v2.school.R.id.tv_link_desc)
        val layoutRoot = holder.dataBinding.root.findViewById<RelativeLayout>(com.oa.v2.school.R.id.rl_link_root)
        val layoutImg = holder.dataBinding.root.findViewById<LinearLayout>(com.oa.v2.school.R.id.ll_link_root)
        val userImage = holder.dataBinding.root.findViewById<ImageView>(com.oa.v2.school.R.id.img_chat)
        val userName = holder.dataBinding.root.findViewById<TextView>(com.oa.v2.school.R.id.txt_name)

        // Messages from the current user (or not yet sent) align to the end
        if (item.isSender == 1 || item.isSend == 0) {
            layoutRoot.gravity = Gravity.END
        } else {
            layoutRoot.gravity = Gravity.START
        }

        controller.isUserIsPreviousSender(index, item, data, LinkSenderAction(userImage, userName))

        // The preview loads on the io scheduler and is delivered on the main thread, where the
        // consumer updates views. Any error is replaced by a PreviewData with an empty url, so the
        // consumer always receives a value. A null message is sent as the string "null". The
        // subscription joins controller.disposable so it is disposed together with the
        // controller's others; the request of the holder's previous bind is disposed first.
        (imgLink.getTag(R.id.img_link) as? Disposable)?.let { controller.disposable.remove(it) }
        controller.rxUnfurl.generatePreview(item.message.toString())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .onErrorResumeNext(
                Single.just(
                    PreviewData().apply {
                        url = ""
                    }
                )
            )
            .subscribe(LinkPreviewConsumer(imgLink, tvLinkTitle, tvLinkDesc))
            .addTo(controller.disposable)
            .let { imgLink.setTag(R.id.img_link, it) }

        // Only the preview block is clickable, not the whole row. The action receives the raw
        // message.
        layoutImg.setOnClickListener(LinkClickAction(this, item.message))
    }
}
