/*
 * Edits a chat group: its name, description and photo, its members, and deleting it.
 * viewModel.chatId is set from the arguments before any request. The members and the users that
 * can be added are kept in fields, and render shows one of them depending on adding. picked holds
 * the users chosen while adding, and the add button's second tap sends them. After a delete, two
 * screens are popped.
 */
package com.oa.v2.school.presentation.main.messages

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import com.oa.v2.school.R
import com.oa.v2.school.di.OAViewModelFactory
import com.oa.v2.school.domain.entity.ChatMembers
import com.oa.v2.school.domain.entity.ListUsers
import com.oa.v2.school.presentation.common.BaseFragment
import com.oa.v2.school.presentation.common.Status
import com.oa.v2.school.presentation.controller.ItemChatUserController
import dagger.android.support.AndroidSupportInjection
import kotlinx.android.synthetic.main.fragment_chat_group_details.*
import javax.inject.Inject

/**
 * A group's details: rename it or change its photo, its members (a tap removes one), the users to
 * add (Add members lists them, a second tap adds those picked), and deleting the group.
 */
class ChatGroupDetailsFragment : BaseFragment(), ItemChatUserController.Callback {

    @Inject
    lateinit var viewModelFactory: OAViewModelFactory<ChatGroupDetailsViewModel>

    /**
     * This is lazy, so it is first built after onAttach has injected viewModelFactory.
     */
    internal val viewModel: ChatGroupDetailsViewModel by lazy {
        ViewModelProviders.of(this, viewModelFactory).get(ChatGroupDetailsViewModel::class.java)
    }
    /**
     * The controller is built with the fragment and attached to the recycler in onViewCreated.
     */
    private val controller = ItemChatUserController(this)
    private var members = listOf<ChatMembers>()
    private var users = listOf<ListUsers>()
    /**
     * This is a linked set, so a user is held once and addMembers gets them in the order they were
     * picked.
     */
    private val picked = linkedSetOf<ListUsers>()
    /**
     * This is true while the list shows the users to add rather than the members.
     */
    private var adding = false

    override fun onAttach(context: Context) {
        AndroidSupportInjection.inject(this)
        super.onAttach(context)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflater.inflate(R.layout.fragment_chat_group_details, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // chatId must be set before getMembers and the other view model calls below.
        viewModel.chatId = arguments?.getString("thread_id")
        edt_group_name.setText(arguments?.getString("name"))
        edt_group_description.setText(arguments?.getString("description"))
        rcv_group_members.layoutManager = LinearLayoutManager(activity)
        rcv_group_members.setController(controller)

        // Each answer replaces the field, with null data giving an empty list. render then shows
        // whichever list adding selects.
        viewModel.membersLiveData.observe(viewLifecycleOwner, Observer {
            members = it.data.orEmpty()
            render()
        })
        viewModel.usersLiveData.observe(viewLifecycleOwner, Observer {
            users = it.data.orEmpty()
            render()
        })
        viewModel.updatedLiveData.observe(viewLifecycleOwner, Observer {
            // Upload reports are skipped, so the toast comes once, when the update ends.
            if (it.status == Status.SUCCESS && it.data !is com.oa.v2.school.data.common.UploadData) toast("Group updated.")
        })
        viewModel.deletedLiveData.observe(viewLifecycleOwner, Observer {
            // The first pop runs at once, so that the second back() sees the chat on top.
            mainActivity?.navigator?.apply { back(); parentFragmentManager.executePendingTransactions(); back() }
        })
        viewModel.errorLiveData.observe(viewLifecycleOwner, Observer { toast(it) })

        btn_group_save.setOnClickListener {
            viewModel.updateGroupInfo(edt_group_name.text.toString(), edt_group_description.text.toString())
        }
        btn_group_photo.setOnClickListener {
            startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), REQUEST_PHOTO)
        }
        // On the first tap adding is false, so nothing is sent; adding turns true, the label
        // becomes "Add picked" and the users are fetched. On the second tap, with picked users,
        // addMembers gets a copy of picked before it is cleared; adding turns false and the
        // members are shown again. A second tap with nothing picked only switches back.
        btn_group_add.setOnClickListener {
            if (adding && picked.isNotEmpty()) viewModel.addMembers(picked.toList())
            adding = !adding
            picked.clear()
            btn_group_add.text = if (adding) "Add picked" else "Add members"
            if (adding) viewModel.getUsers(1) else render()
        }
        btn_group_delete.setOnClickListener {
            AlertDialog.Builder(requireActivity()).setTitle("Delete Group").setMessage("Are you sure to delete this group?")
                    .setPositiveButton("Yes") { _, _ -> viewModel.deleteGroup() }
                    .setNegativeButton("Cancel", null).show()
        }
        viewModel.getMembers()
    }

    /**
     * Members are shown as ListUsers with their uid, auth, name and avatar, and a null last value.
     * picked is copied, so later picks do not change the set the controller holds.
     */
    private fun render() = if (adding) controller.setData(users, picked.toSet(), false)
    else controller.setData(members.map { ListUsers(it.uid, it.auth, it.name, it.avatar, null) }, emptySet(), false)

    override fun onPick(user: ListUsers) {
        if (adding) {
            // While adding, a tap toggles the user: if remove finds nothing to remove, the user is
            // added.
            if (!picked.remove(user)) picked.add(user)
            render()
            return
        }
        // A member must match the tapped row on both uid and auth; a row with no such member is
        // ignored.
        val member = members.firstOrNull { it.uid == user.id && it.auth == user.auth } ?: return
        AlertDialog.Builder(requireActivity()).setTitle("Remove Member").setMessage("Remove ${member.name} from the group?")
                .setPositiveButton("Yes") { _, _ -> viewModel.removeMember(member) }
                .setNegativeButton("Cancel", null).show()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val path = data?.data?.path
        // Cancelled results, or results without a path, are ignored. The photo is sent together
        // with the name and description now in the fields.
        if (requestCode == REQUEST_PHOTO && resultCode == Activity.RESULT_OK && path != null) {
            viewModel.updateGroupInfo(edt_group_name.text.toString(), edt_group_description.text.toString(), path)
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    private fun toast(text: String?) = Toast.makeText(activity, text, Toast.LENGTH_SHORT).show()

    companion object {
        // This is the request code for the photo picker, checked again in onActivityResult.
        const val REQUEST_PHOTO = 32

        // These are the thread id, name and description that onViewCreated reads back.
        fun newInstance(threadId: String?, name: String?, description: String?) = ChatGroupDetailsFragment().apply {
            arguments = Bundle().apply {
                putString("thread_id", threadId)
                putString("name", name)
                putString("description", description)
            }
        }
    }
}
