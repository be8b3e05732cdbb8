/*
 * Shows a screen where the user attaches documents or photos, adds a caption and submits them for
 * one feed item of a class. newInstance packs the cx and cy values, class id and feed item into
 * arguments, which lazy fields read back. onViewCreated wires the lists, click handlers and
 * LiveData observers, then asks the shared FeedViewModel for remarks. Picked paths arrive in
 * onActivityResult and replace selectedFileList, which both the submit button and the delete
 * callback read. The toolbar colour and app bar elevation changed in initViews are set back in
 * onDestroyView.
 */
package com.oa.v2.school.presentation.main.classes

import android.app.Activity.RESULT_OK
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import com.oa.v2.school.R
import com.oa.v2.school.common.getTotalFileSize
import com.oa.v2.school.di.OAViewModelFactory
import com.oa.v2.school.domain.entity.FeedItem
import com.oa.v2.school.domain.entity.Remarks
import com.oa.v2.school.presentation.common.ResponseList
import com.oa.v2.school.presentation.common.Status
import com.oa.v2.school.presentation.controller.ItemRemarksController
import com.oa.v2.school.presentation.controller.SelectedSubmitFileController
import com.oa.v2.school.presentation.main.feed.FeedViewModel
import com.oa.v2.school.presentation.widget.CircularRevealingFragment
import com.tbruyelle.rxpermissions2.RxPermissions
import dagger.android.support.AndroidSupportInjection
import kotlinx.android.synthetic.main.fragment_submission.view.*
import org.apache.commons.io.FilenameUtils
import javax.inject.Inject

class SubmissionFragment : CircularRevealingFragment(), SelectedSubmitFileController.Callback {

    @Inject lateinit var rxPermissions : RxPermissions
    @Inject lateinit var viewModelFactory : OAViewModelFactory<FeedViewModel>
    /**
     * Scoped to the fragment the activity returns for "ClassFeedFragment", so this screen shares
     * FeedViewModel state with it; when that lookup gives null, a ViewModel owned by this fragment
     * is used instead. Being lazy, it is first built in onViewCreated, after onAttach has injected
     * the factory.
     */
    private val viewModel : FeedViewModel by lazy {
        ViewModelProviders.of(
                mainActivity?.getFragRef("ClassFeedFragment") ?: this, viewModelFactory)
                .get(FeedViewModel::class.java)
    }
    /**
     * arguments!! throws if the fragment was not made through newInstance; each value is read once
     * and then cached.
     */
    private val cx : Int by lazy { arguments!!.getInt("cx") }
    private val cy : Int by lazy { arguments!!.getInt("cy") }
    private val classId : Long by lazy { arguments!!.getLong("classItem") }
    /**
     * Null when the bundle lacks the key; it is passed unchanged to getRemarks and submitFile.
     */
    private val feedItem : FeedItem? by lazy { arguments!!.getParcelable<FeedItem>("feedItem") }
    private var filePath: String? = null

    private val controller : ItemRemarksController by lazy { ItemRemarksController(mainActivity!!) }
    private val selectedController : SelectedSubmitFileController by lazy { SelectedSubmitFileController(mainActivity!!, this) }
    /**
     * Replaced by a fresh list on each successful remarks load; on error the last list is shown
     * again.
     */
    private var remarksList = ArrayList<Remarks>()
    /**
     * Holds either documents or photos, whichever batch was picked last, and is what gets
     * submitted.
     */
    private var selectedFileList = ArrayList<String>()
    private var selectedPhotoList = ArrayList<String>()

    override fun getCX(): Int{
        return cx
    }

    override fun getCY(): Int{
        return cy
    }

    override fun getRootLayout(): Int{
        return R.layout.fragment_submission
    }

    companion object {
        /**
         * The keys must match the lazy readers above; the class id is stored under "classItem".
         */
        fun newInstance(cx : Int, cy : Int, classId: Long, feedItem: FeedItem): SubmissionFragment {
            return SubmissionFragment().apply {
                val args = Bundle()
                args.putInt("cx", cx)
                args.putInt("cy", cy)
                args.putLong("classItem", classId)
                args.putParcelable("feedItem", feedItem)
                arguments = args
            }
        }
    }

    override fun onAttach(context: Context) {
        // Injection runs before super.onAttach so the injected fields are set before any later
        // lifecycle step reads them.
        AndroidSupportInjection.inject(this)
        super.onAttach(context)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        setHasOptionsMenu(true)
        super.onCreate(savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Layout managers are set before controllers are attached, and observers are bound before
        // getRemarks so its result is received.
        initViews()
        initListeners()
        initBindings()
        viewModel.getRemarks(feedItem, classId)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
    }

    private fun initViews() {
        mainActivity?.findViewById<Toolbar>(R.id.tlbar_main)?.run {
            setBackgroundColor(ContextCompat.getColor(activity!!, R.color.colorBackground))
        }
        mainActivity?.appBar?.run {
            ViewCompat.setElevation(this, 0.1f)
        }
        requireView().rcv_submission.layoutManager = LinearLayoutManager(activity)
        requireView().rcv_selected_files.layoutManager = LinearLayoutManager(activity)
    }

    private fun initListeners() {
        requireView().rcv_submission.setController(controller)
        requireView().rcv_selected_files.setController(selectedController)
        requireView().rl_attach_fle.setOnClickListener(SubmissionFragmentAttachListener(this))
        requireView().btn_submit_file.setOnClickListener(object : android.view.View.OnClickListener{
            override fun onClick(view: View?) {
                // True only when the text is non-null and has a non-whitespace character; for "
                // " isNotBlank is false, so with no files selected the toast is shown.
                val isTextNullNorEmpty = requireView().edt_content.text?.isNotBlank() ?: false && requireView().edt_content.text?.isNotEmpty() ?: false
                if(selectedFileList.isEmpty() && !isTextNullNorEmpty){
                    Toast.makeText(requireActivity(), "Please select File or add a Caption to submit.", Toast.LENGTH_SHORT).show()
                }else{
                    // The caption is sent along with the files, even when it is blank.
                    viewModel.submitFile(feedItem, classId, selectedFileList, requireView().edt_content.text.toString())
                }
            }
        })
    }

    private fun initBindings() {
        // Observers use the view as lifecycle owner, so they go with the view and a recreated view
        // binds them once again.
        viewModel.remarksLiveData.observe(viewLifecycleOwner, remarksObserver)
        viewModel.progressLiveData.observe(viewLifecycleOwner, getProgressObserver())
        // Only an explicit true leaves the screen; false or null is ignored.
        viewModel.hasSubmitted.observe(viewLifecycleOwner, object : Observer<Boolean?>{
            override fun onChanged(flag: Boolean?) {
                if(flag == true){
                    Toast.makeText(requireActivity(), "You have submitted a file successfully!", Toast.LENGTH_SHORT).show()
                    mainActivity?.navigator?.forceBack()
                }
            }
        })
        // Any emission, including null, navigates back; the toast is shown only for a non-null
        // message.
        viewModel.errorLiveData.observe(viewLifecycleOwner, object : Observer<String?>{
            override fun onChanged(e: String?) {
                if(e != null){
                    Toast.makeText(requireActivity(), e, Toast.LENGTH_LONG).show()
                }
                mainActivity?.navigator?.forceBack()
            }
        })
    }

    private val remarksObserver = object : Observer<ResponseList<Remarks>?> {
        override fun onChanged(respRemarks: ResponseList<Remarks>?) {
            respRemarks
                    ?.let(processRemarksAdapter)
        }
    }

    /**
     * DEFAULT and SUCCESS rebuild the list by copying each item with Remarks(item); null data
     * leaves the shown list as it was. Statuses other than those three are ignored.
     */
    private val processRemarksAdapter: (ResponseList<Remarks>) -> Unit = { respList ->
        when (respList.status) {
            Status.DEFAULT, Status.SUCCESS -> {
                respList.data?.let {
                    remarksList.clear()
                    remarksList = ArrayList<Remarks>(it.size)
                    for (item in it)
                        remarksList.add(Remarks(item))
                    controller.setData(remarksList)
                }
            }
            Status.ERROR -> {
                controller.setData(remarksList)
            }
            else -> { }
        }
    }

    override fun onFileDelete(file: String?, isFile: Boolean) {
        // Removes only the first matching path; the label goes back to "Attach file" once nothing
        // is left.
        selectedFileList.remove(file)

        if(selectedFileList.isEmpty()){
            requireView().txt_submit.text = "Attach file"
        }
        // isFile is passed through so the controller knows whether the remaining entries are
        // documents or photos.
        selectedController.setData(selectedFileList, isFile)
    }

    /**
     * Request codes matched in onActivityResult to tell a document pick from a photo pick.
     */
    val REQUEST_FILE = 111
    val REQUEST_PHOTO = 222
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Results other than RESULT_OK are ignored, leaving the current selection unchanged.
        if(resultCode == RESULT_OK){
            if(requestCode == REQUEST_FILE){
                var fileList = data?.getStringArrayListExtra("SELECTED_DOCS")

                if(fileList != null){
                    val totalSize = fileList?.getTotalFileSize()
                    // The limit is 50 * 1000 * 1024 = 51,200,000; a null total counts as 0, and a
                    // sum equal to or above the limit rejects the whole batch and keeps the
                    // previous selection.
                    if(totalSize ?: 0L >= (50 * 1000 * 1024)){
                        Toast.makeText(requireActivity(), "Cannot attach a file size exceeding 50MB.", Toast.LENGTH_SHORT).show()
                        return
                    }
                    // A new pick replaces the previous selection instead of adding to it.
                    selectedFileList.clear()
                    for(f in fileList)
                        selectedFileList.add(f)
                    selectedController.setData(selectedFileList, true)
                    requireView().txt_submit.text = "Change file"
                }
            }else if(requestCode == REQUEST_PHOTO){
                var photoList = data?.getStringArrayListExtra("SELECTED_PHOTOS")
                if(photoList != null){

                    // GIF images cannot be submitted
                    val diff = photoList.count { FilenameUtils.getExtension(it).equals("gif", true) }
                    // One GIF rejects the whole batch; the match is case-insensitive, so with two
                    // of five paths ending in ".GIF" the toast says "2 files are not yet
                    // supported." and nothing is attached.
                    if(diff > 0){
                        Toast.makeText(requireActivity(), "${diff} files are not yet supported.", Toast.LENGTH_SHORT).show()
                        return
                    }

                    val totalSize = photoList?.getTotalFileSize()
                    // Same limit as for documents, checked only after the GIF filter has passed.
                    if(totalSize ?: 0L >= (50 * 1000 * 1024)){
                        Toast.makeText(requireActivity(), "Cannot attach a file size exceeding 50MB.", Toast.LENGTH_SHORT).show()
                        return
                    }
                    selectedFileList.clear()
                    for(p in photoList)
                        selectedFileList.add(p)
                    // false tells the controller these entries are photos, while the document
                    // branch passes true.
                    selectedController.setData(selectedFileList, false)
                    requireView().txt_submit.text = "Change file"
                }
            }
        }
    }

    override fun onDestroyView() {
        // Undoes initViews: white toolbar and elevation 1f, applied before super.onDestroyView
        // tears the view down.
        mainActivity?.findViewById<Toolbar>(R.id.tlbar_main)?.run {
            setBackgroundColor(Color.WHITE)
        }
        mainActivity?.appBar?.run {
            ViewCompat.setElevation(this, 1f)
        }
        super.onDestroyView()
    }
}
