/*
 * Edits one event or fills in a new one: given an Event, the form starts from that event's values
 * and offers Update and Delete; with no event it starts from default times and offers only Create.
 * Setup runs as two handler messages. Message 0 caches views, sets default times and attaches
 * listeners, then posts message 1, which fills the spinners, copies the event into the form and
 * sets up the buttons. Pickers, text edits and spinner changes write into the route, startDate and
 * endDate fields and call updateViews. updateViews redraws the date fields and enables Update only
 * while the form differs from the event. validateAndCreate checks the form and enqueues an
 * McEventSave task carrying an EventItem.
 */
package eu.quaneno.ui.pages;

import util.MiscCompat;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.annotation.RequiresApi;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.textfield.TextInputLayout;

import eu.quaneno.R;
import eu.quaneno.core.QuaneNoApplication;
import eu.quaneno.model.Event;
import eu.quaneno.model.Route;
import eu.quaneno.plus.Utils;
import eu.quaneno.tasks.Mc_Orchestrator;
import eu.quaneno.tasks.Mc_Task;
import eu.quaneno.tasks.events.McEventSave;
import eu.quaneno.tasks.routes.McRoutePicker;
import eu.quaneno.tasks.routes.RouteSelectedListener;
import eu.quaneno.tasks.ui.McUiWarning;
import eu.quaneno.ui.McFragment;

import java.time.Instant;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;

public class EventEditPage extends McFragment implements View.OnClickListener, DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener, RouteSelectedListener, AdapterView.OnItemSelectedListener {
    /**
     * Null below API level O, and every use is inside an SDK check. It is captured once at
     * construction, while onDateSet looks the system zone up again each time it runs.
     */
    private final ZoneId zone = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? ZoneId.systemDefault() : null;
    /**
     * Null means a new event is being created; when set, the form is compared against it, and
     * nothing here modifies it.
     */
    private Event event;

    /**
     * Working copies of the route and time range; these, not the event, are what validateAndCreate
     * saves.
     */
    private Route route;
    private Instant startDate, endDate;

    private EditText inputEventName, inputEventDate, inputEventEndDate, inputEventTime, inputEventEndTime, inputRouteVisibilityParam;
    private TextInputLayout inputLayoutRouteDisplayParam;
    private Spinner eventVisibilitySpinner, routeVisibilitySpinner;
    private Button createButton, updateButton, deleteButton;
    private DatePickerDialog datePickerDialog;
    private TimePickerDialog timePickerDialog;

    private TextView routeName;
    private String[] eventDisplayModes, routeDisplayModes;
    /**
     * Which instant the open picker edits: 0 for startDate, 1 for endDate. Set in onClick and read
     * by onDateSet and onTimeSet, where any other value changes nothing.
     */
    private int editedDate;

    public EventEditPage(Event event) {
        this.event = event;
    }

    public EventEditPage() {
    }

    /**
     * Message 0 must come first because every later method reads the view fields it caches.
     * Message 1 is posted rather than called, so it runs as its own message after message 0 has
     * returned. Message 2 only refreshes the views, and any other code throws. Returning false
     * reports the message as not handled by this callback.
     */
    private boolean handleHandlerMessage(Message msg) {
        switch (msg.what) {
            case 0:
                cacheViewReferences();
                initialisedCachedValues();
                initialiseUiListeners();
                fgHandler.sendEmptyMessage(1);
                break;
            case 1:
                configureDropDowns();
                // Runs after configureDropDowns because selections need the adapters in place. It
                // also runs after the listeners were attached, so its setText calls already
                // trigger updateViews.
                setValuesFromEvent();
                initialiseButtons();
                break;
            case 2:
                updateViews();
                break;
            default:
                throw new IllegalStateException("Unexpected value: " + msg.what);
        }
        return false;
    }

    /**
     * Replaces the defaults from initialisedCachedValues with the event's values. With no event it
     * does nothing, leaving those defaults and the spinner choice from configureDropDowns.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private void setValuesFromEvent() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (event != null) {
                route = event.getRoute();
                startDate = Instant.ofEpochMilli(event.getStartDate());
                endDate = Instant.ofEpochMilli(event.getEndDate());

                printRouteDetails();
                inputEventName.setText(event.getName());
                // Stored visibility and route display codes are used directly as spinner
                // positions, so they must match the order of the arrays built in onCreate.
                eventVisibilitySpinner.setSelection(event.getVisibility());
                routeVisibilitySpinner.setSelection(event.getRouteDisplay());
                displayHideRouteDisplayParamLayout();

                // Divided by 1000 for display, undoing the multiplication in
                // parseRouteVisibilityParam.
                inputRouteVisibilityParam.setText(String.valueOf(event.getRouteDisplayParam() / 1000));
                createButton.setVisibility(View.GONE);

                inputEventDate.setText(Utils.formatDate(startDate.toEpochMilli()));
                inputEventEndDate.setText(Utils.formatDate(endDate.toEpochMilli()));
                inputEventTime.setText(Utils.formatTimeSimpleMinutes(startDate.toEpochMilli()));
                inputEventEndTime.setText(Utils.formatTimeSimpleMinutes(endDate.toEpochMilli()));
            }
        }
    }

    /**
     * Instant.truncatedTo(HOURS) cuts to the whole UTC hour, so 14:37 UTC becomes 14:00 before
     * MiscCompat.plusOneUnit is applied. In a zone whose offset is not a whole number of hours,
     * the shown minutes are therefore not zero. The end is derived from the start with a DAYS
     * unit, and below API O both stay null.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private void initialisedCachedValues() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startDate = MiscCompat.plusOneUnit(Instant.now().truncatedTo(ChronoUnit.HOURS), ChronoUnit.HOURS);
            endDate = MiscCompat.plusOneUnit(startDate, ChronoUnit.DAYS);
        }
    }

    /**
     * Runs last in message 1, so it overrides whatever updateViews decided while the event's
     * values were being written in. The SDK check is part of the condition, so below API O an
     * existing event gets the new-event buttons.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private void initialiseButtons() {
        if (event != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // existing event
            disableButton(updateButton, 0); // disabled until edits have been made
            enableButton(deleteButton, 4);
        } else {
            // new event, hide update and delete buttons completely
            updateButton.setVisibility(View.GONE);
            deleteButton.setVisibility(View.GONE);

            enableButton(createButton, 2);
        }
    }

    /**
     * ArrayAdapter item ids equal positions, which is why getSelectedItemId can be compared with
     * stored codes. Position 1 is the default for a new event, and setValuesFromEvent overrides it
     * for an existing one. Needs the arrays built in onCreate.
     */
    public void configureDropDowns() {
        FragmentActivity activity = getActivity();
        ArrayAdapter adapter = new ArrayAdapter(activity, android.R.layout.simple_spinner_item, eventDisplayModes);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        eventVisibilitySpinner.setAdapter(adapter);
        adapter = new ArrayAdapter(activity, android.R.layout.simple_spinner_item, routeDisplayModes);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        routeVisibilitySpinner.setAdapter(adapter);
        eventVisibilitySpinner.setSelection(1);
    }

    /**
     * Static so it can serve as a method reference for the close button; its only effect is hiding
     * the keyboard and clearing focus.
     */
    public static void hideKeyboardOnClick(View v) {
        QuaneNoApplication.getInstance().getMainActivity().hideKeyboardAndClearFocus();
    }

    /**
     * Called just before the save task is enqueued so a second tap cannot submit again. Both
     * buttons are dimmed, whichever one is visible.
     */
    public void disableSave() {
        createButton.setEnabled(false);
        createButton.setAlpha(.5f);
        updateButton.setEnabled(false);
        updateButton.setAlpha(.5f);
    }

    /**
     * Reverses disableSave for both buttons.
     */
    public void enableSave() {
        createButton.setEnabled(true);
        createButton.setAlpha(1f);
        updateButton.setEnabled(true);
        updateButton.setAlpha(1f);
    }

    @Override
    public Handler.Callback setHandlerCallback() {
        return this::handleHandlerMessage;
    }

    @Override
    public int setLayout() {
        return R.layout.page_event_edit;
    }

    /**
     * Starts the setup chain by sending message 0 on bgHandler.
     */
    @Override
    public void withinOnCreateView() {
        bgHandler.sendEmptyMessage(0);
    }

    /**
     * The four date and time fields open pickers on click rather than taking typed input. The
     * route label opens the route picker through onClick, and both spinners report to
     * onItemSelected.
     */
    public void initialiseUiListeners() {
        getView(R.id.fragment_close_button).setOnClickListener(EventEditPage::hideKeyboardOnClick);
        inputEventDate.setOnClickListener(this);
        inputEventTime.setOnClickListener(this);
        inputEventEndDate.setOnClickListener(this);
        inputEventEndTime.setOnClickListener(this);

        // Any edit of the name, the route parameter or either dropdown re-checks whether Update
        // should be enabled. The date fields get no watcher, so updateViews rewriting them does
        // not loop.
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                updateViews();
            }
        };

        routeName.setOnClickListener(this);
        inputEventName.addTextChangedListener(textWatcher);
        inputRouteVisibilityParam.addTextChangedListener(textWatcher);
        routeVisibilitySpinner.setOnItemSelectedListener(this);
        eventVisibilitySpinner.setOnItemSelectedListener(this);
        updateButton.setOnClickListener(this);
        createButton.setOnClickListener(this);
    }

    /**
     * Called after every change. The route is compared by reference and every other field by
     * value; the route parameter counts even while its field is hidden. Example: a stored
     * parameter of 2000 with the field reading "2" gives 2 * 1000 = 2000, so that field alone
     * leaves Update disabled.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private void updateViews(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            inputEventDate.setText(Utils.formatDate(startDate.toEpochMilli()));
            inputEventEndDate.setText(Utils.formatDate(endDate.toEpochMilli()));
            inputEventTime.setText(Utils.formatTimeSimpleMinutes(startDate.toEpochMilli()));
            inputEventEndTime.setText(Utils.formatTimeSimpleMinutes(endDate.toEpochMilli()));

            if ((event != null)
                    && ((event.getRoute() != route)
                        || (event.getStartDate() != startDate.toEpochMilli())
                        || (event.getEndDate() != endDate.toEpochMilli())
                        || !event.getName().equals(inputEventName.getText().toString())
                        || (event.getVisibility() != eventVisibilitySpinner.getSelectedItemId())
                        || (event.getRouteDisplay() != routeVisibilitySpinner.getSelectedItemId())
                        || (event.getRouteDisplayParam() != parseRouteVisibilityParam())
                       )
            ) {
                enableButton(updateButton, 2); // enable update button because the form contains changes
            } else {
                disableButton(updateButton, 0); // disable update button because nothing has been changed yet
            }

            displayHideRouteDisplayParamLayout();
        }
    }


    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (id != R.id.input_event_name) {  // name field needs soft keyboard
            QuaneNoApplication.getInstance().getMainActivity().hideKeyboardAndClearFocus();
        }

        // editedDate is set after the dialog opens, which works because the picker callbacks only
        // come on a later user action.
        if (id == R.id.input_event_date) {
            showDatePickerDialog(startDate);
            editedDate = 0;
        } else if (id == R.id.input_event_time) {
            showTimePickerDialog(startDate);
            editedDate = 0;
        } else if (id == R.id.input_event_end_date) {
            showDatePickerDialog(endDate);
            editedDate = 1;
        } else if (id == R.id.input_event_end_time) {
            showTimePickerDialog(endDate);
            editedDate = 1;
        } else if (id == R.id.editRoute) {
            // route picker
            Mc_Orchestrator.enqueue(new McRoutePicker().setRouteSelectedListener(this)
                    .setTitle(getString(R.string.routePickerTitle))
                    .setMessage(getString(R.string.routePickerMessage))
            );
        } else if (id == R.id.button_create_new_event || id == R.id.button_update_event) {
            // Create and Update share this path; validateAndCreate tells them apart by whether
            // event is set.
            validateAndCreate();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An entry's position is the code saved for an event and compared with it, so reordering
        // changes meanings. Index 3 of the route modes is the one that shows the parameter field.
        eventDisplayModes = new String[]{getString(R.string.display_event_ghosts), getString(R.string.display_event_no_ghosts)};
        routeDisplayModes = new String[]{getString(R.string.display_route_never), getString(R.string.display_route_always), getString(R.string.display_route_temporarily), getString(R.string.display_route_pre_event)};
    }

    /**
     * DatePicker months count from 0, hence month + 1. The edited instant keeps its local hour and
     * minute and only the date changes: month index 0, day 5, for a start at 09:30 gives 5 January
     * at 09:30 in the chosen year.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    @Override
    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ZoneId zone = ZoneId.systemDefault();
            switch (editedDate) {
                case 0:
                    startDate = Instant.from(MiscCompat.zonedDateTimeOf(year, month + 1, day, startDate.atZone(zone).getHour(), startDate.atZone(zone).getMinute(), zone));
                    break;
                case 1:
                    endDate = Instant.from(MiscCompat.zonedDateTimeOf(year, month + 1, day, endDate.atZone(zone).getHour(), endDate.atZone(zone).getMinute(), zone));
                    break;
            }
        }
        updateViews();
        // Focus is cleared on the start date field even when the end date was edited.
        inputEventDate.clearFocus();
        // Dropped after use; each click builds a fresh dialog.
        datePickerDialog.dismiss();
        datePickerDialog = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Unlike onItemSelected, this only toggles the parameter field and does not recheck Update.
     */
    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        displayHideRouteDisplayParamLayout();
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        updateViews();
    }

    /**
     * Mirrors onDateSet: the local year, month and day of the edited instant are kept and only
     * hour and minute change.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    @Override
    public void onTimeSet(TimePicker timePicker, int hour, int minute) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            switch (editedDate) {
                case 0:
                    startDate = Instant.from(MiscCompat.zonedDateTimeOf(startDate.atZone(zone).getYear(), startDate.atZone(zone).getMonthValue(), startDate.atZone(zone).getDayOfMonth(), hour, minute, zone));
                    break;
                case 1:
                    endDate = Instant.from(MiscCompat.zonedDateTimeOf(endDate.atZone(zone).getYear(), endDate.atZone(zone).getMonthValue(), endDate.atZone(zone).getDayOfMonth(), hour, minute, zone));
                    break;
            }
        }
        updateViews();
        inputEventTime.clearFocus();
        timePickerDialog.dismiss();
        timePickerDialog = null;
    }

    /**
     * Must run before every other setup step, since all methods read these fields. A wrong view
     * type shows up here as a ClassCastException.
     */
    @Override
    public void cacheViewReferences() {
        inputEventName = (EditText) getView(R.id.input_event_name);

        inputEventDate = (EditText) getView(R.id.input_event_date);
        inputEventTime = (EditText) getView(R.id.input_event_time);
        inputEventEndDate = (EditText) getView(R.id.input_event_end_date);
        inputEventEndTime = (EditText) getView(R.id.input_event_end_time);

        eventVisibilitySpinner = (Spinner) getView(R.id.view_event_visible_to_the_public);

        routeName = (TextView) getView(R.id.editRoute);

        routeVisibilitySpinner = (Spinner) getView(R.id.view_route_visible_to_the_public);
        inputRouteVisibilityParam = (EditText) getView(R.id.input_route_display_param);

        createButton = (Button) getView(R.id.button_create_new_event);
        updateButton = (Button) getView(R.id.button_update_event);
        deleteButton = (Button) getView(R.id.button_delete_event);

        inputLayoutRouteDisplayParam = (TextInputLayout) getView(R.id.input_layout_input_route_display_param);
    }

    /**
     * A null route from the picker is ignored and the previous one kept.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    @Override
    public void onRouteSelected(Route route) {
        if (route != null) {
            this.route = route;
            printRouteDetails();
            updateViews();
        }
    }

    /**
     * The month is converted to DatePicker's 0-based count. Without an activity nothing opens,
     * though onClick still sets editedDate.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private void showDatePickerDialog(Instant date) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && getActivity() != null) {
            datePickerDialog = new DatePickerDialog(
                    getActivity(),
                    this,
                    date.atZone(zone).getYear(),
                    date.atZone(zone).getMonthValue() - 1,
                    date.atZone(zone).getDayOfMonth()
            );

            datePickerDialog.create();
            datePickerDialog.show();
        }
    }

    /**
     * The true argument selects the 24-hour view.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private void showTimePickerDialog(Instant date) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && getActivity() != null) {
            timePickerDialog = new TimePickerDialog(
                    getActivity(),
                    this,
                    date.atZone(zone).getHour(),
                    date.atZone(zone).getMinute(),
                    true
            );
            timePickerDialog.create();
            timePickerDialog.show();
        }
    }

    private void printRouteDetails() {
        if (route != null) {
            routeName.setText(route.getUserFriendlyShortName());
        } else {
            routeName.setText(getString(R.string.noRoute));
        }
    }

    /**
     * Position 3 is display_route_pre_event in routeDisplayModes. GONE removes the field from the
     * layout entirely.
     */
    private void displayHideRouteDisplayParamLayout() {
        if (routeVisibilitySpinner.getSelectedItemId() == 3) { // pre-event mode takes a parameter
            inputLayoutRouteDisplayParam.setVisibility(View.VISIBLE);
        } else {
            inputLayoutRouteDisplayParam.setVisibility(View.GONE);
        }
    }

    /**
     * Checks run in order, and only the first failure is shown as a warning, with nothing saved.
     * The name is trimmed, so spaces alone count as empty; 100 characters pass and 101 are
     * rejected. A new event may not start in the past, and an existing event whose stored start
     * has passed may not be moved into the future. The end is bounded on both sides by MiscCompat
     * offsets from the start. The route must have size on the device or on the server.
     */
    private void validateAndCreate() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String name = null;
            if (inputEventName.getText() != null) {
                name = inputEventName.getText().toString().trim();
            }

            int visibility = (int) eventVisibilitySpinner.getSelectedItemId();
            int routeDisplay = (int) routeVisibilitySpinner.getSelectedItemId();
            int routeVisibilityParam = parseRouteVisibilityParam();

            if (route == null) {
                Mc_Orchestrator.enqueue(new McUiWarning().setTitle(getString(R.string.warningTitle)).setMessage(getString(R.string.chooseRouteToCreateEvent)));
            } else if (name == null || name.equals("")) {
                Mc_Orchestrator.enqueue(new McUiWarning().setTitle(getString(R.string.warningTitle)).setMessage(getString(R.string.enterEventName)));
            } else if (name.length() > 100) {
                Mc_Orchestrator.enqueue(new McUiWarning().setTitle(getString(R.string.warningTitle)).setMessage(getString(R.string.eventNameTooLong)));
            } else {
                long now = System.currentTimeMillis();

                if (event == null && startDate.toEpochMilli() < now) {
                    Mc_Orchestrator.enqueue(new McUiWarning().setTitle(getString(R.string.warningTitle)).setMessage(getString(R.string.startDateInThePast)));
                } else if (event != null && event.getStartDate() < now && startDate.toEpochMilli() > now) {
                    Mc_Orchestrator.enqueue(new McUiWarning().setTitle(getString(R.string.warningTitle)).setMessage(getString(R.string.startDateSwitchedFromPastToFuture)));
                } else if (endDate.isBefore(MiscCompat.plusOneUnit(startDate, ChronoUnit.HOURS))) {
                    Mc_Orchestrator.enqueue(new McUiWarning().setTitle(getString(R.string.warningTitle)).setMessage(getString(R.string.eventEndsAfter)));
                } else if (endDate.isAfter(MiscCompat.plusThirtyUnits(startDate, ChronoUnit.DAYS))) {
                    Mc_Orchestrator.enqueue(new McUiWarning().setTitle(getString(R.string.warningTitle)).setMessage(getString(R.string.eventContinuesAfter)));
                } else if (route.getSize() == 0 && route.getSizeOnServer() == 0) {
                    Mc_Orchestrator.enqueue(new McUiWarning().setTitle(getString(R.string.warningTitle)).setMessage(getString(R.string.routeIsEmpty)));
                } else {
                    // The EventItem gets null for its event. The edited event, or null for a new
                    // one, goes to McEventSave through setEvent, along with this page.
                    disableSave();

                    Mc_Task task = new McEventSave().setEvent(event)
                            .setEventFormData(new EventItem(null, name, startDate.toEpochMilli(), endDate.toEpochMilli(), visibility, route, routeDisplay, routeVisibilityParam))
                            .setEventEditPage(this);

                    // Only a new event gets confirm() before enqueueing; an update is enqueued
                    // without it.
                    if (event == null) {
                        task.confirm();
                    }
                    Mc_Orchestrator.enqueue(task);
                }

            }
        }
    }

    /**
     * Shared by change detection and saving, so both derive the same value from the same text.
     */
    private int parseRouteVisibilityParam() {
        String param = inputRouteVisibilityParam.getText().toString();
        if (!param.equals("")) {
            // The cast applies to the parsed float before multiplying, so the fraction is dropped:
            // "2.5" gives 2 * 1000 = 2000. An empty field, or one holding only a sign or a point
            // while being typed, gives 0.
            try {
                return (int) Float.parseFloat(param) * 1000;
            } catch (NumberFormatException e) {
                return 0;
            }
        } else {
            return 0; // default is zero
        }
    }

    /**
     * Public, mutable holder for the form values handed to McEventSave. Start and end are epoch
     * milliseconds, and routeVisibilityParam is the typed value times 1000.
     */
    public static class EventItem {
        public long startDate, endDate;
        public String name;
        public int visibility, routeVisibility, routeVisibilityParam;
        public Route route;
        public Event event;

        public EventItem(Event event, String name, long startDate, long endDate, int visibility, Route route, int routeVisibility, int routeVisibilityParam) {
            this.event = event;
            this.name = name;
            this.startDate = startDate;
            this.endDate = endDate;
            this.visibility = visibility;
            this.route = route;
            this.routeVisibility = routeVisibility;
            this.routeVisibilityParam = routeVisibilityParam;
        }
    }
}
