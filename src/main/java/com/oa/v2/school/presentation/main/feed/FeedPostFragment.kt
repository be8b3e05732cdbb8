/*
 * Runs the screen for writing a new feed post or editing an existing one, where the post can hold
 * a caption, a link preview, a poll, a submission date and one kind of local attachment. Arguments
 * from newInstance pick the feed type, the scope id and, in edit mode, the item being edited.
 * onViewCreated calls initViews, initListeners and initBindings in that order, so the views and
 * controllers exist before the observers start. Fields record what the user has picked, the view
 * model keeps the poll and file flags, and the view's visibility also holds state, because
 * getPollChoices, getPollDate and getSubmissionDate return null while their views are hidden. The
 * submit menu item and onBackPress both build the attachment list from these fields to decide
 * whether the post has content.
 */
package com.oa.v2.school.presentation.main.feed

import android.app.Activity
import android.app.DatePickerDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Patterns
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager

import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.ExoPlayerFactory
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.Timeline
import com.google.android.exoplayer2.source.ExtractorMediaSource
import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.trackselection.TrackSelectionArray
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter
import com.google.android.exoplayer2.util.Util
import com.jakewharton.rxbinding2.widget.RxTextView
import com.oa.v2.school.R
import com.oa.v2.school.common.fadeIn
import com.oa.v2.school.common.fadeOut
import com.oa.v2.school.common.gone
import com.oa.v2.school.common.isVisible
import com.oa.v2.school.common.visible
import com.oa.v2.school.common.sanitize
import com.oa.v2.school.common.log
import com.oa.v2.school.common.coords
import com.oa.v2.school.common.askDialog
import com.oa.v2.school.common.getFileSize
import com.oa.v2.school.common.getSizeFromFilePath
import com.oa.v2.school.common.getTotalFileSize
import com.oa.v2.school.common.loadImage
import com.oa.v2.school.di.OAViewModelFactory
import com.oa.v2.school.domain.entity.AttachFile
import com.oa.v2.school.domain.entity.Audiences
import com.oa.v2.school.domain.entity.FeedItem
import com.oa.v2.school.presentation.common.Response
import com.oa.v2.school.presentation.common.ScreenKeys
import com.oa.v2.school.presentation.controller.FeedLocalImagesController
import com.oa.v2.school.presentation.controller.FeedPostPollController
import com.oa.v2.school.presentation.widget.CircularRevealingFragment
import com.oa.v2.school.presentation.widget.SpacingItemDecoration
import com.oa.v2.school.presentation.widget.VerticalSpacingDecoration
import com.schinizer.rxunfurl.RxUnfurl
import com.schinizer.rxunfurl.model.PreviewData
import com.tbruyelle.rxpermissions2.RxPermissions

import dagger.android.support.AndroidSupportInjection

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo

import java.io.File
import java.text.SimpleDateFormat
import java.util.concurrent.TimeUnit

import javax.inject.Inject

import kotlinx.android.synthetic.main.fragment_feed_post.*

import org.apache.commons.io.FilenameUtils
import org.jetbrains.anko.sdk27.coroutines.onLongClick
import org.joda.time.DateTime
import org.joda.time.DateTimeZone

/**
 * Fragment for composing or editing a post. It receives row edits from the poll and local-image
 * controllers through their callbacks, and it registers itself as the listener of the video
 * player.
 */
class FeedPostFragment : CircularRevealingFragment(),
        FeedLocalImagesController.Callback,
        FeedPostPollController.Callback,
        /**
         * @param
         * 1 - class feed
         * 2 - events feed
         * 0 - news feed
         *
         */
        com.google.android.exoplayer2.Player.EventListener {




    @Inject lateinit var rxPermissions : RxPermissions
    @Inject lateinit var rxUnfurl : RxUnfurl
    @Inject lateinit var viewModelFactory : OAViewModelFactory<FeedPostViewModel>
    /**
     * Created lazily on first use, so it must not be read before onAttach has run injection and
     * set viewModelFactory.
     */
    private val viewModel by lazy { ViewModelProviders.of(this, viewModelFactory).get(FeedPostViewModel::class.java) }
    /**
     * Built by createBandwidthMeter on first access.
     */
    private val bandwidthMeter : DefaultBandwidthMeter by lazy { createBandwidthMeter() }
    private var player : SimpleExoPlayer? = null

    /**
     * Starts with two empty choices, so a poll that is shown but left untouched makes
     * getPollChoices return null and the post is rejected as invalid.
     */
    internal val pollChoices = arrayListOf("", "")
    /**
     * Lazily built with mainActivity!!, so first access throws if the fragment is not attached to
     * the main activity.
     */
    internal val pollController : FeedPostPollController by lazy { FeedPostPollController(mainActivity!!, this) }
    private val localImagesSelected = arrayListOf<String>()
    /**
     * Set to false when the chosen photos are too large in total, and submission is then blocked.
     * It is recomputed on each photo pick and removal, and it is reset to true when a file or
     * video replaces the photos.
     */
    private var isImageSizeValid : Boolean = true
    private val localImagesController : FeedLocalImagesController by lazy {  FeedLocalImagesController(mainActivity!!, this) }
    /**
     * Link previews cached by URL, filled by the caption text subscription.
     */
    internal val linkPreviews : HashMap<String, PreviewData> = hashMapOf()
    private val disposable : CompositeDisposable = CompositeDisposable()
    /**
     * first holds the latest preview and second says whether it is attached. The initial value has
     * an empty URL, so getLink returns null until a real preview arrives.
     */
    private var activeLink : Pair<PreviewData, Boolean> = Pair(PreviewData(), true)
    internal val timeZone : DateTimeZone = DateTimeZone.forID("Asia/Manila")
    /**
     * The poll end and the submission date both default to one hour after the fragment is created,
     * in the fixed zone above.
     */
    internal var pollDate : DateTime = DateTime(timeZone).plusHours(1)
    internal var submissionDate : DateTime = DateTime(timeZone).plusHours(1)
    private val localFilesSelected = arrayListOf<String>()
    private val localVideosSelected = arrayListOf<String>()
    private var audiences : Audiences? = null
    /**
     * When true, getSubmissionDate sends "1" instead of a formatted date. Toggling the poll resets
     * it.
     */
    internal var anytime = false
    /**
     * A non-null item puts the screen in edit mode, as isEditMode shows.
     */
    private val feedItem : FeedItem? by lazy { arguments?.getParcelable<FeedItem>("feedItem") }
    /**
     * Reading this throws if the fragment has no arguments. 0 means no id was given, and any other
     * value hides the audience picker and scopes class and event feed requests.
     */
    private val id : Long by lazy { arguments!!.getLong("id", 0L) }
    internal val type : Int by lazy { arguments!!.getInt("type") }
    /**
     * In edit mode, while this is true and anytime is false, no submission date is sent.
     */
    internal var isDateRemain = true
    /**
     * Guards against double submission. It is set when posting starts and cleared on a validation
     * failure or when hasPostedLiveData emits.
     */
    private var isPosting = false
    var isUserVoted = false

    /**
     * Request codes matched against requestCode in onActivityResult to tell the file, photo and
     * video pickers apart.
     */
    val REQUEST_FILE = 111
    val REQUEST_PHOTO = 222
    private val REQUEST_VIDEO = 333


    companion object {
        /**
         * Stores the reveal centre (read back by getCX and getCY), the feed type and, if given,
         * the edited item and scope id. Omitting id leaves the id field at 0.
         */
        fun newInstance(cx : Int, cy : Int, type: Int, id : Long? = null, item : FeedItem? = null) : FeedPostFragment {
            return FeedPostFragment()
                    .apply {
                        arguments = Bundle().apply {
                            putInt("cx", cx)
                            putInt("cy", cy)
                            putInt("type", type)
                            if (item != null) putParcelable("feedItem", item)
                            if(id != null) putLong("id", id)
                        }
                    }
        }

        const val NEWSFEED = 0
        const val CLASSFEED = 1
        const val EVENTFEED = 2


        /**
         * Office and PDF document extensions.
         */
        val ACCEPTED_MIME = arrayOf("doc", "docx", "xls", "xlsx", "ppt", "pptx", "pdf")
    }

    override fun onAttach(context : Context) {
        AndroidSupportInjection.inject(this)
        super.onAttach(context)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Needed so the submit item is created through onCreateOptionsMenu and
        // onPrepareOptionsMenu.
        setHasOptionsMenu(true)
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater : LayoutInflater, container : ViewGroup?, savedInstanceState : Bundle?) : View? {

        mainActivity?.navigator?.setToolbarTitle(if (isEditMode()) "Update a Post" else "Create a Post")

        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onViewCreated(view : View, savedInstanceState : Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViews()
        initListeners()
        initBindings()

        // Class and event feeds ask for audiences scoped to id. The news feed passes null.
        viewModel.getAudiences(if (type == CLASSFEED || type == EVENTFEED) id else null, null)

        // Submission, meet and forms buttons exist only for the class feed.
        if (type != CLASSFEED) {
            imgbtn_feed_post_reqsub.gone()
            imgbtn_feed_post_gmeet.gone()
            imgbtn_feed_post_gdocs.gone()
        }
        else {

            if (viewModel.hasNoAccessPoll()) {
                imgbtn_feed_post_poll.gone()
                imgbtn_feed_post_reqsub.gone()
                imgbtn_feed_post_gdocs.gone()
                imgbtn_feed_post_gmeet.gone()
            }

            // initViews hid the submission button in edit mode, and it is shown again here when
            // the edited post already has a submission date. parse throws ParseException if the
            // stored string does not match the yyyy-MM-dd HH:mm:ss pattern.
            if (isEditMode() && !feedItem?.submissionDate.isNullOrBlank()) {
                imgbtn_feed_post_reqsub.visible()
                val apiFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                val displayFormat = SimpleDateFormat("MMM dd, yyyy hh:mm:ss a")
                // A submission value of 1 is shown as "Anytime", which mirrors getSubmissionDate
                // sending "1" when anytime is set.
                val formattedDate = if (feedItem?.submission == 1L)
                    "Anytime"
                else displayFormat.format(apiFormat.parse(feedItem?.submissionDate))
                tv_reqsub.visible()
                tv_reqsub.text = "Date of Submission: $formattedDate"
            }
        }
    }


    override fun onDestroyView() {
        // clear leaves the container usable if the view is recreated. onDestroy uses dispose for
        // the final teardown. The player is made again with the view, so this one is released.
        disposable.clear()
        player?.release()
        player = null
        super.onDestroyView()
    }

    /**
     * Pairs with addFragRef in initViews. The player is usually already null here after
     * onDestroyView, so the safe call then does nothing.
     */
    override fun onDestroy() {
        mainActivity?.removeFragRef("FeedPostFragment")
        disposable.dispose()
        player?.stop()
        super.onDestroy()
    }

    /**
     * Playback is stopped, not released, so the player can be prepared again while the view lives.
     */
    override fun onPause() {
        super.onPause()
        releaseVideo()
    }


    /**
     * Registers the fragment with the activity, fills the author header, sets up both lists and,
     * in edit mode, loads the edited post into the form.
     */
    private fun initViews() {
        mainActivity?.addFragRef("FeedPostFragment", this)
        loadImage(img_feed_post_avatar, viewModel.feedPostAvatar, null)
        img_feed_post_name.text = viewModel.feedPostName?.sanitize()

        rcv_local_image.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)
        rcv_local_image.addItemDecoration(SpacingItemDecoration(space = 5, padLeft = 2, padRight = 2, padBottom = 5))
        rcv_poll_editable.layoutManager = LinearLayoutManager(activity)
        rcv_poll_editable.addItemDecoration(VerticalSpacingDecoration(space = 5))

        // A new player is created with each view and released in onDestroyView, so the two calls
        // must stay paired.
        player = ExoPlayerFactory.newSimpleInstance(
                DefaultRenderersFactory(mainActivity!!),
                com.google.android.exoplayer2.trackselection.DefaultTrackSelector(),
                com.google.android.exoplayer2.DefaultLoadControl())

        player?.addListener(this)

        if (id != 0L)
            txt_audience.gone()

        // Editing hides every composer button, so only the caption and an existing poll can
        // change.
        if (isEditMode()) {
            imgbtn_feed_post_poll.gone()
            imgbtn_feed_attachments.gone()
            imgbtn_feed_post_user.gone()
            imgbtn_feed_post_reqsub.gone()
            imgbtn_feed_post_gmeet.gone()
            imgbtn_feed_post_gdocs.gone()

            edt_post_caption.setText(feedItem?.post?.sanitize())

            // The !! throws if the edited item has no poll list. An empty list leaves the poll
            // hidden.
            if (feedItem?.poll!!.isNotEmpty()) {
                rcv_poll_editable.visible()
                viewModel.hasPollLiveData.value = true
                pollChoices.clear()

                // Any choice with a non-empty userVote marks the poll as voted.
                feedItem?.poll?.forEach {
                    if(it.userVote!!.isNotEmpty())
                        isUserVoted = true
                }

                // Choices are copied in for editing only when nobody has voted. Otherwise
                // pollChoices stays empty and the caption is locked.
                if (!isUserVoted){
                    feedItem?.poll?.forEach {
                        pollChoices.add(it.choices!!.sanitize())
                    }
                }
                else
                {
                    edt_post_caption.isEnabled = false
                }

                pollController.cancelPendingModelBuild()
                // pollEnd holds seconds, so it is multiplied by 1000 for DateTime's milliseconds.
                // A missing value gives 0, which is the epoch.
                pollController.setData(pollChoices,
                        DateTime((feedItem?.pollEnd?.toLong() ?: 0L) * 1000).toString("MMMM dd, yyyy hh:mm aa"),
                        hasVoted = isUserVoted
                )
            }

            // Audiences matched by audienceFilter are removed before the label is built.
            var audienceList = feedItem?.audience?.let { ArrayList(it) }
            audienceList?.removeAll(audienceFilter())
            log("audience is $audienceList")

            // Runs only before audiencesLiveData has delivered, because audiences is still null
            // then.
            if (audienceList != null && !audienceList.isNullOrEmpty() && audiences == null) {

                val audString = StringBuilder()

                // The separator goes after every name except the last, so names A, B and C become
                // "A & B & C".
                audienceList?.forEachIndexed { ix, audience ->
                    audString.append(audience.name)
                    if (ix < audienceList.size - 1)
                        audString.append(" & ")
                }

                viewModel.setSelectedAudience(audienceList?.toList())
                viewModel.audienceLabelLiveData.value = Response.success(audString.toString())
            }

        }
    }

    private fun initListeners() {

        // Poll and file attachment are exclusive, so opening or closing the poll drops any chosen
        // file and hides the submission label, then toggles the poll list and records the state in
        // the view model.
        imgbtn_feed_post_poll.setOnClickListener {

            anytime = false

            tv_reqsub.gone()

            localFilesSelected.clear()
            cv_file_container.gone()
            viewModel.hasFileLiveData.value = false

            if (rcv_poll_editable.isVisible()) {
                rcv_poll_editable.fadeOut()
                viewModel.hasPollLiveData.value = false
            }
            else {
                rcv_poll_editable.fadeIn()
                viewModel.hasPollLiveData.value = true
            }
        }

        // Clearing second makes getLink return null. The preview subscription sets it back if the
        // same link is typed again.
        imgbtn_cancel_link.setOnClickListener {
            activeLink = activeLink.copy(second = false)
            cv_link_container.fadeOut()
        }
        imgbtn_cancel_video.setOnClickListener {
            localVideosSelected.clear()
            player?.stop()
            cv_video_container.fadeOut()
        }

        imgbtn_feed_post_gdocs.setOnClickListener {

            mainActivity!!.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://docs.google.com/forms/u/0/")))
        }

        imgbtn_feed_post_gmeet.setOnClickListener {

            mainActivity!!.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://meet.google.com/")))
        }

        // Drops the chosen file and hides its card and counter, and hasFileLiveData goes false so
        // observers stop restoring the file card.
        imgbtn_cancel_file.setOnClickListener {

            localFilesSelected.clear()
            countSelectedFiles(localFilesSelected)
            cv_file_container.fadeOut()
            viewModel.hasFileLiveData.value = false
        }

        // Passes the current audience data and label to the audience screen, which opens from the
        // tapped view's coordinates.
        txt_audience.setOnClickListener {
            mainActivity?.navigator?.goTo(ScreenKeys.TAG_AUDIENCE, coords(it).x, coords(it).y, audiences?.audience, txt_audience.text.toString())
        }

        imgbtn_feed_attachments.setOnClickListener(attachmentsClickListener(this))
        imgbtn_feed_post_reqsub.setOnClickListener (reqsubClickListener(this))
        initTooltips()
    }

    private fun initBindings() {
        rcv_poll_editable.setController(pollController)

        if (!isEditMode())
            // A new post starts its poll list from the two blank choices. In edit mode initViews
            // already supplied the data.
            pollController.setData(pollChoices, pollDate.toString("MMM dd, yyyy hh:mm:ss a"), false)

        rcv_local_image.setController(localImagesController)

        if (!isEditMode())
            // Link previews exist only for new posts. The caption must be only a URL, because
            // matches tests the whole text. Input is debounced by 1 second, and switchMap drops a
            // preview request still in flight when newer text arrives. The disposable is cleared
            // in onDestroyView.
            RxTextView.textChanges(edt_post_caption)
                    .debounce(1000, TimeUnit.MILLISECONDS)
                    .filter { it.isNotBlank() }
                    .filter { !cv_link_container.isVisible() && Patterns.WEB_URL.matcher(it).matches() }
                    .map(urlMapper(isWWW = true))
                    .filter(nonBlankUrlFilter())
                    .switchMap(previewSwitcher(scope = this))
                    .subscribe {

                        pgb_link.fadeOut()

                        // The same preview with its card still shown needs no update.
                        if ((it == activeLink.first) && cv_link_container.isVisible())
                            return@subscribe

                        if (it.url.isNotBlank()) {

                            // second is true when this preview differs from the previous one, or when
                            // its card is shown again. getLink sends the link only while second is true.
                            activeLink = activeLink.copy(it, it != activeLink.first)

                            // If the user pastes link A, second is true, it is cached and shown.
                            // Cancelling sets second false and hides the card. Typing A again
                            // gives an equal preview, so the copy leaves second false and the else
                            // branch marks it attached and shows it again.
                            if (activeLink.second) {
                                linkPreviews[it.url] = it
                                if (!cv_link_container.isVisible())
                                    handleLink(it)
                            }
                            else {
                                activeLink = activeLink.copy(second = true)
                                handleLink(it)
                            }
                        }
                        else {
                            // A preview without a URL removes any shown card.
                            cv_link_container.fadeOut()
                        }
                    }
                    .addTo(disposable)

        viewModel.progressLiveData.observe(viewLifecycleOwner, getProgressObserver())
        // Any non-null result ends the posting state so the button works again. Only success
        // closes the screen.
        viewModel.hasPostedLiveData.observe(viewLifecycleOwner, Observer {
            if (it != null) {
                isPosting = false

                if (it)
                    mainActivity?.navigator?.forceBack()
            }
        })

        // Reapplies the poll and file state held in the view model. first() throws if
        // hasFileLiveData is true while localFilesSelected is empty.
        viewModel.audiencesLiveData.observe(viewLifecycleOwner, Observer {
            audiences = it?.data

            if (viewModel.hasPollLiveData.value == true)
                rcv_poll_editable.visible()

            if (viewModel.hasFileLiveData.value == true) {
                handleFile(localFilesSelected.first())
            }
        })

        viewModel.audienceLabelLiveData.observe(viewLifecycleOwner, Observer {
            // Null or empty label data is shown as "Public".
            txt_audience.text = if (it?.data.isNullOrEmpty()) "Public" else it?.data
        })
        viewModel.postPromptLiveData.observe(viewLifecycleOwner, Observer {

            if (it != null && it.isNotBlank() )
            Toast.makeText(requireActivity(), it, Toast.LENGTH_SHORT).show()
        })
    }

    /**
     * Each accepted pick clears the other attachment kinds, so at most one kind is sent. A file or
     * video pick keeps only the first path. Sizes are checked against 51200000 bytes with >=, so
     * exactly 51,200,000 is refused and 51,199,999 is accepted. An unknown size counts as 0 and
     * passes.
     */
    override fun onActivityResult(requestCode : Int, resultCode : Int, data : Intent?) {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_FILE) {
                val selectedFiles = data?.getStringArrayListExtra("SELECTED_DOCS")
                selectedFiles?.firstOrNull()?.let {
                    var filesize = getSizeFromFilePath(it)
                    if ((filesize ?: 0L) >= 51200000) {
                        Toast.makeText(requireActivity(), "Cannot attach a file size exceeding 50MB.", Toast.LENGTH_SHORT).show()
                    }
                    else {
                        handleFile(it)
                        localImagesSelected.clear()
                        isImageSizeValid = true
                        localFilesSelected.add(it)
                        localVideosSelected.clear()
                        countSelectedFiles(localFilesSelected)
                        cv_video_container.gone()
                        rcv_poll_editable.gone()
                        viewModel.hasPollLiveData.value = false
                    }
                }

            } else
            if (requestCode == REQUEST_PHOTO){
                // New photos replace the earlier selection. Unlike a file or video pick, this
                // branch leaves the poll as it is.
                val selectedPhotos = data?.getStringArrayListExtra("SELECTED_PHOTOS")
                localImagesSelected.clear()
                localVideosSelected.clear()
                localFilesSelected.clear()
                viewModel.hasFileLiveData.value = false

                if (selectedPhotos != null) {
                    localImagesSelected.addAll(selectedPhotos)
                }

                localImagesController.setData(localImagesSelected)

                cv_file_container.gone()
                cv_video_container.gone()
                rcv_local_image.fadeIn()

                isImageSizeValid = true
                // The photos are still shown when they are too large in total. Only
                // isImageSizeValid blocks submission until onRemove brings the total under the
                // limit.
                val filesize = getTotalFileSize(selectedPhotos)
                if ((filesize ?: 0L) >= 51200000) {
                    isImageSizeValid = false
                    Toast.makeText(requireActivity(), "Total size of attachments must not exceed 50 MB.", Toast.LENGTH_SHORT).show()
                }

            } else
            if (requestCode == REQUEST_VIDEO){
                val selectedVideos = data?.getStringArrayListExtra("SELECTED_PHOTOS")
                selectedVideos?.firstOrNull()?.let{
                    var filesize = getSizeFromFilePath(it)
                    if ((filesize ?: 0L) >= 51200000) {
                        Toast.makeText(requireActivity(), "Cannot attach a video exceeding 50MB.", Toast.LENGTH_SHORT).show()
                    }
                    else {
                        handleVideo(it)
                        localFilesSelected.clear()
                        viewModel.hasFileLiveData.value = false
                        localImagesSelected.clear()
                        isImageSizeValid = true
                        localVideosSelected.add(it)
                        cv_file_container.gone()
                        rcv_poll_editable.gone()
                        viewModel.hasPollLiveData.value = false
                    }
                }
            }
        }
    }




    /**
     * The subscription emits after debounce, which runs off the main thread by default in RxJava,
     * so view updates are posted to the UI thread. A preview without images loads an empty source.
     */
    private fun handleLink(link : PreviewData?) {
        mainActivity?.runOnUiThread {
            loadImage(img_link, if (link != null && !link.images.isNullOrEmpty()) link.images?.first()?.source else "", null)
            txt_link_title.text = link?.title?.sanitize()
            txt_link_desc.text = link?.description?.sanitize()
            cv_link_container.fadeIn()
        }
    }

    /**
     * The icon is chosen by the lowercased extension, so "Report.PDF" maps to "pdf", and an
     * unknown extension gets the generic icon. A blank path changes nothing. Otherwise the card is
     * shown and hasFileLiveData becomes true.
     */
    private fun handleFile(path : String?) {
        if (!path.isNullOrBlank()) {
            val ext = FilenameUtils.getExtension(path)
            when (ext.toLowerCase()) {
                "pdf" -> img_file.setImageResource(R.drawable.file_pdf_box)
                "doc" -> img_file.setImageResource(R.drawable.file_word_box)
                "docx" -> img_file.setImageResource(R.drawable.file_word_box)
                "ppt" -> img_file.setImageResource(R.drawable.file_powerpoint_box)
                "pptx" -> img_file.setImageResource(R.drawable.file_powerpoint_box)
                "xls" -> img_file.setImageResource(R.drawable.file_excel_box)
                "xlsx" -> img_file.setImageResource(R.drawable.file_excel_box)
                "txt" -> img_file.setImageResource(R.drawable.file_text_box)
                else -> img_file.setImageResource(R.drawable.file)
            }
            txt_filename.text = File(path).name.sanitize()
            txt_filesize.text = getFileSize(getSizeFromFilePath(path) ?: 0L)
            cv_file_container.fadeIn()
            viewModel.hasFileLiveData.value = true
        }
    }

    /**
     * Builds a media source from the local file URI and prepares the player made in initViews,
     * then binds that player to the video view. If the player is null, nothing is prepared.
     */
    private fun handleVideo(path : String) {
        log("VIDEO PATH $path")
        val videoFile = File(path)
        val uri = Uri.fromFile(videoFile)
        val dataSourceFactory = com.google.android.exoplayer2.upstream.DefaultDataSourceFactory(mainActivity!!, Util.getUserAgent(mainActivity!!, "OA DEV"))
        val videoSourceFactory = ExtractorMediaSource.Factory(dataSourceFactory)

        val videoSource = videoSourceFactory.createMediaSource(uri)
        player?.prepare(videoSource)
        plr_feed_video.player = player
        txt_video_name.text = videoFile.name.sanitize()
        txt_video_size.text = getFileSize(getSizeFromFilePath(path) ?: 0L)
        cv_video_container.fadeIn()
    }

    private fun releaseVideo() {
        player?.stop()
    }

    /**
     * Handles tooltip
     */
    private fun initTooltips() {
        // Long-pressing any composer button shows its tooltip, and returning true consumes the
        // press.
        listOf(
                imgbtn_feed_attachments,
                imgbtn_feed_post_poll,
                imgbtn_feed_post_user,
                imgbtn_feed_post_reqsub,
                imgbtn_feed_post_gdocs,
                imgbtn_feed_post_gmeet).forEach {
            it.onLongClick(returnValue = true, handler = tooltipListener(null, this))
        }
    }

    override fun getRootLayout() : Int = R.layout.fragment_feed_post

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        // Set each time the menu is prepared, so the label follows edit mode.
        menu.findItem(R.id.menu_home_feed_post_submit)?.title = if (isEditMode()) "Update" else "Post"
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // Removes items added by other menus before inflating this screen's menu.
        menu.clear()
        inflater.inflate(R.menu.menu_feed_post_fragment, menu)
    }

    /**
     * Every path returns true, so every menu item is consumed here. The isPosting check ignores
     * taps while a post is under way.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item?.itemId == R.id.menu_home_feed_post_submit && !isPosting) {
            isPosting = true

            // Only one kind is attached, chosen in the order files, images, videos, which matches
            // the exclusivity kept in onActivityResult.
            var attachFile = ArrayList<AttachFile>()
            if (localFilesSelected.isNotEmpty())
                for (file in localFilesSelected)
                attachFile.add(AttachFile(file, "file"))
            else if (localImagesSelected.isNotEmpty())
                        for (image in localImagesSelected)
                            attachFile.add(AttachFile(image, "image"))
                        else if (localVideosSelected.isNotEmpty())
                            for (video in localVideosSelected)
                                attachFile.add(AttachFile(video, "video"))

            if (!isImageSizeValid) {
                Toast.makeText(requireActivity(), "Total size of attachments must not exceed 50 MB.", Toast.LENGTH_SHORT).show()
                isPosting = false
                return true
            }

            // A shown poll with a blank choice makes the post invalid
            if ((edt_post_caption.text.isNotBlank() || getLink() != null || getPollChoices() != null || getPollDate() != null || !attachFile.isEmpty())
                    && !(getPollChoices() == null && rcv_poll_editable.isShown)) {

                // Choices "Yes" and "Yes" pass the check above but stop here.
                if (hasDuplicate(pollChoices) && rcv_poll_editable.isShown) {
                    Toast.makeText(requireActivity(), "Duplicate poll choices", Toast.LENGTH_SHORT).show()
                    isPosting = false
                    return true
                }

                // The edited item's id is sent in edit mode. Class and event feeds also send the
                // scope id, and an empty attachment list is sent as null.
                viewModel.postFeed(if (isEditMode()) feedItem?.id else null, if (type == CLASSFEED || type == EVENTFEED) id else null, edt_post_caption.text.toString(),
                        getLink(), getPollChoices(), getPollDate(), getSubmissionDate(), if(attachFile.isEmpty()) null else attachFile)
            } else {
                Toast.makeText(requireActivity(), "Invalid post.", Toast.LENGTH_SHORT).show()
                isPosting = false
            }
        }
        return true
    }

    /**
     * Removes a photo at the controller's index. The size is checked before removal so the list
     * fades out when its last photo goes.
     */
    override fun onRemove(index: Int) {

        if (localImagesSelected.size == 1)
            rcv_local_image.fadeOut()

        localImagesSelected.removeAt(index)
        localImagesController.setData(localImagesSelected)

        val filesize = getTotalFileSize(localImagesSelected)
        // The total is recomputed over the remaining photos, so removing enough of them lets
        // posting go ahead.
        isImageSizeValid = (filesize ?: 0L) < 51200000
    }

    /**
     * HashSet.add returns false for a value already seen, so the first repeat ends the scan.
     * Comparison is exact and case-sensitive, so "a" and "A" are different, and an empty list has
     * no duplicates.
     */
    fun hasDuplicate(items: ArrayList<String>): Boolean {
        val set = HashSet<String>()
        for (item in items) {
            if (!set.add(item)) {
                return true
            }
        }

        return false
    }


    /**
     * Hides the counter when the list is empty and otherwise shows the number of entries.
     */
    private fun countSelectedFiles(files : List<String>) {
        if (files.isEmpty())
            txt_local_images_count.fadeOut()
        else {
            txt_local_images_count.setAnimatedText(files.size.toString())
            txt_local_images_count.fadeIn()
        }
    }

    /**
     * Joins the poll choices with the "this_is_space" separator token.
     */
    private fun getPollChoices() : String? {
        if (!rcv_poll_editable.isShown) return null
        pollChoices.forEach {
            if (it.isBlank()) return null
        }

        // Choices "Red" and "Blue" give "Redthis_is_spaceBlue". The separator is added before
        // every element except the first.
        return pollChoices.foldIndexed("") { ix, acc, value -> acc + (if (ix == 0) "" else "this_is_space") + value }
    }

    private fun getLink() : PreviewData? {
        // Needs both the attached flag and a non-blank URL, so the initial empty preview never
        // counts.
        return if (activeLink.second && activeLink.first.url.isNotBlank()) activeLink.first else null
    }

    private fun getPollDate() : String? {
        if (!rcv_poll_editable.isShown) return null
        // The poll end goes out in this format while the list is shown, which differs from the
        // format given to the controller.
        return pollDate.toString("MM/dd/yyyy hh:mm a")
    }

    private fun getSubmissionDate() : String? {
        if ( !tv_reqsub.isShown) return null
        // Null while the label is hidden. When the label is shown, an edit keeping its date sends
        // null, anytime sends "1", and otherwise the formatted submission date is sent.
        return if (isEditMode() && isDateRemain && !anytime) null else if (anytime) "1" else submissionDate.toString("MMMM dd, yyyy hh:mm a")
    }

    override fun setText(index : Int, text : String) {
        // Called by the poll controller as a row's text changes. The index must fall within
        // pollChoices.
        pollChoices[index] = text
    }

    /**
     * Pending builds are cancelled before each setData so the list is rebuilt from the current
     * choices.
     */
    override fun addPoll() {
        pollChoices.add("")

        pollController.cancelPendingModelBuild()
        pollController.setData(pollChoices, pollDate.toString("MMM dd, yyyy hh:mm:ss a"), false)
    }

    override fun remove(index : Int) {
        // The index comes from the poll controller and must fall within pollChoices.
        pollChoices.removeAt(index)

        pollController.cancelPendingModelBuild()
        pollController.setData(pollChoices, pollDate.toString("MMM dd, yyyy hh:mm:ss a"), false)
    }

    /**
     * DatePickerDialog counts months from 0 and Joda from 1, so a pollDate in March (3) opens the
     * dialog at 2. The chosen value is handled by pollDateListener.
     */
    override fun setDate() {
        context?.let {
            DatePickerDialog(
                    it,
                    pollDateListener(it, this),
                    pollDate.year,
                    pollDate.monthOfYear - 1,
                    pollDate.dayOfMonth
            ).show()
        }
    }

    /**
     * Same month conversion as setDate, for the submission date, with the result handled by
     * submissionDateListener.
     */
    internal fun requireSubmission() {
        context?.let {
            DatePickerDialog(
                    it,
                    submissionDateListener(it, this),
                    submissionDate.year,
                    submissionDate.monthOfYear - 1,
                    submissionDate.dayOfMonth
            ).show()
        }
    }

    /**
     * Missing arguments give 0 for the reveal centre.
     */
    override fun getCX() : Int = arguments?.getInt("cx") ?: 0
    override fun getCY() : Int = arguments?.getInt("cy") ?: 0

    internal fun isEditMode() = feedItem != null

    /**
     * Uses the same content test as submission and asks before discarding. An open poll counts as
     * a change even when its choices are blank, because getPollDate is non-null while it is shown.
     */
    fun onBackPress() {

        var attachFile = ArrayList<AttachFile>()
        if (localFilesSelected.isNotEmpty())
            for (file in localFilesSelected)
                attachFile.add(AttachFile(file, "file"))
        else if (localImagesSelected.isNotEmpty())
            for (image in localImagesSelected)
                attachFile.add(AttachFile(image, "image"))
        else if (localVideosSelected.isNotEmpty())
            for (video in localVideosSelected)
                attachFile.add(AttachFile(video, "video"))

        if (!edt_post_caption.text.isBlank() || getLink() != null || getPollChoices() != null || getPollDate() != null || !attachFile.isEmpty()) {
            askDialog(this,
                    message = "Are you sure you want to discard your changes?",
                    callback = { mainActivity?.navigator?.back() },
                    title = "Discard Changes",
                    okBtnLabel = "Discard Changes",
                    cancelBtnLabel = "Cancel")
        } else {
            mainActivity?.navigator?.back()
        }
    }

    /**
     * Player listeners
     */
    override fun onLoadingChanged(isLoading: Boolean) { }
    /**
     * These callbacks are empty, so player events have no effect on the screen.
     */
    override fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters) { }
    override fun onPlayerError(error: ExoPlaybackException) { }
    override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) { }
    override fun onPositionDiscontinuity(reason: Int) { }
    override fun onRepeatModeChanged(repeatMode: Int) { }
    override fun onSeekProcessed() { }
    override fun onShuffleModeEnabledChanged(shuffleModeEnabled: Boolean) { }
    override fun onTimelineChanged(timeline: Timeline, manifest: Any?, reason: Int) { }
    override fun onTracksChanged(trackGroups: TrackGroupArray, trackSelections: TrackSelectionArray) { }
}
