/*
 * Shows one month of events in an Epoxy list. It keeps month as the first day of that month in the
 * Asia/Manila zone. The prev and next buttons shift month and call load, which sets the heading
 * and asks CalendarViewModel for that month, year and optional class id. Results arrive in
 * calendarLiveData and go to the controller, with an empty-state text when there are no events.
 * The add menu and event taps open ADD_CALENDAR_EVENT through the navigator with positional args.
 */
package com.oa.v2.school.presentation.main.calendar

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.airbnb.epoxy.EpoxyRecyclerView
import com.oa.v2.school.R
import com.oa.v2.school.common.gone
import com.oa.v2.school.common.visible
import com.oa.v2.school.di.OAViewModelFactory
import com.oa.v2.school.domain.entity.CalendarItem
import com.oa.v2.school.domain.entity.ClassItem
import com.oa.v2.school.presentation.common.BaseFragment
import com.oa.v2.school.presentation.common.ScreenKeys
import com.oa.v2.school.presentation.controller.ItemCalendarController
import dagger.android.support.AndroidSupportInjection
import javax.inject.Inject
import org.joda.time.DateTime
import org.joda.time.DateTimeZone

/**
 * The calendar, a month at a time: the school's (type GENERAL) or one class's (type CLASS, with
 * its id). Add opens AddCalendarEventFragment of the same type; an event opens it to edit, which
 * registers here as "CalendarFragment" to share this screen's CalendarViewModel.
 */
class CalendarFragment : BaseFragment(), ItemCalendarController.Callback {

    @Inject
    lateinit var viewModelFactory: OAViewModelFactory<CalendarViewModel>

    private val viewModel: CalendarViewModel by lazy {
        ViewModelProviders.of(this, viewModelFactory).get(CalendarViewModel::class.java)
    }

    private val controller by lazy { ItemCalendarController(this) }
    /**
     * Read from newInstance's arguments. With no arguments the type is GENERAL.
     */
    private val type by lazy { arguments?.getInt("type") ?: AddCalendarEventFragment.GENERAL }
    /**
     * newInstance stores a missing class as 0, so 0 reads back as null here, and a GENERAL
     * calendar sends no class id to getEvents.
     */
    private val classId by lazy { arguments?.getLong("classId")?.takeIf { it != 0L } }
    /**
     * Pinning day 1 keeps month steps from clamping. From the 31st, a step into a short month
     * would land on its last day and drift, but from the 1st it always lands on the 1st.
     */
    private var month = DateTime.now(DateTimeZone.forID("Asia/Manila")).withDayOfMonth(1)

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Injection happens before the lazy viewModel is first read in onViewCreated.
        AndroidSupportInjection.inject(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflater.inflate(R.layout.fragment_calendar, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Registered while the view exists, and removed again in onDestroyView.
        mainActivity?.addFragRef("CalendarFragment", this)
        view.findViewById<EpoxyRecyclerView>(R.id.rcv_calendar).setController(controller)
        view.findViewById<View>(R.id.btn_prev_month).setOnClickListener { month = month.minusMonths(1); load() }
        view.findViewById<View>(R.id.btn_next_month).setOnClickListener { month = month.plusMonths(1); load() }
        viewModel.calendarLiveData.observe(viewLifecycleOwner, Observer {
            // Null data is treated as an empty list and shows the no-events text.
            val events = it.data ?: emptyList()
            controller.setData(events)
            view.findViewById<View>(R.id.txt_no_events).apply { if (events.isEmpty()) visible() else gone() }
        })
        viewModel.errorLiveData.observe(viewLifecycleOwner, Observer {
            Toast.makeText(requireActivity(), it, Toast.LENGTH_SHORT).show()
        })
        // An event saved in AddCalendarEventFragment: the month is loaded again.
        viewModel.hasCreateEventLiveData.observe(viewLifecycleOwner, Observer { if (it == true) load() })
        // The first load, for the current month. Later loads come from the month buttons or a
        // saved event.
        load()
    }

    private fun load() {
        // The Joda pattern gives the full month name followed by the four-digit year.
        requireView().findViewById<TextView>(R.id.txt_calendar_month).text = month.toString("MMMM yyyy")
        // Joda's monthOfYear is 1-based, so January is sent as 1.
        viewModel.getEvents(month.monthOfYear, month.year, classId)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // clear removes items added to the menu before this, so only the calendar's items show.
        menu.clear()
        inflater.inflate(R.menu.menu_calendar, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.menu_add_event)
            // The args are no CalendarItem (create), two zeros, this screen's type, and for a
            // class calendar a ClassItem that carries only its id.
            mainActivity?.navigator?.goTo(ScreenKeys.ADD_CALENDAR_EVENT, null, 0, 0, type, classId?.let { classItem(it) })
        return super.onOptionsItemSelected(item)
    }

    /**
     * A class's event is edited as one (EDITCLASS keeps its class), a school event as EDIT.
     */
    override fun onEventClick(item: CalendarItem) {
        // A missing class code counts as 0, which means a school event.
        val classCode = item.class_code ?: 0L
        mainActivity?.navigator?.goTo(ScreenKeys.ADD_CALENDAR_EVENT, item, 0, 0,
                if (classCode == 0L) AddCalendarEventFragment.EDIT else AddCalendarEventFragment.EDITCLASS,
                classItem(classCode).takeIf { classCode != 0L })
    }

    /**
     * Only id is set. All other ClassItem fields keep their defaults.
     */
    private fun classItem(id: Long) = ClassItem().apply { this.id = id }

    override fun onDestroyView() {
        // Unregisters the reference that onViewCreated added.
        mainActivity?.removeFragRef("CalendarFragment")
        super.onDestroyView()
    }

    companion object {
        /**
         * type: AddCalendarEventFragment.GENERAL, or CLASS with the class's id.
         */
        fun newInstance(type: Int, classId: Long?) = CalendarFragment().apply {
            // A null classId is stored as 0, which the classId property reads back as null.
            arguments = Bundle().apply {
                putInt("type", type)
                putLong("classId", classId ?: 0L)
            }
        }
    }
}
