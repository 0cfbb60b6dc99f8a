/*
 * Drives the main control panel: the recording, pause, new-track, event and route buttons, plus
 * the recorded time, distance and followed-object texts. Clicks only enqueue task objects on
 * Mc_Orchestrator. Buttons are refreshed from the data set and UserSettings through updateViews,
 * or through callback messages 2 to 5, each of which refreshes one button group. Setup starts with
 * message 0 from withinOnCreateView, which caches views, wires listeners, subscribes to
 * UserSettings and sends message 1 for a first full refresh. onDestroy ends the subscription.
 */
package eu.quaneno.ui.widgets;

import android.animation.ValueAnimator;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;

import eu.quaneno.R;
import eu.quaneno.core.UserSettings;
import eu.quaneno.core.UserSettingsObserver;
import eu.quaneno.plus.Utils;
import eu.quaneno.tasks.Mc_Orchestrator;
import eu.quaneno.tasks.dataset.McDataSetInitiateNewRecording;
import eu.quaneno.tasks.dataset.McTrackingSwitchPauseResume;
import eu.quaneno.tasks.dataset.McTrackingSwitchStartStop;
import eu.quaneno.tasks.events.McEventLifecycleLeave;
import eu.quaneno.tasks.events.McEventPicker;
import eu.quaneno.tasks.routes.McRouteBind;
import eu.quaneno.tasks.routes.McRouteUnBind;
import eu.quaneno.ui.McFragment;
import eu.quaneno.ui.UiUtils;

public class MainWidget extends McFragment implements UserSettingsObserver {
    private Button buttonEventAction;
    private Button buttonNewTrack;
    private Button buttonPause;
    private Button buttonRecording;
    private Button buttonRouteAction;
    private TextView textDistanceRecorded;
    private TextView textFollowedObject;
    private TextView textFollowedObjectLabel;
    private TextView textTimeRecorded;

    /**
     * Picks the task from the event state, checking the in-progress event before the planned one.
     * With no event at all it opens the picker. Otherwise it leaves the in-progress event if there
     * is one, and leaves the planned event only when nothing is in progress.
     */
    private void eventAction() {
        if (dataSet.getEventInProgress() == null && dataSet.getEventPlanned() == null) {
            Mc_Orchestrator.enqueue(new McEventPicker());
        } else if (dataSet.getEventInProgress() != null) {
            Mc_Orchestrator.enqueue(new McEventLifecycleLeave().setEvent(dataSet.getEventInProgress()));
        } else {
            Mc_Orchestrator.enqueue(new McEventLifecycleLeave().setEvent(dataSet.getEventPlanned()));
        }
    }

    private void initialiseUiListeners() {
        // The three tracking handlers are static because they only enqueue a new task; the event
        // and route handlers read this widget's data set, so they are bound to the instance.
        buttonRecording.setOnClickListener(MainWidget::handleStartStopClick);
        buttonPause.setOnClickListener(MainWidget::handlePauseClick);
        buttonNewTrack.setOnClickListener(MainWidget::handleNewTrackClick);
        buttonEventAction.setOnClickListener(this::handleEventActionClick);
        buttonRouteAction.setOnClickListener(this::handleRouteActionClick);
    }

    public static void handleStartStopClick(View v) {
        Mc_Orchestrator.enqueue(new McTrackingSwitchStartStop());
    }

    public static void handlePauseClick(View v) {
        Mc_Orchestrator.enqueue(new McTrackingSwitchPauseResume());
    }

    public static void handleNewTrackClick(View v) {
        Mc_Orchestrator.enqueue(new McDataSetInitiateNewRecording());
    }

    private void handleEventActionClick(View v) {
        this.eventAction();
    }

    private void handleRouteActionClick(View v) {
        this.routeAction();
    }

//    refreshes the pause button when setting 7 has changed
    private void handleUserSettingChange(int setting) {
        switch (setting) {
            case 7:
                updateButtonPause();
                break;
            default: {
                break;
            }
        }
    }

    private boolean onCallbackMessage(@NonNull Message message) {
        switch (message.what) {
            // Order matters: the listeners need the cached buttons, and message 1 is sent only
            // after subscribing, so the first full refresh happens after all setup.
            case 0: {
                cacheViewReferences();
                initialiseUiListeners();
                registerAsObserver();
                fgHandler.sendEmptyMessage(1);
                break;
            }
            case 1: {
                updateViews();
                break;
            }
            // Messages 2 to 5 each refresh a single button group, so a sender can update what
            // changed without a full updateViews; code 3 refreshes both the new-track and pause
            // buttons.
            case 2: {
                updateButtonRecording();
                break;
            }
            case 3: {
                updateButtonNewTrack();
                updateButtonPause();
                break;
            }
            case 4: {
                updateButtonRouteAction();
                break;
            }
            case 5: {
                updateButtonEventAction();
                break;
            }
            default: {
                throw new IllegalStateException("Unexpected value: " + message.what);
            }
        }
        return false;
    }

    /**
     * Update listener for the shrink animation. Each frame writes the animated value, truncated to
     * whole pixels, into the button's layout height and reapplies the params so a new layout pass
     * is requested.
     */
    private void applyRecordingHeight(ValueAnimator animator) {
        float animatorHeight = (Float) (animator.getAnimatedValue());

        ViewGroup.LayoutParams layoutParms = buttonRecording.getLayoutParams();
        layoutParms.height = (int) animatorHeight;
        buttonRecording.setLayoutParams(layoutParms);
    }

    /**
     * Same per-frame height update, used as the listener for the grow animation to the larger
     * Start height.
     */
    private void applyRecordingHeightAlt(ValueAnimator animator) {
        float animatorHeight = (Float) (animator.getAnimatedValue());

        ViewGroup.LayoutParams layoutParms = buttonRecording.getLayoutParams();
        layoutParms.height = (int) animatorHeight;
        buttonRecording.setLayoutParams(layoutParms);
    }

    private void registerAsObserver() {
        UserSettings.getInstance().subscribe(this);
    }

    /**
     * Toggles by route state: binds when no route is in progress, unbinds otherwise.
     */
    private void routeAction() {
        if (dataSet.getRouteInProgress() == null) {
            Mc_Orchestrator.enqueue(new McRouteBind());
        } else {
            Mc_Orchestrator.enqueue(new McRouteUnBind());
        }
    }

    /**
     * Checks in the same order as eventAction so the label matches what a click does: leave for an
     * in-progress or planned event, join when there is none. The in-progress case passes style 4
     * instead of 2.
     */
    private void updateButtonEventAction() {
        if (buttonEventAction != null) {
            if (dataSet.getEventInProgress() != null) {
                UiUtils.enableButton(buttonEventAction, 4, getResources().getString(R.string.main_button_event_action_leave));
            } else if (dataSet.getEventPlanned() != null) {
                UiUtils.enableButton(buttonEventAction, 2, getResources().getString(R.string.main_button_event_action_leave));
            } else {
                UiUtils.enableButton(buttonEventAction, 2, getResources().getString(R.string.main_button_event_action_join));
            }
        }
    }

    private void updateButtonNewTrack() {
        if (buttonNewTrack != null && dataSet.isNewTrackAllowed()) {
            enableButton(buttonNewTrack, 2);
        } else {
            UiUtils.disableButton(buttonNewTrack, 0, null);
        }
    }

    /**
     * Pause is offered when tracking is enabled with a track in progress, and resume when a track
     * exists but tracking is off. Without a track the button is disabled.
     */
    private void updateButtonPause() {
        if (buttonPause != null) {
            if (UserSettings.getInstance().isTrackingEnabled() && dataSet.getTrackInProgress() != null) {
                UiUtils.enableButton(buttonPause, 5, getResources().getString(R.string.button_pause_pause));
            } else if (dataSet.getTrackInProgress() != null) {
                UiUtils.enableButton(buttonPause, 3, getResources().getString(R.string.button_pause_resume));
            } else {
                UiUtils.disableButton(buttonPause, 0, null);
            }
        }
    }

    private void updateButtonRecording() {
        if (buttonRecording != null) {
            // Stop is shown when either tracking is enabled or a track is still in progress, so a
            // track with tracking turned off keeps the Stop label.
            if (UserSettings.getInstance().isTrackingEnabled() || dataSet.getTrackInProgress() != null) {
                UiUtils.enableButton(buttonRecording, 4, "Stop");
                // Target height of 49 dp converted to pixels; at density 2.0 that is 98 px. The
                // animation starts from the measured height, so a repeated call with the button
                // already at 98 px animates from 98 to 98.
                float h = 49 * getResources().getDisplayMetrics().density;
                ValueAnimator va = ValueAnimator.ofFloat(buttonRecording.getMeasuredHeight(), h);
                va.addUpdateListener(this::applyRecordingHeight);
                va.setDuration(500);
                va.start();
            } else {
                UiUtils.enableButton(buttonRecording, 3, "Start");


                // The Start state grows the button to 106 dp, which is 212 px at density 2.0, over
                // the same 500 ms.
                float h = 106 * getResources().getDisplayMetrics().density;
                ValueAnimator va = ValueAnimator.ofFloat(buttonRecording.getMeasuredHeight(), h);
                va.addUpdateListener(this::applyRecordingHeightAlt);
                va.setDuration(500);
                va.start();
            }
        }
    }

    private void updateButtonRouteAction() {
        if (buttonRouteAction != null) {
//        priority ranking -> first option: set to disabled
//        next option: set to enabled, possibility to unbind
//        next option: if any routes are stored: enabled, to be bound
//        otherwise: set to disabled
            if (dataSet.getEventInProgress() != null) {
                // An event in progress disables route actions even while a route is bound, so this
                // check must stay ahead of the route checks.
                UiUtils.disableButton(buttonRouteAction, 0, getResources().getString(R.string.main_button_route_action));
                return;
            } else if (dataSet.getRouteInProgress() != null) {
                UiUtils.enableButton(buttonRouteAction, 2, getResources().getString(R.string.main_button_route_bound));

            } else if (dataSet.getRoutesCount() > 0) {
                UiUtils.enableButton(buttonRouteAction, 2, getResources().getString(R.string.main_button_route_action));

            } else {
                UiUtils.disableButton(buttonRouteAction, 0, getResources().getString(R.string.main_button_route_action));
            }
        }
    }

    /**
     * Full refresh of all five buttons and four texts; called on resume and for message 1.
     */
    private void updateViews() {

        updateButtonEventAction();

        updateButtonRouteAction();

        updateButtonRecording();

        updateButtonPause();

        updateButtonNewTrack();

        setTextIfDifferent(this.textTimeRecorded, Utils.formatDurationDaysToSeconds(dataSet.getTimeElapsed()));

        setTextIfDifferent(this.textDistanceRecorded, Utils.formatDistanceWithUnits(dataSet.getDistanceTrack()));

        setTextIfDifferent(this.textFollowedObjectLabel, dataSet.getFollowedObjectUserFriendlyLabel());
        setTextIfDifferent(this.textFollowedObject, dataSet.getFollowedObjectUserFriendlyId());
    }

    @Override
    public void cacheViewReferences() {
        this.buttonRecording = (Button) getView(R.id.button_recording);
        this.buttonPause = (Button) getView(R.id.button_pause);
        this.buttonNewTrack = (Button) getView(R.id.button_new);
        this.buttonEventAction = (Button) getView(R.id.button_action_event);
        this.buttonRouteAction = (Button) getView(R.id.button_action_route);
        this.textTimeRecorded = (TextView) getView(R.id.text_value_time_recorded);
        this.textDistanceRecorded = (TextView) getView(R.id.text_value_distance_recorded);
        this.textFollowedObjectLabel = (TextView) getView(R.id.text_value_followed_object_label);
        this.textFollowedObject = (TextView) getView(R.id.text_value_followed_object);
    }

    @Override
    public void onDestroy() {
//    stop receiving settings changes
        if (UserSettings.getInstance() != null) {
            // Ends the subscription made by registerAsObserver during message 0, so UserSettings
            // stops notifying a destroyed widget.
            UserSettings.getInstance().unsubscribe(this);
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        updateViews();
    }

    @Override
    public void onUserSettingsChanged(int setting) {
        // Posting moves the handling onto fgHandler's thread, whichever thread sends the
        // notification, and postAtFrontOfQueue runs it ahead of messages already waiting there.
        fgHandler.postAtFrontOfQueue(() -> handleUserSettingChange(setting));
    }

    @Override
    public Handler.Callback setHandlerCallback() {
        return this::onCallbackMessage;
    }

    @Override
    public void withinOnCreateView() {
        bgHandler.sendEmptyMessage(0);
    }

    @Override
    public int setLayout() {
        return R.layout.widget_main;
    }


}
