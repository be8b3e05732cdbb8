/*
 * Data binding adapters let layout XML load images through Glide, format text (relative times,
 * plural counts, sanitized and read-more text), preview YouTube and local videos, and set
 * visibility, alignment, margins, paddings and debounced text input. Most image adapters do
 * nothing unless the view is VISIBLE, so a view that is not visible keeps its old content. Several
 * adapters call gone() on null, blank or empty input, and none of them calls visible() afterwards.
 * Only beVisible switches between visible() and gone().
 */
package com.oa.v2.school.common

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.PictureDrawable
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.util.Patterns
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.databinding.BindingAdapter
import androidx.swiperefreshlayout.widget.CircularProgressDrawable
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.devs.readmoreoption.ReadMoreOption
import com.github.chrisbanes.photoview.PhotoView
import com.github.marlonlom.utilities.timeago.TimeAgo
import com.jakewharton.rxbinding2.widget.RxTextView
import com.joooonho.SelectableRoundedImageView
import com.oa.v2.school.R
import com.oa.v2.school.common.Glide.GlideApp
import com.oa.v2.school.common.Glide.GlideRequest
import com.oa.v2.school.common.Glide.SvgSoftwareLayerSetter
import com.oa.v2.school.presentation.widget.ReadMoreTextView
import com.pierfrancescosoffritti.youtubeplayer.player.AbstractYouTubePlayerListener
import com.pierfrancescosoffritti.youtubeplayer.player.YouTubePlayer
import com.pierfrancescosoffritti.youtubeplayer.player.YouTubePlayerInitListener
import com.pierfrancescosoffritti.youtubeplayer.player.YouTubePlayerView
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import io.reactivex.rxkotlin.addTo
import java.util.concurrent.TimeUnit
import org.apache.commons.io.FilenameUtils
import org.atteo.evo.inflector.English
import org.jetbrains.anko.sdk27.coroutines.onClick

@BindingAdapter(value = ["imageUrl", "error"], requireAll = false)
fun ImageView.loadImage(imageUrl: String?, placeHolder: Drawable?) {
    // Glide is not started for a view that is not visible, and the view is left untouched.
    if (visibility == View.VISIBLE) {
        if (imageUrl != null) {
            // FilenameUtils takes the text after the last dot, so "a/logo.SVG" gives "svg" after
            // lowercasing, but "logo.svg?v=1" gives "svg?v=1" and takes the raster path below.
            val ext: String = FilenameUtils.getExtension(imageUrl).toLowerCase()
            if (ext == "svg") {
                val uri: Uri = Uri.parse(imageUrl)
                // SVG is decoded into a PictureDrawable at 100x100 with no disk cache, and
                // SvgSoftwareLayerSetter is attached as the request listener.
                GlideApp.with(context)
                        .`as`(PictureDrawable::class.java)
                        .override(100, 100)
                        .error(R.drawable.sch_crack)
                        .fitCenter()
                        .thumbnail(.1f)
                        .sizeMultiplier(.5f)
                        .listener(SvgSoftwareLayerSetter())
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .load(uri).into(this)
                // Without this return, the raster request below would also run on the same view
                // and replace the SVG request.
                return
            }
        }

        val depDrawable = CircularProgressDrawable(context)
        depDrawable.strokeWidth = 3f
        depDrawable.centerRadius = 30f
        depDrawable.setColorSchemeColors(ContextCompat.getColor(context, R.color.textColor1))
        depDrawable.start()

        // A null imageUrl also reaches this request, and Glide then treats it as a failed load,
        // which shows sch_crack because no fallback is set. The target size is the full screen
        // width by 500 px.
        GlideApp.with(context)
                .load(imageUrl)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .override(context.resources.displayMetrics.widthPixels, 500)
                .placeholder(depDrawable)
                .error(R.drawable.sch_crack)
                .fitCenter()
                .into(this)
    }
}

/**
 * The extension compiles to a static loadImage(ImageView, String, Drawable), so this plain
 * overload needs another JVM name to avoid a signature clash. Java callers see it as loadImageOf.
 */
@JvmName("loadImageOf")
fun loadImage(img: ImageView, imageUrl: String?, placeHolder: Drawable?) = img.loadImage(imageUrl, placeHolder)

/**
 * Only the first URL of the list is loaded. A null or empty list calls gone() instead.
 */
@BindingAdapter(value = ["imageUrls", "error"], requireAll = false)
fun ImageView.loadImage(imageUrls: List<String>?, placeHolder: Drawable?) {
    if (visibility == View.VISIBLE) {
        if (!imageUrls.isNullOrEmpty()) {
            val depDrawable = CircularProgressDrawable(context)
            depDrawable.strokeWidth = 3f
            depDrawable.centerRadius = 24f
            depDrawable.setColorSchemeColors(ContextCompat.getColor(context, R.color.textColor1))
            depDrawable.start()

            GlideApp.with(context)
                    .load(imageUrls[0])
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .override(context.resources.displayMetrics.widthPixels, 500)
                    .placeholder(depDrawable)
                    .error(R.drawable.sch_crack)
                    .fitCenter()
                    .into(this)
        } else {
            gone()
        }
    }
}

/**
 * Callers choose the pixel size. The spinner shows as the placeholder, and the load fades in with
 * a crossfade.
 */
fun ImageView.loadImage(imageUrl: String, width: Int, height: Int, isCenterCrop: Boolean = true, hasRequestOptions: Boolean? = true) {
    val requestOptions: RequestOptions = RequestOptions()
            .placeholder(R.drawable.blurred_image)
            .centerCrop()
    if (visibility == View.VISIBLE) {
        val depDrawable = CircularProgressDrawable(this.context)
        depDrawable.strokeWidth = 3f
        depDrawable.centerRadius = 18f
        depDrawable.setColorSchemeColors(ContextCompat.getColor(this.context, R.color.textColor1))
        depDrawable.start()

        val req: GlideRequest<Drawable> =
                GlideApp.with(this.context)
                        .load(imageUrl)
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .thumbnail(0.1f)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .override(width, height)
                        .error(R.drawable.sch_crack)
                        .placeholder(depDrawable)

        // A null hasRequestOptions throws NullPointerException at the !! check. With true,
        // blurred_image, center-cropped, is requested as the thumbnail that shows while the full
        // image loads.
        if (hasRequestOptions!!) {
            req.thumbnail(
                    Glide.with(this)
                            .load(R.drawable.blurred_image)
                            .apply(requestOptions)
            )
        }

        // The scaling choice is applied last: true gives centerCrop and false gives fitCenter.
        if (isCenterCrop)
            req.centerCrop().into(this)
        else
            req.fitCenter().into(this)
    }
}

@JvmName("loadImageOf")
fun loadImage(img: ImageView, imageUrl: String, width: Int, height: Int, isCenterCrop: Boolean = true, hasRequestOptions: Boolean? = true) =
        img.loadImage(imageUrl, width, height, isCenterCrop, hasRequestOptions)

/**
 * Unlike the other loaders, this one has no placeholder and uses centerCrop, with the same
 * screen-width by 500 px size.
 */
fun ImageView.loadImage(imageUrl: String?) {
    if (visibility == View.VISIBLE) {
        GlideApp.with(context)
                .load(imageUrl)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .override(context.resources.displayMetrics.widthPixels, 500)
                .error(0)
                .centerCrop()
                .into(this)
    }
}

@BindingAdapter(value = ["roundedImg", "error"], requireAll = false)
fun SelectableRoundedImageView.roundedImage(roundedImg: String?, placeHolder: Drawable?) {
    if (visibility == View.VISIBLE) {
        // asBitmap makes the listener below receive a Bitmap, which is what the listener's type
        // parameter requires.
        GlideApp.with(context)
                .asBitmap()
                .load(roundedImg)
                .fitCenter()
                .listener(object : RequestListener<Bitmap> {
                    // Returning true marks the failure as handled, so Glide does not apply its own
                    // error drawable. The fallback load (the given placeholder, or R.raw.loading),
                    // posted since Glide starts no load inside its callbacks, then owns the view.
                    override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Bitmap>?, isFirstResource: Boolean): Boolean {
                        post { GlideApp.with(context)
                                .load(placeHolder ?: R.raw.loading)
                                .diskCacheStrategy(DiskCacheStrategy.NONE)
                                .fitCenter()
                                .into(this@roundedImage) }

                        return true
                    }

                    // Returning false lets Glide put the loaded bitmap into the view itself.
                    override fun onResourceReady(resource: Bitmap?, model: Any?, target: Target<Bitmap>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean = false
                }).into(this)
    }
}

/**
 * roundedImg is non-null in Kotlin, so a null list from the binding throws at the parameter check
 * before this body runs. An empty list calls gone().
 */
@BindingAdapter(value = ["roundedImgs", "error"], requireAll = false)
fun SelectableRoundedImageView.roundedImage(roundedImg: List<String>, placeHolder: Drawable?) {
    if (visibility == View.VISIBLE) {
        if (roundedImg.isNotEmpty())
            GlideApp.with(context)
                    .asBitmap()
                    .load(roundedImg[0])
                    .fitCenter()
                    .listener(object : RequestListener<Bitmap> {
                        // Same fallback as the single-URL version: the failure is marked handled,
                        // and the placeholder or R.raw.loading is loaded after a post.
                        override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Bitmap>?, isFirstResource: Boolean): Boolean {

                            post { GlideApp.with(context)
                                    .load(placeHolder ?: R.raw.loading)
                                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                                    .fitCenter()
                                    .into(this@roundedImage) }

                            return true
                        }

                        override fun onResourceReady(resource: Bitmap?, model: Any?, target: Target<Bitmap>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean = false
                    }).into(this)
        else
            this.gone()
    }
}

@BindingAdapter(value = ["stringDate"], requireAll = false)
fun TextView.displayDate(date: Long) {
    // date is passed to TimeAgo.using as epoch milliseconds, and the result is a phrase relative
    // to the current time.
    text = TimeAgo.using(date)
}

@BindingAdapter(value = ["pluralize", "count"], requireAll = false)
fun TextView.pluralize(word: String, count: Int?) {
    // The number is shown only when it is positive. For example, count 3 with "book" gives "3
    // books", count 1 gives "1 book", and 0 or null gives "book" alone.
    val countStr = count?.takeIf { it > 0 }?.let { "$it " }.orEmpty()
    val noun = if (count != null && count > 1) English.plural(word) else word
    text = "$countStr$noun"
}

@BindingAdapter(value = ["soloCount"], requireAll = false)
fun TextView.setCount(soloCount: Int?) {
    // A positive count keeps a trailing space, so 5 gives "5 ". Zero, negative and null all give
    // "0".
    val countStr = soloCount?.let { if (it > 0) "$it " else "0" } ?: "0"
    text = countStr
}

@BindingAdapter("loadVideo", requireAll = false)
fun YouTubePlayerView.loadVideo(videoLink: String) {
    // The video id comes from the link. If no id is found, the view calls gone() and no player is
    // initialized.
    val youtubeVideo: String? = YoutubeHelper.extractVideoIdFromUrl(videoLink)
    var youtubePlayer: YouTubePlayer? = null
    if (youtubeVideo.isNullOrBlank()) gone()
    else {
        playerUIController.showFullscreenButton(false)
        // The video is only cued at 0 seconds once the player reports ready. It does not start
        // playing until the user acts.
        initialize(object : YouTubePlayerInitListener {
            override fun onInitSuccess(player: YouTubePlayer) {
                player.addListener(object : AbstractYouTubePlayerListener() {
                    override fun onReady() {
                        youtubePlayer = player
                        youtubePlayer?.cueVideo(youtubeVideo, 0f)
                    }
                })
            }
        }, true)

        // The view is registered as a lifecycle observer only when the context is an
        // AppCompatActivity itself. A wrapped context skips the registration.
        if (context is AppCompatActivity) {
            (context as AppCompatActivity).lifecycle.addObserver(this)
        }
    }
}

@BindingAdapter("loadFileVideo", requireAll = false)
fun ImageView.loadFileVideo(videoFileLink: String?) {
    if (videoFileLink.isNullOrBlank()) gone()
    else {
        // The frame is read on the calling thread before the bitmap is set, and the retriever
        // released. frameAtTime may be null, and setImageBitmap(null) then clears the view.
        val fetchedFrame: Bitmap? = with(MediaMetadataRetriever()) {
            // This overload takes a URL or path plus request headers. The empty map sends no
            // headers.
            setDataSource(videoFileLink, hashMapOf())
            this.frameAtTime.also { release() }
        }
        setImageBitmap(fetchedFrame)
    }
}

@BindingAdapter(value = ["beVisible"], requireAll = false)
fun View.beVisible(condition: Boolean) {
    if (condition) visible() else gone()
}

// Header positions: 1 centers the text, 2 aligns it to the end, 3 to the start.
@BindingAdapter(value = ["headerAlignment"], requireAll = false)
fun View.headerAlignment(position: Int) {
    // Any position other than 1, 2 or 3 leaves the current alignment unchanged.
    when (position) {
        1 -> textAlignment = View.TEXT_ALIGNMENT_CENTER
        2 -> textAlignment = View.TEXT_ALIGNMENT_TEXT_END
        3 -> textAlignment = View.TEXT_ALIGNMENT_TEXT_START
    }
}

@BindingAdapter(value = ["linkify"], requireAll = false)
fun View.linkify(link: String?) {
    // YouTube links and text with no web URL in it call gone(). Because find is used, text like
    // "see example.com" passes, since a match anywhere in the string is enough.
    if (link.isNullOrBlank() || YoutubeHelper.extractVideoIdFromUrl(link) != null || !Patterns.WEB_URL.matcher(link).find())
        gone()
    else
        onClick {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse(link)
            context.startActivity(intent)
        }
}

@BindingAdapter(requireAll = false, value = ["textOrGone"])
fun TextView.textOrGone(txt: String?) {
    // Null or blank text calls gone() and leaves the old text in place.
    if (txt.isNullOrBlank()) gone() else text = txt
}

@BindingAdapter(value = ["isZoomable"], requireAll = false)
fun PhotoView.zoomable(zoomable: Boolean) {
    isZoomable = zoomable
}

@BindingAdapter(requireAll = false, value = ["layoutMargin"])
fun View.setLayoutMargin(margin: Int) {
    // The margin is given in dp and truncated to whole pixels. For example, 3 dp at density 2.625
    // gives 7.875, which becomes 7 px.
    val dpValue = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, margin.toFloat(), resources.displayMetrics).toInt()
    (layoutParams as ViewGroup.MarginLayoutParams).apply {
        setMargins(dpValue, dpValue, dpValue, dpValue)
        // Setting layoutParams again requests a new layout, so the changed margins take effect.
        // Inside apply, this line assigns to the View's property.
        layoutParams = this
    }
}

@BindingAdapter(requireAll = false, value = ["layoutMargins"])
fun View.setLayoutMargins(margins: Margins) {
    (layoutParams as ViewGroup.MarginLayoutParams).apply {
        // Each side of Margins is converted from dp on its own, the same way as in getDpValue.
        setMargins(
                getDpValue(context, margins.left), getDpValue(context, margins.top),
                getDpValue(context, margins.right), getDpValue(context, margins.bottom)
        )
        layoutParams = this
    }
}

@BindingAdapter(requireAll = false, value = ["layoutPaddings"])
fun View.setLayoutPadding(paddings: Paddings) {
    setPadding(
            getDpValue(context, paddings.left), getDpValue(context, paddings.top),
            getDpValue(context, paddings.right), getDpValue(context, paddings.bottom)
    )
}

/**
 * The result is truncated toward zero, not rounded. For example, 1 dp at density 1.5 gives 1 px.
 */
fun getDpValue(context: Context, value: Int): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value.toFloat(), context.resources.displayMetrics).toInt()

/**
 * The string is parsed as a Uri, and null clears the image. The overloads below choose the setter
 * by the type the binding passes.
 */
@BindingAdapter("android:src")
fun ImageView.setImageUri(imageUri: String?) {
    if (imageUri == null) {
        setImageURI(null)
    } else {
        setImageURI(Uri.parse(imageUri))
    }
}

@BindingAdapter("android:src")
fun ImageView.setImageUri(imageUri: Uri) {
    setImageURI(imageUri)
}

@BindingAdapter("android:src")
fun ImageView.setImageDrawable(drawable: Drawable) {
    // Member functions win over extensions with the same signature, so this call reaches the
    // ImageView method and does not recurse. The same holds for setImageResource, setTextColor and
    // setOnTouchListener below.
    setImageDrawable(drawable)
}

@BindingAdapter("android:src")
fun ImageView.setImageResource(resource: Int) {
    setImageResource(resource)
}

@BindingAdapter("app:srcCompat")
fun ImageView.setImageResourceCompat(resource: Int) {
    setImageResource(resource)
}

@BindingAdapter("app:cardBackgroundColor")
fun CardView.setBackgroundColor(color: Int) {
    setCardBackgroundColor(color)
}

@BindingAdapter("android:textColor")
fun TextView.setTextColor(color: Int) {
    setTextColor(color)
}

@BindingAdapter(requireAll = false, value = ["textChanges", "addToDisposable"])
fun EditText.textChanges(consumer: Consumer<String>, disposable: CompositeDisposable?) {

    // skipInitialValue stops the current text from being emitted at bind time. Each later change
    // is emitted only after 350 ms without typing, on RxJava's computation scheduler.
    RxTextView.textChanges(this).skipInitialValue()
            .debounce(350, TimeUnit.MILLISECONDS)
            .map { it.toString().trimStart() }.subscribe(consumer)
            .run { disposable?.let { addTo(it) } }
}

@BindingAdapter(requireAll = false, value = ["onTouch"])
fun View.setOnTouchListener(listener: View.OnTouchListener) {
    setOnTouchListener(listener)
}

@BindingAdapter(requireAll = false, value = ["setChecked"])
fun CheckBox.setChecked(checked: Boolean) {
    isChecked = checked
}

@BindingAdapter(requireAll = false, value = ["android:text"])
fun TextView.setText(string: String?) {

    // Text goes through sanitize() for ordinary TextViews, while a ReadMoreTextView gets the
    // string unchanged. Null sets empty text either way.
    if (this !is ReadMoreTextView) this.text = string?.sanitize()
    else
        this.text = string
}

@BindingAdapter(requireAll = false, value = ["readMoreText"])
fun TextView.addReadMore(string: String?) {

    // Text longer than 240 characters is collapsed, with blue underlined "read more" and "see
    // less" labels that toggle it. The string passes through sanitize() first.
    ReadMoreOption.Builder(this.context)
            .textLength(240)
            .moreLabel("read more")
            .lessLabel("see less")
            .moreLabelColor(Color.BLUE)
            .lessLabelColor(Color.BLUE)
            .labelUnderLine(true)
            .build()
            .addReadMoreTo(this, string?.sanitize())
}
