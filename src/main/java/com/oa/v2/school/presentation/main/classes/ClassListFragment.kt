/*
 * Wires the classes tab to a ClassViewModel made through the injected factory. onViewCreated sets
 * up the list controller and subscribes to the class list, the request count, the class to enter,
 * and the error and info messages, then asks for the classes and the count. Taps in
 * ClassListController come back through the Callback methods, which call the view model. Their
 * results arrive through the same observers, so a join or a delete shows as a toast and a reloaded
 * list. Entering a class hands the returned class to the navigator.
 */
package com.oa.v2.school.presentation.main.classes

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.oa.v2.school.R
import com.oa.v2.school.common.gone
import com.oa.v2.school.common.inputDialog
import com.oa.v2.school.common.visible
import com.oa.v2.school.di.OAViewModelFactory
import com.oa.v2.school.domain.entity.ClassItem
import com.oa.v2.school.presentation.common.BaseFragment
import com.oa.v2.school.presentation.common.ScreenKeys
import com.oa.v2.school.presentation.controller.ClassListController
import dagger.android.support.AndroidSupportInjection
import kotlinx.android.synthetic.main.fragment_class_list.*
import javax.inject.Inject

/**
 * The classes tab: the user's classes (tap to enter, its code, delete or leave), joining one by
 * code from the menu, and the pending collaboration requests.
 */
class ClassListFragment : BaseFragment(), ClassListController.Callback {

    @Inject
    lateinit var viewModelFactory: OAViewModelFactory<ClassViewModel>
    /**
     * Created on first read and scoped to this fragment, so it outlives the fragment's view.
     */
    private val viewModel: ClassViewModel by lazy { ViewModelProviders.of(this, viewModelFactory).get(ClassViewModel::class.java) }
    private val controller = ClassListController(this)

    /**
     * Injection comes first so that viewModelFactory is set before the lazy viewModel is first
     * read in onViewCreated.
     */
    override fun onAttach(context: Context) {
        AndroidSupportInjection.inject(this)
        super.onAttach(context)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Without this, onCreateOptionsMenu is never called and the join item does not show.
        setHasOptionsMenu(true)
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflater.inflate(R.layout.fragment_class_list, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        rcv_class_list.setController(controller)
        // A list with no data, e.g. an error before any load, shows as empty.
        viewModel.classesLiveData.observe(viewLifecycleOwner, Observer { controller.setData(it.data ?: emptyList()) })
        viewModel.requestCountLiveData.observe(viewLifecycleOwner, Observer {
            // A missing count is taken as 0, which hides the line; e.g. 3 pending requests puts 3
            // in the text and shows it.
            val count = it.data ?: 0
            txt_class_requests.text = getString(R.string.class_requests, count)
            if (count > 0) txt_class_requests.visible() else txt_class_requests.gone()
        })
        // Only a response that carries a class navigates, and the class itself is passed to the
        // class feed screen.
        viewModel.enterClassLiveData.observe(viewLifecycleOwner, Observer { response ->
            response.data?.let { mainActivity?.navigator?.goTo(ScreenKeys.CLASS_FEED, it) }
        })
        viewModel.errorLiveData.observe(viewLifecycleOwner, Observer { toast(it) })
        viewModel.infoLiveData.observe(viewLifecycleOwner, Observer { toast(it) })
        viewModel.getClasses()
        viewModel.getRequestCount()
    }

    /**
     * Null and empty messages, e.g. a success the server sent without msg, show nothing.
     */
    private fun toast(msg: String?) {
        if (!msg.isNullOrEmpty()) Toast.makeText(requireContext(), msg, Toast.LENGTH_SHORT).show()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_class_list, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Items other than join go to the default handling and are not consumed here.
        if (item.itemId != R.id.menu_join_class) return super.onOptionsItemSelected(item)
        inputDialog(getString(R.string.class_join), getString(R.string.class_code), getString(R.string.class_join_ok), getString(R.string.class_cancel), false) {
            viewModel.joinClass(it)
        }
        return true
    }

    /**
     * The class is entered only once the server answers; the navigation itself happens in the
     * enterClassLiveData observer.
     */
    override fun onEnter(classItem: ClassItem) = viewModel.enterClass(classItem.id)

    /**
     * A class without a code shows an empty one.
     */
    override fun onCode(classItem: ClassItem) =
            ClassCodeFragment.newInstance(classItem.classCode ?: "").show(childFragmentManager, "ClassCodeFragment")

    /**
     * A teacher deletes the class, anyone else leaves it; either asks for the password.
     */
    override fun onDelete(classItem: ClassItem) {
        // owner == 1 picks the delete title and any other value the leave title; className fills
        // the title's placeholder.
        val title = getString(if (classItem.owner == 1) R.string.class_delete else R.string.class_leave, classItem.className)
        inputDialog(title, getString(R.string.class_password), getString(R.string.class_ok), getString(R.string.class_cancel), true) {
            viewModel.deleteClass(classItem.id, it)
        }
    }
}
