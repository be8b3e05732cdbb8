/*
 * Builds the poll editor from state held in the controller. setData copies the choices, end date
 * and voted flag, then asks Epoxy to rebuild. Each choice row gets an EditText whose edits flow
 * back through Callback.setText, and the footer's add button and date text call addPoll and
 * setDate. The voted flag turns editing off, hides the remove and add buttons, and makes a tap on
 * the date do nothing. The caller holds the real list and calls setData again after adding or
 * removing, so the indexes match.
 */
package com.oa.v2.school.presentation.controller

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import com.airbnb.epoxy.EpoxyController
import com.oa.v2.school.FeedPollChoiceBindingModel_
import com.oa.v2.school.FeedPollFooterBindingModel_
import com.oa.v2.school.R
import com.oa.v2.school.common.gone
import com.oa.v2.school.common.visible
import com.oa.v2.school.presentation.main.MainActivity

/**
 * The poll being written: a text field per choice (removable while more than two), then the add
 * button and the poll's end date. A poll someone voted in is shown but not editable.
 */
class FeedPostPollController(private val activity: MainActivity, private val callback: Callback) : EpoxyController() {

    /**
     * Indexes are positions in the choices last passed to setData.
     */
    interface Callback {
        fun setText(index: Int, text: String)
        fun addPoll()
        fun remove(index: Int)
        fun setDate()
    }

    private var choices: List<String> = emptyList()
    private var date = ""
    private var hasVoted = false

    fun setData(choices: List<String>, date: String, hasVoted: Boolean) {
        // A copy is kept, so later changes to the caller's list don't show until setData runs
        // again.
        this.choices = ArrayList(choices)
        this.date = date
        this.hasVoted = hasVoted
        requestModelBuild()
    }

    override fun buildModels() {
        choices.forEachIndexed { index, choice ->
            FeedPollChoiceBindingModel_().id("choice", index.toLong()).choice(choice).index(index).editable(!hasVoted)
                    .onBind { _, holder, _ ->
                        val root = holder.dataBinding.root
                        // The field's tag holds the TextWatcher attached on the last bind, and
                        // that watcher is removed first. Without this, a recycled field would keep
                        // the old row's watcher and report this row's text under another index.
                        val field = root.findViewById<EditText>(R.id.edt_poll_choice)
                        (field.tag as? TextWatcher)?.let { field.removeTextChangedListener(it) }
                        // The text is filled in before the new watcher is attached, so filling the
                        // field doesn't echo the text back through callback.setText.
                        field.setText(choice)
                        field.isEnabled = !hasVoted
                        // afterTextChanged sends the full text for this index after each edit.
                        field.tag = object : TextWatcher {
                            override fun afterTextChanged(s: Editable) = callback.setText(index, s.toString())
                            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
                            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
                        }.also { field.addTextChangedListener(it) }
                        val remove = root.findViewById<ImageButton>(R.id.imgbtn_remove_choice)
                        // A poll keeps at least two choices: with two left the remove button is
                        // hidden, and with three it shows.
                        if (!hasVoted && choices.size > 2) remove.visible() else remove.gone()
                        remove.setOnClickListener { callback.remove(index) }
                    }.addTo(this)
        }
        FeedPollFooterBindingModel_().id("footer").date(date).editable(!hasVoted).onBind { _, holder, _ ->
            val root = holder.dataBinding.root
            val add = root.findViewById<TextView>(R.id.btn_add_choice)
            if (hasVoted) add.gone() else add.visible()
            add.setOnClickListener { callback.addPoll() }
            // The listener is attached even after voting, but it only calls setDate while hasVoted
            // is false.
            root.findViewById<TextView>(R.id.txt_poll_date).setOnClickListener { if (!hasVoted) callback.setDate() }
        }.addTo(this)
    }
}
