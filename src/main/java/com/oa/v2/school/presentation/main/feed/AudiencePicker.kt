package com.oa.v2.school.presentation.main.feed

import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProviders
import com.oa.v2.school.domain.entity.AudienceItem
import com.oa.v2.school.presentation.common.Response
import com.oa.v2.school.presentation.main.MainActivity

/**
 * TAG_AUDIENCE: picks whom the post being written is for, among the audiences the server offered;
 * the label shown ("Public" when none) holds the names chosen, joined with " & ". The choice goes
 * to the open FeedPostFragment's view model.
 */
class AudiencePicker(private val activity: MainActivity) {

    fun show(audiences: List<AudienceItem>?, label: String?) {
        val items = audiences ?: emptyList()
        val chosen = BooleanArray(items.size) { label?.split(" & ")?.contains(items[it].name) == true }
        AlertDialog.Builder(activity)
                .setTitle("Audience")
                .setMultiChoiceItems(items.map { it.name ?: "" }.toTypedArray(), chosen) { _, which, isChecked -> chosen[which] = isChecked }
                .setPositiveButton("Done") { _, _ -> choose(items.filterIndexed { i, _ -> chosen[i] }) }
                .setNegativeButton("Cancel", null)
                .show()
    }

    fun choose(selected: List<AudienceItem>) {
        val fragment = activity.getFragRef("FeedPostFragment") as? FeedPostFragment ?: return
        val viewModel = ViewModelProviders.of(fragment, fragment.viewModelFactory)[FeedPostViewModel::class.java]
        viewModel.setSelectedAudience(selected)
        viewModel.audienceLabelLiveData.value = Response.success(selected.joinToString(" & ") { it.name ?: "" })
    }
}
