/*
 * Lets a user create or edit one calendar event. The "type" argument picks create or update mode,
 * and in update mode the given CalendarItem prefills the title, dates, times and switches. Three
 * switches keep the integer flags has_class, is_allday and is_holiday in step, date and time
 * pickers change startDate and endDate, and the two audience controllers call onCheck, onUncheck
 * and onRemove to rebuild audienceArray. Tapping the save menu item checks the fields and the date
 * order, formats both dates as text and calls AddCalendarEventViewModel.addCalendarEvent. When
 * that call's LiveData reports success, the fragment navigates back and sets a flag on the
 * calendar screen's CalendarViewModel.
 */
package com.oa.v2.school.presentation.main.calendar

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.airbnb.epoxy.EpoxyRecyclerView
import com.github.angads25.toggle.widget.LabeledSwitch
import com.google.android.material.textfield.TextInputEditText
import com.oa.v2.school.R
import com.oa.v2.school.common.fadeIn
import com.oa.v2.school.common.fadeOut
import com.oa.v2.school.common.invisible
import com.oa.v2.school.common.sanitize
import com.oa.v2.school.di.OAViewModelFactory
import com.oa.v2.school.domain.entity.CalendarItem
import com.oa.v2.school.domain.entity.ClassItem
import com.oa.v2.school.domain.entity.None
import com.oa.v2.school.presentation.common.Response
import com.oa.v2.school.presentation.common.Status
import com.oa.v2.school.presentation.controller.ItemCheckBoxEventAudienceController
import com.oa.v2.school.presentation.controller.ItemChipEventAudienceController
import com.oa.v2.school.presentation.widget.CircularRevealingFragment
import dagger.android.support.AndroidSupportInjection
import javax.inject.Inject
import org.joda.time.DateTime
import org.joda.time.DateTimeZone

/**
 * Also acts as the callback for both audience controllers, so checking a box or removing a chip
 * arrives in onCheck, onUncheck or onRemove below.
 */
class AddCalendarEventFragment : CircularRevealingFragment(),
    ItemChipEventAudienceController.Callback, ItemCheckBoxEventAudienceController.Callback {
    /**
     * Returns the x of the reveal origin passed to newInstance, or 0 when the fragment has no
     * arguments; getCY does the same for y.
     */
    override fun getCX(): Int {
        return arguments?.getInt("cx") ?: 0
    }

    override fun getCY(): Int {
        return arguments?.getInt("cy") ?: 0
    }

    override fun getRootLayout(): Int {
        return R.layout.fragment_add_calendar_event
    }

    /**
     * Filled by AndroidSupportInjection in onAttach, so it must not be read before the fragment is
     * attached; the lazy viewModel below first reads it from initBindings.
     */
    @Inject
    lateinit var viewModelFactory: OAViewModelFactory<AddCalendarEventViewModel>

    /**
     * Scoped to this fragment, so it lives only as long as this screen.
     */
    private val viewModel: AddCalendarEventViewModel by lazy {
        ViewModelProviders.of(this, viewModelFactory)
            .get(AddCalendarEventViewModel::class.java)
    }

    /**
     * Scoped to whatever fragment getFragRef returns for "CalendarFragment", or to this fragment
     * when that returns null or there is no activity. Only in the first case does the success flag
     * set below reach the calendar screen.
     */
    private val viewModelCal: CalendarViewModel by lazy {
        val fragRef = mainActivity?.getFragRef("CalendarFragment") ?: this
        ViewModelProviders.of(fragRef)
            .get(CalendarViewModel::class.java)
    }

    /**
     * Both controllers need mainActivity when first used, which happens in onViewCreated; reading
     * them while mainActivity is null throws.
     */
    private val itemChipController by lazy {
        ItemChipEventAudienceController(mainActivity!!, this)
    }

    private val itemAudienceControlller by lazy {
        ItemCheckBoxEventAudienceController(mainActivity!!, this)
    }

    /**
     * Null only when the fragment has no arguments, and then initViews and the save handler match
     * no mode and do nothing. With arguments but no "type" key, getInt gives 0, which is GENERAL.
     */
    private val type by lazy {
        arguments?.getInt("type")
    }
    private val classItem by lazy {
        arguments?.getParcelable<ClassItem>("classItem")
    }

    /**
     * Required in EDIT and EDITCLASS modes, where initViews dereferences its start and end times
     * with !!.
     */
    private val calendarItem by lazy {
        arguments?.getParcelable<CalendarItem>("calendarItem")
    }
    /**
     * New events start at the current time in this zone, and an edited event's times are read in
     * it too. Dates typed by the user keep this zone.
     */
    private val timezone = DateTimeZone.forID("Asia/Manila")
    /**
     * Audience names the user has checked, in the order they were checked; setAudience turns them
     * into ids.
     */
    private val selectedaudience = arrayListOf<String>()
    /**
     * The order of this list fixes the ids sent on save: All is 0, Students is 1 and Employee is
     * 2.
     */
    private var staticAudience = listOf("All", "Students", "Employee")
    /**
     * Both ends start at the current time. The date fields show this value at once, but the time
     * fields keep their layout text until a time is picked.
     */
    private var startDate = DateTime.now(timezone)
    private var endDate = DateTime.now(timezone)
    /**
     * 1 means classes are held on the event's day and 0 means no classes. The classes switch is
     * inverted, so its on state stores 0.
     */
    private var has_class = 1
    /**
     * 1 means the event covers whole days, and its times are written as zeros when saving.
     */
    private var is_allday = 0
    /**
     * 1 marks a holiday, which also forces has_class to 0 and is_allday to 1.
     */
    private var is_holiday = 0
    /**
     * Audience ids sent on save; [0] means all audiences until the user picks one.
     */
    private var audienceArray = arrayListOf(0)
    private var corpo = false
    /**
     * Without setHasOptionsMenu the save menu item below would never be created.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    /**
     * initViews runs before initListeners, so switches set while prefilling an edited event fire
     * no toggle listener; that is why initViews sets the flags itself.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViews()
        initListeners()
        initBindings()
        requireView().findViewById<EpoxyRecyclerView>(R.id.rcv_event_audience).setController(itemAudienceControlller)
        requireView().findViewById<EpoxyRecyclerView>(R.id.rcv_event_audience_chip).setController(itemChipController)
        // Shows all three audience choices with nothing checked; the chip list first gets data
        // only after a check or uncheck.
        itemAudienceControlller.setData(staticAudience, selectedaudience)
    }

    /**
     * Injection happens here so that viewModelFactory is ready before onViewCreated reads the view
     * model.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        AndroidSupportInjection.inject(this)
    }

    /**
     * Sets the toolbar title and fills the form for the current mode. In create modes only the two
     * date fields are filled, from the current time.
     */
    private fun initViews() {
        if ("school_a" == "school_b") {
            requireView().findViewById<LabeledSwitch>(R.id.switch_classes).invisible()
            requireView().findViewById<TextView>(R.id.txt_add_event_classes).invisible()
            corpo = true

        }
        when (type) {
            GENERAL, CLASS -> {
                mainActivity?.navigator?.setToolbarTitle("Create Schedule")
                requireView().findViewById<TextView>(R.id.edit_start_date).text = startDate.toString("yyyy-MM-dd")
                requireView().findViewById<TextView>(R.id.edit_end_date).text = endDate.toString("yyyy-MM-dd")
            }
            // Times are shown in 12-hour form, so 14:05 appears as 02:05 PM, while dates use
            // yyyy-MM-dd.
            EDIT, EDITCLASS -> {
                mainActivity?.navigator?.setToolbarTitle("Update Schedule")
                /**
                 * Convert from UNIX timestamp (seconds) back to date.
                 */
                startDate = DateTime(calendarItem!!.date_start!! * 1000, timezone)
                endDate = DateTime(calendarItem!!.date_end!! * 1000, timezone)
                requireView().findViewById<TextView>(R.id.edit_start_date).text = startDate.toString("yyyy-MM-dd")
                requireView().findViewById<TextView>(R.id.edit_end_date).text = endDate.toString("yyyy-MM-dd")
                requireView().findViewById<TextView>(R.id.edit_start_time).text = startDate.toString("hh:mm aa")
                requireView().findViewById<TextView>(R.id.edit_end_time).text = endDate.toString("hh:mm aa")
                requireView().findViewById<TextInputEditText>(R.id.edt_calendar_title).setText(calendarItem?.title?.let { sanitize(it) })
                // Two of these switches are inverted: switch_classes is on when the event has no
                // classes, and switch_allday is on when the event has times. This matches the
                // listeners in initListeners.
                requireView().findViewById<LabeledSwitch>(R.id.switch_classes).setOn(calendarItem?.has_class != 1)
                requireView().findViewById<LabeledSwitch>(R.id.switch_agenda).setOn(calendarItem?.is_holiday != 0)
                requireView().findViewById<LabeledSwitch>(R.id.switch_allday).setOn(calendarItem?.is_whole_day != 1)
                // Makes the same view and flag changes as the holiday listener's on branch,
                // repeated here because no listener is attached yet.
                if (calendarItem?.is_holiday == 1) {
                    is_holiday = 1
                    requireView().findViewById<LinearLayout>(R.id.lnl_layout_time).fadeOut()
                    requireView().findViewById<RelativeLayout>(R.id.rl_allday_layout).fadeOut()
                    requireView().findViewById<LabeledSwitch>(R.id.switch_classes).apply {
                        setOn(true)
                        isEnabled = false
                    }
                    requireView().findViewById<LabeledSwitch>(R.id.switch_allday).apply {
                        setOn(false)
                        isEnabled = false
                    }
                    has_class = 0
                    is_allday = 1
                    requireView().findViewById<LabeledSwitch>(R.id.switch_agenda).apply {
                        colorOn = ContextCompat.getColor(mainActivity!!, R.color.holiday_background)
                        colorBorder = ContextCompat.getColor(mainActivity!!, R.color.holiday_background)
                    }
                }
                // Flags are set only for non-default values, since has_class 1, is_allday 0 and
                // is_holiday 0 are already the field defaults.
                if (calendarItem?.is_whole_day == 1) {
                    is_allday = 1
                    requireView().findViewById<LinearLayout>(R.id.lnl_layout_time).fadeOut()
                    requireView().findViewById<LabeledSwitch>(R.id.switch_allday).apply {
                        colorOn = ContextCompat.getColor(mainActivity!!, R.color.event_background)
                        colorBorder = ContextCompat.getColor(mainActivity!!, R.color.event_background)
                    }
                }
                if (calendarItem?.has_class == 0) {
                    has_class = 0
                    requireView().findViewById<LabeledSwitch>(R.id.switch_classes).apply {
                        colorOn = ContextCompat.getColor(mainActivity!!, R.color.holiday_background)
                        colorBorder = ContextCompat.getColor(mainActivity!!, R.color.holiday_background)
                    }

                }
            }
        }
    }

    /**
     * Each listener keeps one flag in step with its switch and recolours the switch. The save
     * handler sends the flags, not the switch states.
     */
    private fun initListeners() {
        // Turning holiday on hides the time and all-day rows, locks the event to no classes and to
        // all-day, and disables both switches. Turning it off restores a timed event with classes
        // and enables both switches again.
        requireView().findViewById<LabeledSwitch>(R.id.switch_agenda).setOnToggledListener { _, isOn ->
            if (isOn) {
                is_holiday = 1
                requireView().findViewById<LinearLayout>(R.id.lnl_layout_time).fadeOut()
                requireView().findViewById<RelativeLayout>(R.id.rl_allday_layout).fadeOut()
                requireView().findViewById<LabeledSwitch>(R.id.switch_classes).apply {
                    setOn(true)
                    isEnabled = false
                }
                requireView().findViewById<LabeledSwitch>(R.id.switch_allday).apply {
                    setOn(false)
                    isEnabled = false
                }
                has_class = 0
                is_allday = 1
                requireView().findViewById<LabeledSwitch>(R.id.switch_agenda).apply {
                    colorOn = ContextCompat.getColor(mainActivity!!, R.color.holiday_background)
                    colorBorder = ContextCompat.getColor(mainActivity!!, R.color.holiday_background)
                }
            } else {
                is_holiday = 0
                requireView().findViewById<LinearLayout>(R.id.lnl_layout_time).fadeIn()
                requireView().findViewById<RelativeLayout>(R.id.rl_allday_layout).fadeIn()
                requireView().findViewById<LabeledSwitch>(R.id.switch_classes).apply {
                    setOn(false)
                    isEnabled = true
                }
                requireView().findViewById<LabeledSwitch>(R.id.switch_allday).apply {
                    setOn(true)
                    isEnabled = true
                }
                has_class = 1
                is_allday = 0
                requireView().findViewById<LabeledSwitch>(R.id.switch_classes).apply {
                    colorOn = ContextCompat.getColor(mainActivity!!, R.color.event_background)
                    colorBorder = ContextCompat.getColor(mainActivity!!, R.color.event_background)
                }
                requireView().findViewById<LabeledSwitch>(R.id.switch_agenda).apply {
                    colorOn = ContextCompat.getColor(mainActivity!!, R.color.event_background)
                    colorBorder = ContextCompat.getColor(mainActivity!!, R.color.event_background)
                }
            }
        }
        // Inverted switch: off means all-day, so is_allday becomes 1 and the time row is hidden.
        requireView().findViewById<LabeledSwitch>(R.id.switch_allday).setOnToggledListener { _, isOn ->
            if (!isOn) {
                is_allday = 1
                requireView().findViewById<LinearLayout>(R.id.lnl_layout_time).fadeOut()
                requireView().findViewById<LabeledSwitch>(R.id.switch_allday).apply {
                    colorOn = ContextCompat.getColor(mainActivity!!, R.color.event_background)
                    colorBorder = ContextCompat.getColor(mainActivity!!, R.color.event_background)
                }
            } else {
                is_allday = 0
                requireView().findViewById<LinearLayout>(R.id.lnl_layout_time).fadeIn()
                requireView().findViewById<LabeledSwitch>(R.id.switch_allday).apply {
                    colorOn = ContextCompat.getColor(mainActivity!!, R.color.holiday_background)
                    colorBorder = ContextCompat.getColor(mainActivity!!, R.color.holiday_background)
                }
            }
        }
        // Inverted switch: on means no classes, so has_class becomes 0.
        requireView().findViewById<LabeledSwitch>(R.id.switch_classes).setOnToggledListener { _, isOn ->
            if (isOn) {
                has_class = 0
                requireView().findViewById<LabeledSwitch>(R.id.switch_classes).apply {
                    colorOn = ContextCompat.getColor(mainActivity!!, R.color.holiday_background)
                    colorBorder = ContextCompat.getColor(mainActivity!!, R.color.holiday_background)
                }
            } else {
                has_class = 1
                requireView().findViewById<LabeledSwitch>(R.id.switch_classes).apply {
                    colorOn = ContextCompat.getColor(mainActivity!!, R.color.event_background)
                    colorBorder = ContextCompat.getColor(mainActivity!!, R.color.event_background)
                }
            }
        }

        // The argument 0 selects the start and 1 selects the end, in both pickDate and pickTime.
        requireView().findViewById<TextView>(R.id.edit_start_date).setOnClickListener { pickDate(0) }
        requireView().findViewById<TextView>(R.id.edit_end_date).setOnClickListener { pickDate(1) }
        requireView().findViewById<TextView>(R.id.edit_start_time).setOnClickListener { pickTime(0) }
        requireView().findViewById<TextView>(R.id.edit_end_time).setOnClickListener { pickTime(1) }
    }

    /**
     * Both observers are tied to viewLifecycleOwner, so they stop receiving updates once the view
     * is destroyed.
     */
    private fun initBindings() {
        viewModel.addCalendarLiveData.observe(viewLifecycleOwner, addCalendarLiveData)
        viewModel.progressLiveData.observe(viewLifecycleOwner, getProgressObserver())
    }


    /**
     * clear removes any items added by the activity or other fragments, so only the save item
     * shows.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        menu.clear()
        inflater.inflate(R.menu.menu_save_event, menu)
    }

    /**
     * Every path ends by returning the base class result, including the early return after an
     * invalid date range.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.save_events -> {
                // The title and both dates must be non-blank. The two time fields have to be
                // filled only when the event is neither all-day nor a holiday.
                if (!requireView().findViewById<TextInputEditText>(R.id.edt_calendar_title).text.isNullOrBlank() && !requireView().findViewById<TextView>(
                        R.id.edit_start_date
                    ).text.isNullOrBlank() && !requireView().findViewById<TextView>(R.id.edit_end_date).text.isNullOrBlank() && !(requireView().findViewById<TextView>(
                        R.id.edit_start_time
                    ).text.isNullOrBlank() && (is_allday == 0 && is_holiday == 0)) && !(requireView().findViewById<TextView>(
                        R.id.edit_end_time
                    ).text.isNullOrBlank() && (is_allday == 0 && is_holiday == 0))
                ) {

                    // For all-day or holiday events the time part is written as literal zeros,
                    // because Joda treats non-letter pattern characters as text. A timed event at
                    // 14:05 gives a time part of 14:05:00.
                    val startDateParsed = if (is_allday == 1 || is_holiday == 1)
                        startDate.toString("yyyy-MM-dd 00:00:00")
                    else
                        startDate.toString("yyyy-MM-dd HH:mm:ss")
                    val endDateParsed = if (is_allday == 1 || is_holiday == 1)
                        endDate.toString("yyyy-MM-dd 00:00:00")
                    else
                        endDate.toString("yyyy-MM-dd HH:mm:ss")
                    // Both branches apply the same date rule. A timed event needs its start
                    // strictly before its end, so equal times fail. An all-day or holiday event
                    // compares only the days, so one that starts and ends on the same day passes.
                    when (type) {
                        // Only this branch sends calendar_code, which identifies the event being
                        // updated.
                        EDIT, EDITCLASS -> {
                            /**
                             * re-use Create Schedule for updating existing data
                             */
                            if ((is_allday == 0 && is_holiday == 0) && (startDate.isEqual(endDate)
                                        || startDate.isAfter(endDate)
                                        || endDate.isBefore(startDate))
                                || ((is_allday == 1 || is_holiday == 1) && (startDate.withTimeAtStartOfDay()
                                    .isAfter(endDate.withTimeAtStartOfDay())
                                        || endDate.withTimeAtStartOfDay()
                                    .isBefore(startDate.withTimeAtStartOfDay())))
                            ) {
                                // Returns without calling the view model, leaving the form open so
                                // the user can correct it.
                                Toast.makeText(requireActivity(), "Invalid start and end date", Toast.LENGTH_SHORT).show()
                                return super.onOptionsItemSelected(item)
                            }
                            // class_code is the class's id only in EDITCLASS mode, and 0
                            // otherwise.
                            viewModel.addCalendarEvent(
                                title = requireView().findViewById<TextInputEditText>(R.id.edt_calendar_title).text.toString(),
                                date_start = startDateParsed,
                                date_end = endDateParsed,
                                class_code = if (type == EDITCLASS) classItem?.id else 0L,
                                calendar_code = calendarItem?.id?.toLong(),
                                has_classes = has_class,
                                is_allday = is_allday,
                                is_holiday = is_holiday,
                                audiences = audienceArray
                            )
                        }
                        // No calendar_code is sent, so a new event is created.
                        GENERAL, CLASS -> {
                            if ((is_allday == 0 && is_holiday == 0) && (startDate.isEqual(endDate)
                                        || startDate.isAfter(endDate)
                                        || endDate.isBefore(startDate))
                                || ((is_allday == 1 || is_holiday == 1) && (startDate.withTimeAtStartOfDay()
                                    .isAfter(endDate.withTimeAtStartOfDay())
                                        || endDate.withTimeAtStartOfDay()
                                    .isBefore(startDate.withTimeAtStartOfDay())))
                            ) {
                                Toast.makeText(requireActivity(), "Invalid start and end date", Toast.LENGTH_SHORT).show()
                                return super.onOptionsItemSelected(item)
                            }
                            // class_code is the class's id only in CLASS mode, and 0 otherwise.
                            viewModel.addCalendarEvent(
                                title = requireView().findViewById<TextInputEditText>(R.id.edt_calendar_title).text.toString(),
                                date_start = startDateParsed,
                                date_end = endDateParsed,
                                class_code = if (type == CLASS) classItem?.id else 0L,
                                has_classes = has_class,
                                is_allday = is_allday,
                                is_holiday = is_holiday,
                                audiences = audienceArray
                            )
                        }
                    }
                } else {
                    // Shown when any required field is blank; nothing is sent.
                    Toast.makeText(requireActivity(), "Missing fields", Toast.LENGTH_SHORT).show()
                }
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Only SUCCESS is acted on; this observer ignores every other status.
     */
    private val addCalendarLiveData = Observer<Response<None>> {
        when (it?.status) {
            Status.SUCCESS -> {
                Toast.makeText(requireActivity(), it.msg.toString(), Toast.LENGTH_SHORT).show()
                // Navigates back first, then sets the calendar flag so the calendar screen can
                // react to the new or changed event.
                mainActivity?.navigator?.forceBack()
                viewModelCal.hasCreateEventLiveData.value = true
            }
            else -> {}
        }
    }

    /**
     * Uses context?.let, so no dialog opens when the fragment has no context.
     */
    private fun pickDate(which: Int) {
        context?.let { context ->
            val pickedDateData = DatePickerDialog.OnDateSetListener { _, year: Int, month: Int, day: Int ->
                when (which) {
                    0 -> {
                        // The picker's month is zero-based and Joda's is one-based, hence month +
                        // 1 here and monthOfYear - 1 when opening the dialog. Picking a start date
                        // also moves the end to the same day, and each keeps its own time.
                        startDate = startDate.withDate(year, month + 1, day)
                            .withTime(startDate.hourOfDay, startDate.minuteOfHour, startDate.secondOfMinute, 0)
                        endDate = endDate.withDate(year, month + 1, day)
                            .withTime(endDate.hourOfDay, endDate.minuteOfHour, endDate.secondOfMinute, 0)
                        // For timed events, a date pick is followed at once by the matching time
                        // picker.
                        if (is_allday != 1 && is_holiday != 1)
                            pickTime(which)
                        requireView().findViewById<TextView>(R.id.edit_start_date).text = startDate.toString("yyyy-MM-dd")
                        requireView().findViewById<TextView>(R.id.edit_end_date).text = endDate.toString("yyyy-MM-dd")
                        requireView().findViewById<TextView>(R.id.edit_end_time).isEnabled = true
                        requireView().findViewById<TextView>(R.id.edit_start_time).isEnabled = true
                    }
                    1 -> {
                        // Only the end date changes; the start date stays as it was.
                        endDate = endDate.withDate(year, month + 1, day)
                            .withTime(endDate.hourOfDay, endDate.minuteOfHour, endDate.secondOfMinute, 0)
                        if (is_allday != 1 && is_holiday != 1)
                            pickTime(which)
                        requireView().findViewById<TextView>(R.id.edit_end_date).text = endDate.toString("yyyy-MM-dd")
                        requireView().findViewById<TextView>(R.id.edit_end_time).isEnabled = true
                    }
                }
            }
            when (which) {
                0 -> {
                    DatePickerDialog(context, pickedDateData, startDate.year, startDate.monthOfYear - 1, startDate.dayOfMonth).show()
                }
                1 -> {
                    DatePickerDialog(context, pickedDateData, endDate.year, endDate.monthOfYear - 1, endDate.dayOfMonth).show()
                }
            }
        }
    }

    /**
     * Applies the picked hour and minute to the stored DateTime, sets seconds to 0 and keeps the
     * date.
     */
    private fun pickTime(which: Int) {
        val pickedTimeData =
            TimePickerDialog.OnTimeSetListener { _,
                                                 hour: Int,
                                                 minute: Int ->
                when (which) {
                    0 -> {
                        // Picking a start time sets the end to the same time. After choosing 09:15
                        // on a single day, both read 09:15, and saving fails the strict
                        // start-before-end check until an end time is picked.
                        endDate = endDate.withHourOfDay(hour).withMinuteOfHour(minute).withSecondOfMinute(0)
                        requireView().findViewById<TextView>(R.id.edit_end_time).text = endDate.toString("hh:mm aa")
                        startDate = startDate.withHourOfDay(hour).withMinuteOfHour(minute).withSecondOfMinute(0)
                        requireView().findViewById<TextView>(R.id.edit_start_time).text = startDate.toString("hh:mm aa")
                    }
                    1 -> {
                        endDate = endDate.withHourOfDay(hour).withMinuteOfHour(minute).withSecondOfMinute(0)
                        requireView().findViewById<TextView>(R.id.edit_end_time).text = endDate.toString("hh:mm aa")
                    }
                }
            }
        when (which) {
            0 -> {
                // The dialog opens one hour past the stored hour, in 12-hour mode, so a stored
                // 09:30 opens at 10:30.
                TimePickerDialog(requireContext(), pickedTimeData, startDate.hourOfDay + 1, startDate.minuteOfHour, false).show()
            }
            1 -> {
                TimePickerDialog(requireContext(), pickedTimeData, endDate.hourOfDay + 1, endDate.minuteOfHour, false).show()
            }
        }
    }


    /**
     * initViews and onOptionsItemSelected branch on the mode values below.
     */
    companion object {
        /**
         * Values of the "type" argument.
         */
        const val GENERAL = 0
        const val CLASS = 1
        const val EDIT = 2
        const val EDITCLASS = 3

        /**
         * calendarItem is required for EDIT and EDITCLASS, and classItem supplies class_code for
         * CLASS and EDITCLASS.
         */
        fun newInstance(calendarItem: CalendarItem? = null, cX: Int, cY: Int, type: Int, classItem: ClassItem? = null) =
            AddCalendarEventFragment().apply {
                arguments = Bundle().apply {
                    putParcelable("calendarItem", calendarItem)
                    putInt("cx", cX)
                    putInt("cy", cY)
                    putInt("type", type)
                    putParcelable("classItem", classItem)
                }
            }
    }

    /**
     * Every change goes through setAudience, which rebuilds the ids and refreshes both lists.
     */
    override fun onCheck(audience: String) {
        selectedaudience.add(audience)
        setAudience()
    }

    override fun onUncheck(audience: String) {
        selectedaudience.remove(audience)
        setAudience()
    }

    /**
     * Removing a chip is handled as an uncheck, so the matching checkbox is cleared too.
     */
    override fun onRemove(audience: String) {
        onUncheck(audience)
    }

    /**
     * The event goes to the chosen audiences (an audience's place in staticAudience is its id), or
     * to all (0) when none is chosen.
     */
    private fun setAudience() {
        // Example: checking Students and then Employee gives [1, 2], and unchecking both gives
        // [0]. A name not in staticAudience would map to -1.
        audienceArray = ArrayList(selectedaudience.map { staticAudience.indexOf(it) }.ifEmpty { listOf(0) })
        itemAudienceControlller.setData(staticAudience, selectedaudience)
        itemChipController.setData(selectedaudience)
    }

}
