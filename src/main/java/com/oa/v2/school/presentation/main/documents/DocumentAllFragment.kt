/*
 * Shows the document list as a scrolling grid and lets the user search, refresh, open, download,
 * create folders and upload files or photos. Loading goes through DocumentAllViewModel: the
 * fragment asks for pages, and its LiveData observers rebuild documentItemList and push a sorted
 * copy to ItemDocumentController along with the isLoading and hasCompleted flags. Those two flags,
 * together with filter, form the shared state that gates the endless-scroll listener, and
 * onRefresh and onFilter reset them before asking again. onViewCreated must run initViews before
 * initListeners, because the scroll listener casts the layout manager that initViews installs. An
 * upload passes through a permission request, a bottom-sheet picker and onActivityResult before it
 * reaches the view model.
 */
package com.oa.v2.school.presentation.main.documents

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.Toast
import android.widget.Toast.LENGTH_SHORT
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.github.zawadz88.materialpopupmenu.popupMenu
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.oa.v2.school.R
import com.oa.v2.school.common.gone
import com.oa.v2.school.common.inputDialog
import com.oa.v2.school.common.visible
import com.oa.v2.school.common.coords
import com.oa.v2.school.common.getMimeType
import com.oa.v2.school.common.getTotalFileSize
import com.oa.v2.school.common.textChanges
import com.oa.v2.school.di.OAViewModelFactory
import com.oa.v2.school.domain.entity.DocumentList
import com.oa.v2.school.presentation.common.BaseFragment
import com.oa.v2.school.presentation.common.Response
import com.oa.v2.school.presentation.common.ResponseList
import com.oa.v2.school.presentation.common.ScreenKeys
import com.oa.v2.school.presentation.common.Status
import com.oa.v2.school.presentation.controller.ItemDocumentController
import com.oa.v2.school.presentation.widget.EndlessRecyclerViewScrollListener
import com.oa.v2.school.presentation.widget.GridItemOffsetDecoration
import com.tbruyelle.rxpermissions2.RxPermissions
import dagger.android.support.AndroidSupportInjection
import droidninja.filepicker.FilePickerBuilder
import io.reactivex.disposables.CompositeDisposable
import javax.inject.Inject
import kotlinx.android.synthetic.main.fragment_document_all.*
import org.apache.commons.io.FilenameUtils

/**
 * Serves as the controller's item callback and as the swipe-to-refresh listener, so taps, long
 * presses and pull-down all arrive here.
 */
class DocumentAllFragment @Inject constructor() : BaseFragment(),
        ItemDocumentController.Callback,
        SwipeRefreshLayout.OnRefreshListener {

    companion object {
        /**
         * Builds a fragment with no arguments; all state starts from the field defaults below.
         */
        fun newInstance(): DocumentAllFragment {
            return DocumentAllFragment()
        }
    }

    /**
     * Injected in onAttach before the lazy viewModel is first read, so the provider exists when
     * the view model is built.
     */
    @Inject
    lateinit var viewModelFactory: OAViewModelFactory<DocumentAllViewModel>

    /**
     * Scoped to this fragment, so the same instance and its LiveData outlive view recreation.
     */
    private val viewModel: DocumentAllViewModel by lazy {
        ViewModelProviders.of(this, viewModelFactory).get(DocumentAllViewModel::class.java)
    }

    /**
     * Used only to ask for camera and storage access before the upload sheet opens.
     */
    @Inject
    lateinit var rxPermissions: RxPermissions

    /**
     * Created on first use in initViews; getMainActivity() must be non-null at that point or the
     * !! throws.
     */
    private val controller by lazy { ItemDocumentController(getMainActivity()!!, this) }
    /**
     * Documents in the order the view model delivered them, while updateData sorts a copy for
     * display. The field outlives the view, so onViewCreated skips the first fetch when it is not
     * empty.
     */
    private var documentItemList: ArrayList<DocumentList> = arrayListOf()

    private var disposable: CompositeDisposable = CompositeDisposable()

    /**
     * Paths last picked as photos. They are given back to the picker as its preselection and
     * cleared when an upload message arrives.
     */
    private val localImagesSelected = ArrayList<String>()
    /**
     * The same for paths picked through the file picker.
     */
    private val localFileSelected = ArrayList<String>()
    private var attachDocument = HashMap<String, Int>()
    /**
     * True from a LOADING status until the next result; it stops onLoadMore from sending
     * overlapping page requests.
     */
    private var isLoading = false
    /**
     * Kept so onRefresh and onFilter can reset its paging state.
     */
    private var scrollListener: EndlessRecyclerViewScrollListener? = null
    /**
     * Set from hasCompletedData; once true, scrolling asks for no more pages until a refresh or a
     * new search clears it.
     */
    private var hasCompleted = false
    /**
     * Current search text, sent with every page request so that paging and refresh stay within the
     * search results.
     */
    private var filter: String = ""
    /**
     * Never changed from true here. It picks the layout manager and scroll listener and is passed
     * to the controller and the folder screen.
     */
    private var isGrid = true
    /**
     * Held so onActivityResult can dismiss the sheet once an upload starts.
     */
    private var bottomSheetDialog: BottomSheetDialog? = null
    /**
     * Request codes that tell the two picker results apart in onActivityResult.
     */
    private val REQUEST_FILE = 111
    private val REQUEST_PHOTO = 222

    /**
     * On DEFAULT and SUCCESS the list is rebuilt from the whole delivered data rather than
     * appended to, so that data is treated as the full list to show. With null data the current
     * list stays. In both cases the first-load spinner hides, and the empty view follows whether
     * the list is empty.
     */
    private val documentListObserver = Observer<ResponseList<DocumentList>> {
        when (it?.status) {
            Status.DEFAULT, Status.SUCCESS -> {
                srl_document.isRefreshing = false
                isLoading = false
                it.data?.let { data ->
                    documentItemList.clear()
                    documentItemList = ArrayList(data.size)
                    for (document in data) {
                        documentItemList.add(DocumentList(document))
                    }
                    updateData()
                }
                pb_document.gone()
                if (documentItemList.isEmpty()) {
                    rl_no_document.visible()
                } else {
                    rl_no_document.gone()
                }
            }

            // Pushes the list again with isLoading set, so the controller receives the pending
            // state.
            Status.LOADING -> {
                isLoading = true
                updateData()
            }

            // Leaves the current list as it is, stops the first-load spinner and, with nothing
            // held, shows the empty view. Clearing isLoading lets the scroll listener request again.
            Status.ERROR -> {
                srl_document.isRefreshing = false
                isLoading = false
                pb_document.gone()
                if (documentItemList.isEmpty()) rl_no_document.visible()
            }

            else -> {
            }
        }
    }

    /**
     * Only a SUCCESS changes hasCompleted, and null data counts as false, so paging stays allowed.
     */
    private val hasCompletedObserver = Observer<Response<Boolean>> {
        when (it?.status) {
            Status.SUCCESS -> {
                hasCompleted = it.data ?: false
            }

            else -> {
            }
        }
    }

    override fun onAttach(context: Context) {
        // Injection comes before super.onAttach so the injected fields are set before any later
        // lifecycle step uses them.
        AndroidSupportInjection.inject(this)
        super.onAttach(context)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Without this, onCreateOptionsMenu and onOptionsItemSelected are not called for this
        // fragment.
        setHasOptionsMenu(true)
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_document_all, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Order matters: initListeners casts the layout manager that initViews sets, and the
        // binding observers touch views and the controller set up here.
        initViews()
        initListeners()
        initBindings()

        // Fetch documents
        if (documentItemList.isEmpty()) {
            // Only a view with no retained list triggers a fetch. A recreated view gets its data
            // back through the retained list and the LiveData delivering its last value to the new
            // observer.
            pb_document.visible()
            viewModel.getDocuments()
        }
    }

    /**
     * Builds a new sheet on every call and replaces the one held in the field. One entry opens the
     * photo picker and the other the file picker, each with its request code, the current
     * selection preselected and at most 10 picks.
     */
    private fun bottomSheetDialog() {
        bottomSheetDialog = BottomSheetDialog(context!!)
        val view = layoutInflater.inflate(R.layout.dialog_for_attachment, null)
        bottomSheetDialog!!.setContentView(view)

        val imageUpload = view.findViewById<LinearLayout>(R.id.ll_image_upload)
        val fileUpload = view.findViewById<LinearLayout>(R.id.ll_file_upload)

        imageUpload.setOnClickListener {
            // Photos only: GIFs and video are excluded, and the camera can be used from inside the
            // picker.
            FilePickerBuilder.instance
                    .setMaxCount(10)
                    .showGifs(false)
                    .enableSelectAll(false)
                    .enableVideoPicker(false)
                    .enableCameraSupport(true)
                    .setSelectedFiles(localImagesSelected)
                    .setActivityTheme(R.style.AppTheme)
                    .withOrientation(Configuration.ORIENTATION_PORTRAIT)
                    .pickPhoto(this, REQUEST_PHOTO)
        }

        fileUpload.setOnClickListener {
            FilePickerBuilder.instance
                    .setMaxCount(10)
                    .enableSelectAll(false)
                    .setActivityTheme(R.style.AppTheme)
                    .setSelectedFiles(localFileSelected)
                    .withOrientation(Configuration.ORIENTATION_PORTRAIT)
                    .pickFile(this, REQUEST_FILE)

        }

        bottomSheetDialog.let {
            it?.show()
        }
    }

    /**
     * Clearing first drops items already in the menu so only this fragment's items remain; upload
     * and new-folder appear only when the view model grants upload access.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        menu.clear()
        inflater.inflate(R.menu.menu_documents, menu)
        menu.findItem(R.id.menu_upload_document)?.isVisible = viewModel.hasAccessUploadingDocs()
        menu.findItem(R.id.menu_add_folder)?.isVisible = viewModel.hasAccessUploadingDocs()
    }

    /**
     * Returns the superclass result even for the two items handled here.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_add_folder -> {
                // The entered name goes to createFolder, and the result message comes back through
                // createdFolderLiveData.
                inputDialog(this, "Create New Folder", "Enter folder name", "Done", "Cancel", false) {
                    getMainActivity()?.navigator?.hideKeyboard()
                    viewModel.createFolder(it)
                }
            }

            R.id.menu_upload_document -> {
                // The sheet opens only when the request reports all three permissions granted; a
                // denial does nothing.
                rxPermissions
                        .request(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        .subscribe { if (it) bottomSheetDialog() }
            }
        }
        return super.onOptionsItemSelected(item)
    }

    private fun initViews() {

        if (isGrid) {
            // The grid scroll listener casts to GridLayoutManager, so this type must stay in place
            // while isGrid is true.
            rcv_document_all.layoutManager = GridLayoutManager(activity, 18)
            rcv_document_all.addItemDecoration(GridItemOffsetDecoration(10))
        } else {
            rcv_document_all.layoutManager = LinearLayoutManager(activity)
        }

        // Stops touches from splitting across rows, so a tap or long press goes to one item at a
        // time.
        rcv_document_all.isMotionEventSplittingEnabled = false
        img_filter_all.setOnClickListener(
                FilterClickListener(this)
        )

        rcv_document_all.setController(controller)
    }

    private fun initListeners() {
        // SearchTextConsumer receives the text changes, and the subscription is held in
        // disposable.
        edt_search_all?.textChanges(SearchTextConsumer(this), disposable)

        if (isGrid)
            gridScrollListeners()
        else
            listScrollListeners()
        srl_document.setOnRefreshListener(this)
    }

    private fun initBindings() {
        // Every observer uses viewLifecycleOwner, so each one detaches with its view and a new
        // view registers them again without duplicates.
        viewModel.progressLiveData.observe(viewLifecycleOwner, getProgressObserver())
        viewModel.documentListLiveData.observe(viewLifecycleOwner, documentListObserver)
        viewModel.errorLiveData.observe(viewLifecycleOwner, Observer {
            Toast.makeText(requireActivity(), it!!, LENGTH_SHORT).show()
        })
        viewModel.hasCompletedData.observe(viewLifecycleOwner, hasCompletedObserver)

        // An empty string means no message; any other value is shown, and the list scrolls to the
        // top.
        viewModel.createdFolderLiveData.observe(viewLifecycleOwner, Observer {
            if (it != "") {
                Toast.makeText(requireActivity(), it!!, LENGTH_SHORT).show()
                scrollToTop()
            }
        })
        // A non-empty message means an upload finished, so both selections are cleared and the
        // next picker opens with nothing preselected.
        viewModel.docUploadedLiveData.observe(viewLifecycleOwner, Observer {
            if (it != "") {
                localImagesSelected.clear()
                localFileSelected.clear()
                Toast.makeText(requireActivity(), it!!, LENGTH_SHORT).show()
                scrollToTop()
            }
        })
    }

    /**
     * Posts the scroll to the main looper instead of running it inline, so it happens after the
     * current observer callback returns.
     */
    private fun scrollToTop() {
        Handler().postDelayed({
            rcv_document_all.smoothScrollToPosition(0)
        }, 1)
    }

    /**
     * The listener calls onLoadMore as the grid nears its end. The guard blocks a request while
     * one is pending, before the first load has filled the list, or after the last page.
     */
    private fun gridScrollListeners() {
        scrollListener =
                object : EndlessRecyclerViewScrollListener((rcv_document_all.layoutManager as GridLayoutManager)) {
                    override fun onLoadMore(
                            page: Int,
                            totalItemsCount: Int,
                            view: RecyclerView) {
                        if (!isLoading && documentItemList.isNotEmpty() && !hasCompleted) {
                            viewModel.getDocuments(filter = filter)
                        }
                    }
                }
        // Adds the scroll listener to RecyclerView
        scrollListener?.let {
            rcv_document_all.addOnScrollListener(it)
        }
    }

    /**
     * The same paging guard for the linear layout, used when isGrid is false.
     */
    private fun listScrollListeners() {
        scrollListener = object : EndlessRecyclerViewScrollListener((rcv_document_all.layoutManager as LinearLayoutManager), 12) {
            override fun onLoadMore(
                    page: Int,
                    totalItemsCount: Int,
                    view: RecyclerView) {
                if (!isLoading && documentItemList.isNotEmpty() && !hasCompleted) {
                    viewModel.getDocuments(filter = filter)
                }
            }
        }
        // Adds the scroll listener to RecyclerView
        scrollListener?.let {
            rcv_document_all.addOnScrollListener(it)
        }
    }

    /**
     * Only RESULT_OK is handled, so a cancelled picker leaves both selections unchanged. Each
     * branch replaces its selection with the returned paths. It then either shows the size warning
     * and returns with the sheet still open, or uploads and dismisses the sheet.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {


        if (resultCode == Activity.RESULT_OK) {

            when (requestCode) {
                REQUEST_FILE -> {
                    localFileSelected.clear()
                    // The key under which the picker returns the chosen paths; a missing extra
                    // leaves the list empty.
                    data?.getStringArrayListExtra("SELECTED_DOCS")?.forEach {
                        localFileSelected.add(it)
                    }

                    if (getTotalFileSize(localFileSelected) ?: 0L >= 51200000) {
                        Toast.makeText(
                                requireActivity(),
                                "Total size of attachments must not exceed 50 MB.",
                                LENGTH_SHORT
                        ).show()
                        // Returning here also skips the super.onActivityResult call at the end.
                        return
                    } else {
                        viewModel.uploadDocuments(localFileSelected)
                        bottomSheetDialog?.dismiss()
                    }
                }

                REQUEST_PHOTO -> {
                    localImagesSelected.clear()
                    // Same flow as the file branch, using the photo picker's key and list.
                    data?.getStringArrayListExtra("SELECTED_PHOTOS")?.forEach {
                        localImagesSelected.add(it)
                    }

                    if (getTotalFileSize(localImagesSelected) ?: 0L >= 51200000) {
                        Toast.makeText(
                                requireActivity(),
                                "Total size of attachments must not exceed 50 MB.",
                                LENGTH_SHORT
                        ).show()
                        return
                    } else {
                        viewModel.uploadDocuments(localImagesSelected)
                        bottomSheetDialog?.dismiss()
                    }
                }

            }


        }

        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Sorting a copy with DocumentDescendingComparator leaves documentItemList in delivered order.
     * Both flags travel with every update, so the controller receives the list and the current
     * state in one call.
     */
    private fun updateData() {
        controller.setData(
                documentItemList.sortedWith(DocumentDescendingComparator()),
                isLoading,
                hasCompleted,
                isGrid
        )
    }

    /**
     * Clears the end flag and the listener's paging state, then asks explicitly for page 1 with
     * the current filter; the observer stops the swipe spinner.
     */
    override fun onRefresh() {
        hasCompleted = false
        scrollListener?.resetState()
        viewModel.getDocuments(filter = filter, page = 1)
    }

    /**
     * A new search restarts paging like a refresh but passes no page argument, leaving the page to
     * whatever getDocuments uses when it is omitted.
     */
    fun onFilter(search: String) {
        hasCompleted = false
        scrollListener?.resetState()
        filter = search
        viewModel.getDocuments(filter = filter)
    }

    /**
     * Folders open the folder screen at the tapped view's position, with their fileId and name.
     * Items whose file type is 1 open the photo viewer with a one-image list. Other files are
     * chosen by extension, compared in lowercase, so "Report.PDF" counts as a PDF.
     */
    override fun onItemClick(view: View, item: DocumentList) {
        if (item.isFolder == 1) {
            getMainActivity()?.navigator?.goTo(ScreenKeys.DOCUMENTS_FOLDER, view.coords().x, view.coords().y, isGrid, item.fileId, item.name, false)
        } else {
            if (item.file.ftype == 1) {
                // The !! throws if an image item has no file URL. The post id and image name built
                // below are fixed, "postId0" and "img$0".
                val imageList = arrayListOf(item.file.file!!)
                val postId = "postId" + 0.toString()
                val imgName = "img$" + 0.toString()
                getMainActivity()?.navigator?.goTo(ScreenKeys.PHOTO_VIEW_PAGER, imageList, postId, 0, view, imgName)
            } else {
                val intent = when (FilenameUtils.getExtension(item.file.file).toLowerCase()) {
                    "pdf" -> {
                        // PDF URLs go to ACTION_VIEW unchanged, and the system picks the app.
                        Intent(Intent.ACTION_VIEW).apply {
                            data = Uri.parse(item.file.file)
                        }
                    }

                    else -> {
                        Intent(Intent.ACTION_VIEW).apply {
                            // Any non-PDF file is handed to the Google Docs viewer, with the file
                            // URL encoded as the query value.
                            data = Uri.parse("https://docs.google.com/gview?url=${Uri.encode(item.file.file)}")
                        }
                    }
                }
                getMainActivity()!!.startActivity(intent)
            }

        }
    }

    /**
     * Shows a popup anchored at the pressed view. Non-folders get an open entry, and every item
     * gets a download entry whose label depends on isFolder.
     */
    override fun onLongPress(view: View, item: DocumentList) {
        val menu = popupMenu {
            section {
                if (item.isFolder != 1) {
                    item {
                        label = "Open Document"
                        icon = R.drawable.ic_eye_blue
                        callback = {
                            // PDFs open directly, other documents through the Google Docs viewer
                            val intent = when (FilenameUtils.getExtension(item.file.file).toLowerCase()) {
                                "pdf" -> {
                                    Intent(Intent.ACTION_VIEW).apply {
                                        data = Uri.parse(item.file.file)
                                    }
                                }

                                else -> {
                                    Intent(Intent.ACTION_VIEW).apply {
                                        data = Uri.parse("https://docs.google.com/gview?url=${Uri.encode(item.file.file)}")
                                    }
                                }
                            }
                            getMainActivity()!!.startActivity(intent)
                        }
                    }
                }
                item {
                    if (item.isFolder != 1) {
                        label = "Download Document"
                        icon = R.drawable.ic_download
                        callback = {
                            startDownloading(item.file.file!!, item.file.fname!!)
                        }
                    } else {
                        label = "Download Folder"
                        icon = R.drawable.ic_download
                        callback = {
                        }
                    }
                }
            }
        }
        menu.show(view.context, view)
    }

    /**
     * Queues a system download of url over mobile or Wi-Fi. A notification shows while it runs and
     * after it completes, and the file is saved under fileName in the public Downloads folder,
     * with its MIME type taken from the file name.
     */
    private fun startDownloading(url: String, fileName: String) {

        val request = DownloadManager.Request(Uri.parse(url))
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE or DownloadManager.Request.NETWORK_WIFI)
        request.setTitle(fileName)
        request.setMimeType(getMimeType(fileName))
        request.setDescription("The file is Downloading")
        request.allowScanningByMediaScanner()
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)


        val manager = getMainActivity()?.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        manager.enqueue(request)
    }

    override fun onDestroyView() {
        // The search field goes with the view; initListeners subscribes the next one.
        disposable.clear()
        super.onDestroyView()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Disposed only once the fragment itself ends, because a disposed CompositeDisposable
        // rejects later additions; that is why onDestroyView only clears it.
        disposable.dispose()
    }
}
