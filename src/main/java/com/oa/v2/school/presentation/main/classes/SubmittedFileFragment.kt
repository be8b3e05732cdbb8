/*
 * Shows the files handed in for one class post, using FeedViewModel. onViewCreated binds the list
 * controller, observes the submitted files and the errors, and then asks for the files of the post
 * id and the optional class id taken from the arguments. A tap on a preview comes back through the
 * Callback and opens the file's address with an app that can view it.
 */
package com.oa.v2.school.presentation.main.classes

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.oa.v2.school.R
import com.oa.v2.school.di.OAViewModelFactory
import com.oa.v2.school.presentation.common.BaseFragment
import com.oa.v2.school.presentation.controller.SubmittedFileBodyController
import com.oa.v2.school.presentation.main.feed.FeedViewModel
import dagger.android.support.AndroidSupportInjection
import kotlinx.android.synthetic.main.fragment_submitted_file.*
import javax.inject.Inject

/**
 * The files handed in for a class post; a file's preview opens it in a viewer.
 */
class SubmittedFileFragment : BaseFragment(), SubmittedFileBodyController.Callback {

    @Inject
    lateinit var viewModelFactory: OAViewModelFactory<FeedViewModel>
    private val viewModel by lazy { ViewModelProviders.of(this, viewModelFactory).get(FeedViewModel::class.java) }
    private val controller = SubmittedFileBodyController(this)

    override fun onAttach(context: Context) {
        AndroidSupportInjection.inject(this)
        super.onAttach(context)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflater.inflate(R.layout.fragment_submitted_file, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        rcv_submitted_file.setController(controller)
        // A null list shows as empty.
        viewModel.submittedFilesLiveData.observe(viewLifecycleOwner, Observer { controller.setData(it.data.orEmpty()) })
        viewModel.errorLiveData.observe(viewLifecycleOwner, Observer { Toast.makeText(requireContext(), it, Toast.LENGTH_SHORT).show() })
        // requireArguments throws if the fragment was built without its arguments. The class id is
        // read with get, so a missing one comes back as null and not 0.
        viewModel.getSubmittedFiles(requireArguments().getLong(PID), requireArguments().get(CLASS_ID) as Long?)
    }

    override fun onPreview(url: String?) = startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))

    companion object {
        private const val PID = "pid"
        private const val CLASS_ID = "classId"

        fun newInstance(pid: Long, classId: Long?) = SubmittedFileFragment().apply {
            arguments = Bundle().apply {
                putLong(PID, pid)
                // A null classId is left out of the bundle, which is how onViewCreated reads it
                // back as null.
                classId?.let { putLong(CLASS_ID, it) }
            }
        }
    }
}
