/*
 * Shows the documents of one folder as a grid or a list, loads them page by page from
 * DocumentAllViewModel, and lets users with upload access create subfolders and upload photos or
 * files. Arguments written by newInstance fix the folder, the layout and the reveal origin.
 * onViewCreated wires views, then listeners, then LiveData observers, and requests the first page
 * only when no items are held yet. Observers refill documentItemList and push it, sorted, to
 * ItemDocumentController through updateData, while isLoading and hasCompleted decide whether the
 * endless-scroll listener may ask for more. Taps and long presses lead to navigation, a viewer
 * intent or the popup-menu action classes, which call back into startDownloading and mainActivity.
 */
package com.oa.v2.school.presentation.main.documents

import android.app.Activity.RESULT_OK
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.Toast
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.github.zawadz88.materialpopupmenu.popupMenu
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.oa.v2.school.R
import com.oa.v2.school.common.coords
import com.oa.v2.school.common.getMimeType
import com.oa.v2.school.common.getTotalFileSize
import com.oa.v2.school.common.gone
import com.oa.v2.school.common.inputDialog
import com.oa.v2.school.common.sanitize
import com.oa.v2.school.common.textChanges
import com.oa.v2.school.common.visible
import com.oa.v2.school.di.OAViewModelFactory
import com.oa.v2.school.domain.entity.DocumentList
import com.oa.v2.school.presentation.common.Response
import com.oa.v2.school.presentation.common.ResponseList
import com.oa.v2.school.presentation.common.ScreenKeys
import com.oa.v2.school.presentation.common.Status
import com.oa.v2.school.presentation.controller.ItemDocumentController
import com.oa.v2.school.presentation.widget.AnimatedTextView
import com.oa.v2.school.presentation.widget.CircularRevealingFragment
import com.oa.v2.school.presentation.widget.EndlessRecyclerViewScrollListener
import com.oa.v2.school.presentation.widget.GridItemOffsetDecoration
import com.tbruyelle.rxpermissions2.RxPermissions
import dagger.android.support.AndroidSupportInjection
import droidninja.filepicker.FilePickerBuilder
import io.reactivex.disposables.CompositeDisposable
import javax.inject.Inject
import kotlinx.android.synthetic.main.fragment_document_folder.*
import org.apache.commons.io.FilenameUtils

/**
 * Acts as the ItemDocumentController callback for item clicks and long presses, and as its own
 * pull-to-refresh listener through onRefresh.
 */
class DocumentFolderFragment @Inject constructor() : CircularRevealingFragment(), ItemDocumentController.Callback, SwipeRefreshLayout.OnRefreshListener{

    @Inject
    lateinit var viewModelFactory: OAViewModelFactory<DocumentAllViewModel>
    /**
     * Created lazily on first access, so viewModelFactory must already be injected; onAttach
     * injects before any view code reads it.
     */
    internal val viewModel: DocumentAllViewModel by lazy { ViewModelProviders.of(this, viewModelFactory).get(DocumentAllViewModel::class.java) }
    /**
     * Dereferences mainActivity with !!, so first access must happen while attached; initViews is
     * the first place that reads it.
     */
    private val controller: ItemDocumentController by lazy { ItemDocumentController(mainActivity!!, this) }
    /**
     * These read arguments!! lazily, so the fragment needs a bundle like the one newInstance
     * builds; a missing key gives the Bundle default (null, 0 or false).
     */
    private val folderName by lazy { arguments!!.getString("folderName") }
    private val folderId by lazy { arguments!!.getInt("folderId") }
    internal val isGrid by lazy { arguments!!.getBoolean("isGrid") }
    /**
     * Read with the key spelled "isLastLAyer", the same spelling newInstance writes; the two must
     * stay identical.
     */
    private val isLastLayer by lazy { arguments!!.getBoolean("isLastLAyer") }
    /**
     * Replaced whole by documentListObserver on each SUCCESS or DEFAULT result; as a field it
     * outlives the view, which onViewCreated relies on to skip the initial request.
     */
    private var documentItemList: ArrayList<DocumentList> = arrayListOf()
    private var disposable: CompositeDisposable = CompositeDisposable()
    /**
     * Built in initListeners for whichever layout manager is in use; onRefresh and onFilter reset
     * it so its page counting starts over.
     */
    private var scrollListener: EndlessRecyclerViewScrollListener? = null
    /**
     * True from a LOADING emission until the next result; blocks onLoadMore and is handed to the
     * controller by updateData.
     */
    private var isLoading = false
    /**
     * Set from hasCompletedData; once true, onLoadMore stops requesting pages until onRefresh or
     * onFilter clear it.
     */
    private var hasCompleted = false
    /**
     * Picker selections, passed back to the picker as preselected items and emptied once an upload
     * message arrives.
     */
    private val localImagesSelected: ArrayList<String> = ArrayList()
    private val localFileSelected: ArrayList<String> = ArrayList()
    @Inject
    lateinit var rxPermissions: RxPermissions
    private var bottomSheetDialog:BottomSheetDialog?=null

    private var attachDocument: HashMap<String, Int> = HashMap()
    /**
     * Last search text from onFilter; onRefresh reloads with it so pull-to-refresh keeps the
     * current filter.
     */
    private var filter: String = ""

    /**
     * Request codes that onActivityResult uses to tell a file pick from a photo pick.
     */
    private val REQUEST_FILE = 111
    private val REQUEST_PHOTO= 222

    /**
     * Reveal origin for CircularRevealingFragment, from the coordinates newInstance stored; 0 when
     * there are no arguments.
     */
    override fun getCX(): Int = arguments?.getInt("cx") ?: 0
    override fun getCY(): Int = arguments?.getInt("cy") ?: 0
    override fun getRootLayout(): Int = R.layout.fragment_document_folder

    override fun onAttach(context: Context) {
        // Injection comes before super.onAttach so viewModelFactory and rxPermissions are set
        // before anything can use them.
        AndroidSupportInjection.inject(this)
        super.onAttach(context)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Without this, onCreateOptionsMenu is not called for this fragment.
        setHasOptionsMenu(true)
        super.onCreate(savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Puts the folder name into the activity's toolbar title; a null name shows as empty text.
        activity?.findViewById<AnimatedTextView>(R.id.txt_tlbar_main)?.setAnimatedText(folderName?.sanitize()?:"")

        initViews()
        initListeners()
        initBindings()

        // Only when no items are held does this show the spinner and request the folder; a
        // recreated view keeps the items already loaded in the field.
        if(documentItemList.isEmpty()){
            pb_document_folder.visible()
            viewModel.getDocuments(filterId = folderId)
        }
    }

    /**
     * LOADING redraws with isLoading set so the controller can show its loading state. SUCCESS and
     * DEFAULT replace the whole list with the data. ERROR only stops the spinners and keeps the
     * current items, showing the empty view when there are none.
     */
    private val documentListObserver = Observer<ResponseList<DocumentList>> {
        // A null response or any other status is ignored.
        when (it?.status) {
            Status.DEFAULT, Status.SUCCESS -> {
                isLoading = false
                srl_document_folder.isRefreshing = false
                // Null data leaves the held items untouched; the empty-view check below still runs
                // on them. Each item is copied through the DocumentList constructor into a new
                // list sized to the result.
                it?.data?.let { dataList ->
                    documentItemList.clear()
                    documentItemList = ArrayList(dataList.size)
                    for (item in dataList) {
                        documentItemList.add(DocumentList(item))
                    }
                    updateData()
                }
                pb_document_folder.gone()
                // The empty view follows the held list, e.g. a search with zero matches gives an
                // empty list and shows it.
                if(documentItemList.isEmpty()){
                    rl_no_document_folder.visible()
                } else {
                    rl_no_document_folder.gone()
                }
            }
            Status.LOADING -> {
                isLoading = true
                updateData()
            }
            Status.ERROR -> {
                srl_document_folder.isRefreshing = false
                isLoading = false
                pb_document_folder.gone()
                if(documentItemList.isEmpty()) rl_no_document_folder.visible()
            }
            else -> {}
        }
    }
    private val hasCompletedObserver = Observer<Response<Boolean>> {
        when (it?.status) {
            // Other statuses leave hasCompleted as it was; a SUCCESS with null data counts as not
            // completed.
            Status.SUCCESS -> hasCompleted = it?.data ?: false
            else -> {}
        }
    }

    /**
     * Builds a new sheet on each call and keeps the latest in bottomSheetDialog, so
     * onActivityResult can dismiss it after a pick that passes the size check.
     */
    private fun bottomSheetDialog(){
        bottomSheetDialog = BottomSheetDialog(context!!)
        val view =layoutInflater.inflate(R.layout.dialog_for_attachment,null)
        bottomSheetDialog!!.setContentView(view)
        val imageUpload = view.findViewById<LinearLayout>(R.id.ll_image_upload)
        val fileUpload = view.findViewById<LinearLayout>(R.id.ll_file_upload)

        // Photo picker: up to 10 images, camera allowed, no GIFs or video, starting from the
        // previous selection; the result returns under REQUEST_PHOTO.
        imageUpload.setOnClickListener {
            FilePickerBuilder.getInstance()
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
        // File picker: up to 10 files, starting from the previous selection; the result returns
        // under REQUEST_FILE.
        fileUpload.setOnClickListener {
            FilePickerBuilder.getInstance()
                    .setMaxCount(10)
                    .enableSelectAll(false)
                    .setActivityTheme(R.style.AppTheme)
                    .setSelectedFiles(localFileSelected)
                    .withOrientation(Configuration.ORIENTATION_PORTRAIT)
                    .pickFile(this, REQUEST_FILE)
        }
        bottomSheetDialog?.show()
    }


    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // Removes items added by the activity or by earlier inflation, so only the document menu
        // shows.
        menu.clear();
        inflater.inflate(R.menu.menu_documents, menu)
        menu.findItem(R.id.menu_upload_document)?.isVisible = viewModel.hasAccessUploadingDocs()
        // Creating a subfolder needs upload access and is hidden in folders opened with
        // isLastLayer true.
        menu.findItem(R.id.menu_add_folder)?.isVisible = viewModel.hasAccessUploadingDocs() && !isLastLayer
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_add_folder -> {
                // The entered name goes to createFolder with this folder as parent; the outcome
                // message arrives through createdFolderLiveData.
                inputDialog("Create folder name", "Enter folder name", "Create Folder", "Cancel", false) {
                    mainActivity?.navigator?.hideKeyboard()
                    viewModel.createFolder(it, parentId = this.folderId)
                }
            }
            R.id.menu_upload_document -> {
                // The attachment sheet opens only when all three permissions are granted; a denial
                // does nothing.
                rxPermissions.request(android.Manifest.permission.CAMERA,
                        android.Manifest.permission.READ_EXTERNAL_STORAGE,
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE).subscribe { granted ->
                    if (granted) {
                        bottomSheetDialog()
                    }
                }
            }

        }
        // The base result is returned even for the two items handled above.
        return super.onOptionsItemSelected(item)
    }

    /**
     * Init views
     */
    private fun initViews() {
        // Setup recyclerview
        if (isGrid) {
            // An 18-span grid with GridItemOffsetDecoration(10); list mode uses a plain vertical
            // LinearLayoutManager.
            rcv_document_folder.layoutManager = GridLayoutManager(activity,18)
            rcv_document_folder.addItemDecoration(GridItemOffsetDecoration(10))
        }
        else
            rcv_document_folder.layoutManager = LinearLayoutManager(activity)

        // Touches are not split across children, so two items cannot be pressed at the same time.
        rcv_document_folder.setMotionEventSplittingEnabled(false)
        rcv_document_folder.setController(controller)
    }

    /**
     * Init listeners
     */
    private fun initListeners() {
        // The search subscription goes into disposable, which onDestroyView releases.
        edt_search_folder?.let { edt_search_folder.textChanges(SearchTextConsumer(this), disposable) }
        // For pagination
        if (isGrid) scrollListener = object :EndlessRecyclerViewScrollListener(rcv_document_folder.layoutManager as GridLayoutManager) {
            override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView) {
                // Skips paging while a request runs, before any items have arrived, or after the
                // last page; page and search are left to getDocuments' defaults.
                if (isLoading || documentItemList.isEmpty()|| hasCompleted) return
                viewModel.getDocuments(filterId = folderId)
            }
        }   else scrollListener = object : EndlessRecyclerViewScrollListener(rcv_document_folder.layoutManager as LinearLayoutManager, 12) {
            override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView) {
                if (isLoading || documentItemList.isEmpty()|| hasCompleted) return
                viewModel.getDocuments(filterId = folderId)

            }
        }

        scrollListener?.let { rcv_document_folder.addOnScrollListener(it) }

        srl_document_folder.setOnRefreshListener(this)

    }

    /**
     * Init Bindings
     */
    private fun initBindings() {
        // Observers are tied to viewLifecycleOwner, so they detach at onDestroyView and are added
        // again with each new view.
        viewModel.progressLiveData.observe(viewLifecycleOwner, this.progressObserver)
        viewModel.documentListLiveData.observe(viewLifecycleOwner, documentListObserver)
        viewModel.errorLiveData.observe(viewLifecycleOwner, Observer {
            // Each error message from the view model is shown as a short toast.
            Toast.makeText(requireActivity(), it!!, Toast.LENGTH_SHORT).show()
        })
        viewModel.hasCompletedData.observe(viewLifecycleOwner, hasCompletedObserver)
        viewModel.createdFolderLiveData.observe(viewLifecycleOwner, Observer {
            // An empty string means there is nothing to report; otherwise the message is shown and
            // the list scrolled to its start.
            if (it != "") {
                Toast.makeText(requireActivity(), it!!, Toast.LENGTH_SHORT).show()
                scrollToTop()
            }
        })
        viewModel.docUploadedLiveData.observe(viewLifecycleOwner, Observer {
            // A non-empty message marks a finished upload; both picker selections are emptied so
            // the next pick starts fresh.
            if (it!=""){
                localImagesSelected.clear()
                localFileSelected.clear()

                Toast.makeText(requireActivity(), it!!, Toast.LENGTH_SHORT).show()
                scrollToTop()
            }

        })

    }
    private fun scrollToTop(){
        // Posting with a 1 ms delay runs the scroll on a later turn of the main message loop
        // rather than inside the observer callback.
        Handler().postDelayed({
            rcv_document_folder.smoothScrollToPosition(0)
        },1)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Cancelled picks change nothing, and other request codes only reach super.
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_FILE) {
                // The selection is replaced by the paths in the picker's "SELECTED_DOCS" extra; a
                // missing extra leaves it empty.
                localFileSelected.apply { clear()
                    data?.getStringArrayListExtra("SELECTED_DOCS")?.forEach { add(it)
                    } }

                // A getTotalFileSize of 51200000 or more (the limit the message calls 50 MB) stops
                // the upload and leaves the sheet open; a null size counts as 0.
                if (getTotalFileSize(localFileSelected)?:0 >= 51200000){
                    Toast.makeText(requireActivity(), "Total size of attachments must not exceed 50 MB.", Toast.LENGTH_SHORT).show()
                    return
                }
                // Uploads into this folder, and the sheet closes only after the size check passed.
                viewModel.uploadDocuments(localFileSelected, fId = this.folderId)
                bottomSheetDialog?.dismiss()
            } else if (requestCode == REQUEST_PHOTO) {
                // Same flow as for files, but read from "SELECTED_PHOTOS" and kept in
                // localImagesSelected.
                localImagesSelected.apply { clear()
                    data?.getStringArrayListExtra("SELECTED_PHOTOS")?.forEach { add(it)
                    } }
                if (getTotalFileSize(localImagesSelected)?:0 >= 51200000){
                    Toast.makeText(requireActivity(), "Total size of attachments must not exceed 50 MB.", Toast.LENGTH_SHORT).show()
                    return
                }

                viewModel.uploadDocuments(localImagesSelected, fId = this.folderId)
                bottomSheetDialog?.dismiss()
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    private fun updateData() {
        // Display order comes from DocumentListComparator, not from the server; sorting makes a
        // copy, so documentItemList keeps the received order.
        controller.setData(documentItemList.sortedWith(DocumentListComparator()), isLoading, hasCompleted, isGrid)
    }

    override fun onRefresh() {
        // A refresh restarts paging: completion is cleared, the scroll listener's counters reset,
        // and page 1 is requested with the current filter.
        hasCompleted = false
        scrollListener?.resetState()
        viewModel.getDocuments(search = filter, filterId = this.folderId, page = 1)
    }

    // To filter the item
    internal fun onFilter(search: String) {
        // Same reset as onRefresh, but no page is passed, so getDocuments' default page applies.
        hasCompleted = false
        scrollListener?.resetState()
        filter = search
        viewModel.getDocuments(filterId = this.folderId, search = filter)
    }

    //region ====================================== Callbacks ======================================
    override fun onItemClick(v: View, item: DocumentList) {
        // A folder opens another folder screen from the tapped view's position, keeping the grid
        // or list mode and passing the folder's fileId and name.
        if(item.isFolder == 1){
            mainActivity?.navigator?.goTo(ScreenKeys.DOCUMENTS_FOLDER, v.coords().x, v.coords().y, isGrid, item.fileId, item.name, true)
        } else if (item.file.ftype == 1) {
            mainActivity?.navigator?.goTo(ScreenKeys.PHOTO_VIEW_PAGER, arrayListOf(item.file.file!!), "postId${0}", 0, v, "img\$0")
        } else {
            // A PDF URL goes straight to an app that can view it; other extensions open through a
            // web document viewer with the file URL encoded as a query value.
            when(FilenameUtils.getExtension(item.file.file).toLowerCase()) {
                "pdf" -> { mainActivity!!.apply {
                    startActivity(Intent(Intent.ACTION_VIEW).apply {
                        data = Uri.parse(item.file.file)
                    })
                } } else -> { mainActivity!!.apply {
                startActivity(Intent(Intent.ACTION_VIEW).apply {
                    data = Uri.parse("https://docs.google.com/gview?url=${Uri.encode(item.file.file)}")
                })
            } }
            }
        }
    }

    override fun onLongPress(view: View, item: DocumentList) {
        // Folders get Download, Rename, Properties and Delete; ftype 1 photos get Open, Download,
        // Properties and Delete; other files get all five. Rename and Delete appear only with
        // upload access.
        val popupMenu = popupMenu  {
            when {
                item.isFolder==1-> {
                    section {
                        item {
                            label = "Download"
                            icon = R.drawable.ic_file_download
                            isSticky = false
                            callback = DownloadFileAction(this@DocumentFolderFragment,item)
                        }
                        if(viewModel.hasAccessUploadingDocs()) {
                            item {
                                label = "Rename"
                                icon = R.drawable.ic_edit
                                isSticky = false
                                callback = RenameFolderAction(this@DocumentFolderFragment, item)
                            }
                        }

                        item {
                            label = "Properties"
                            icon = R.drawable.ic_properties
                            isSticky = false
                            callback = PropertyDialogueAction(this@DocumentFolderFragment, item)
                        }
                        if(viewModel.hasAccessUploadingDocs()){
                            item {
                                label = "Delete"
                                icon = R.drawable.ic_trash
                                isSticky = false
                                callback = DeleteFileAction(this@DocumentFolderFragment, fileId = item.fileId, isFolder = true)
                            }}
                    }
                }

                item.file.ftype==1-> {
                    section {
                        item {
                            label = "Open"
                            icon = R.drawable.ic_folder_open
                            isSticky = false
                            // Same photo-pager navigation as onItemClick, anchored to the
                            // long-pressed view.
                            callback = { this@DocumentFolderFragment.mainActivity?.navigator?.goTo(ScreenKeys.PHOTO_VIEW_PAGER, arrayListOf(item.file.file!!), "postId${0}", 0, view, "img${0}") }
                        }
                        item{
                            label = "Download"
                            icon = R.drawable.ic_file_download
                            isSticky = false
                            callback = DownloadFileAction(this@DocumentFolderFragment, item)
                        }
                        item {
                            label = "Properties"
                            icon = R.drawable.ic_properties
                            isSticky = false
                            callback = PropertyDialogueAction(this@DocumentFolderFragment, item)
                        }
                        if(viewModel.hasAccessUploadingDocs()){
                            item {
                                label = "Delete"
                                icon = R.drawable.ic_trash
                                isSticky = false
                                callback = DeleteFileAction(this@DocumentFolderFragment, fileId = item.fileId, isFolder = false)
                            }}
                    }
                }

                else -> {
                    section {
                        item {
                            label = "Open"
                            icon = R.drawable.ic_folder_open
                            isSticky = false
                            callback = OpenDocumentFileAction(this@DocumentFolderFragment, item)
                        }
                        item {
                            label = "Download"
                            icon = R.drawable.ic_file_download
                            isSticky = false
                            callback = DownloadFileAction(this@DocumentFolderFragment, item)
                        }
                        if(viewModel.hasAccessUploadingDocs()) {
                            item {
                                label = "Rename"
                                icon = R.drawable.ic_edit
                                isSticky = false
                                callback = RenameFolderAction(this@DocumentFolderFragment, item)
                            }
                        }
                        item {
                            label = "Properties"
                            icon = R.drawable.ic_properties
                            isSticky = false
                            callback = PropertyDialogueAction(this@DocumentFolderFragment, item)
                        }
                        if(viewModel.hasAccessUploadingDocs()){
                            item {
                                label = "Delete"
                                icon = R.drawable.ic_trash
                                isSticky = false
                                callback = DeleteFileAction(this@DocumentFolderFragment, fileId = item.fileId, isFolder = false)
                            }}
                    }
                }
            }
        }

        popupMenu.show(view.context, view)
    }



    // To Start download manager
    internal fun startDownloading(url: String, fileName: String) {
        // Called by the menu actions: the file is saved under fileName in the public Downloads
        // directory over Wi-Fi or mobile data, with a notification that stays after completion and
        // a MIME type from getMimeType(fileName).
        val request = DownloadManager.Request(Uri.parse(url))
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI or DownloadManager.Request.NETWORK_MOBILE)
        request.setTitle(fileName)
        request.setMimeType(getMimeType(fileName))
        request.setDescription("The file is Downloading")
        request.allowScanningByMediaScanner()
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)

        // The system DownloadManager performs the transfer itself, so it continues after this
        // screen closes.
        val manager = mainActivity?.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        manager.enqueue(request)
    }

    override fun onDestroyView() {
        // The search field goes with the view; initListeners subscribes the next one.
        disposable.clear()
        super.onDestroyView()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unlike the clear in onDestroyView, dispose makes the container reject later additions,
        // so it is called only when the fragment itself ends.
        disposable.dispose()
    }


    //endregion
    companion object {
        /**
         * Packs every value that the lazy properties and getCX/getCY read back, so the keys here
         * must match those reads.
         */
        fun newInstance(
                cx: Int,
                cy: Int,
                isGrid: Boolean,
                folderId: Int,
                folderName: String,
                isLastLayer: Boolean
        ) = DocumentFolderFragment().apply {
            arguments = Bundle().apply {
                putInt("cx", cx)
                putInt("cy", cy)
                putBoolean("isGrid", isGrid)
                putInt("folderId", folderId)
                putString("folderName", folderName)
                putBoolean("isLastLAyer", isLastLayer)
            }
        }
    }
}
