/*
 * Shows the settings page: four seek bars that step through fixed value tables and five check
 * boxes, each bound to a UserSettings field. The fragment subscribes to UserSettings in onCreate
 * and unsubscribes in onDestroy, and on each change it reloads every value and refreshes the
 * views. The view is inflated once and reused; setup then runs configureViews, setUiHandlers,
 * loadUserSettings and updateViews in that order. Moving a seek bar updates the local value and
 * label at once but writes to UserSettings only when the drag ends, while check boxes write
 * immediately.
 */
package eu.quaneno.ui.pages;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import eu.quaneno.R;
import eu.quaneno.core.UserSettings;
import eu.quaneno.core.UserSettingsObserver;
import eu.quaneno.model.DataSet;
import eu.quaneno.plus.Utils;

public class ConfigPage extends Fragment implements UserSettingsObserver {

    /**
     * Cached so that onCreateView inflates and wires the views only on its first call; later calls
     * return this same view.
     */
    private View myRootView;

    private TextView labelMinDistance;
    private TextView labelGpsInterval;
    private TextView labelSyncInterval;
    private TextView labelKeepDisplayOn;

    SeekBar seekMinDistanceId;
    SeekBar seekGpsIntervalId;
    SeekBar seekSyncIntervalId;
    SeekBar seekKeepDisplayOnId;

    CheckBox checkOffline;
    CheckBox checkDisplayOnProximity;
    CheckBox checkSimulateCall;
    CheckBox checkDimInsteadOfOff;
    CheckBox checkDisplayOthers;

    /**
     * Local copies of the settings shown by the views; the seek bar values hold entries from the
     * matching table, not bar positions.
     */
    private boolean offline;
    private int minDistance;
    private int gpsInterval;
    private int syncInterval;
    private int keepDisplayOn;
    private boolean displayOnProximity;
    private boolean simulateCall;
    private boolean dimInsteadOfOff;
    private boolean displayOthers;

    private UserSettings userSettings;

    /**
     * The maximum is the last index of each table, so any progress from 0 to max indexes safely
     * into it in the listeners. This must run before updateViews, because setProgress is clamped
     * to the current maximum.
     */
    private void configureViews() {
        seekMinDistanceId.setMax(minDistanceMap.length - 1);
        seekGpsIntervalId.setMax(gpsIntervalMap.length - 1);
        seekSyncIntervalId.setMax(syncIntervalMap.length - 1);
        seekKeepDisplayOnId.setMax(keepDisplayOnMap.length - 1);
    }

    private void setUiHandlers() {
        // onProgressChanged also fires when updateViews moves the bar, so the local value snaps to
        // a table entry. For example, a stored minDistance of 7 gives index 5, and minDistance
        // becomes 6 locally, though it is not saved unless the user drags.
        seekMinDistanceId.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                minDistance = minDistanceMap[progress];
                printLabelMinDistance();
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                userSettings.setMinDistance(minDistance);
            }
        });

        seekGpsIntervalId.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                gpsInterval = gpsIntervalMap[progress];
                printLabelGpsInterval();
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                userSettings.setGpsInterval(gpsInterval);
            }
        });

        seekSyncIntervalId.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                syncInterval = syncIntervalMap[progress];
                printLabelSyncInterval();
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                userSettings.setSyncInterval(syncInterval);
            }
        });

        seekKeepDisplayOnId.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                keepDisplayOn = keepDisplayOnMap[progress];
                printLabelKeepDisplayOn();
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                userSettings.setKeepDisplayOn(keepDisplayOn);
            }
        });


        // setChecked in updateViews fires these listeners too whenever the checked state changes,
        // passing the loaded value back to UserSettings.
        checkOffline.setOnCheckedChangeListener(this::applyOffline);
        checkDisplayOnProximity.setOnCheckedChangeListener(this::applyDisplayOnProximity);
        checkSimulateCall.setOnCheckedChangeListener(this::applySimulateCall);
        checkDimInsteadOfOff.setOnCheckedChangeListener(this::applyDimInsteadOfOff);
        checkDisplayOthers.setOnCheckedChangeListener(this::applyDisplayOthers);
    }

    /**
     * Turns each value into a bar position with indexOfClosestSmaller. Labels are printed
     * explicitly because setProgress calls the listener only when the position actually changes.
     */
    private void updateViews() {
        seekMinDistanceId.setProgress(indexOfClosestSmaller(minDistance, minDistanceMap));
        seekGpsIntervalId.setProgress(indexOfClosestSmaller(gpsInterval, gpsIntervalMap));
        seekSyncIntervalId.setProgress(indexOfClosestSmaller(syncInterval, syncIntervalMap));
        seekKeepDisplayOnId.setProgress(indexOfClosestSmaller(keepDisplayOn, keepDisplayOnMap));

        printLabelMinDistance();
        printLabelGpsInterval();
        printLabelSyncInterval();
        printLabelKeepDisplayOn();

        checkOffline.setChecked(offline);
        checkDisplayOnProximity.setChecked(displayOnProximity);
        checkSimulateCall.setChecked(simulateCall);
        checkDimInsteadOfOff.setChecked(dimInsteadOfOff);
        checkDisplayOthers.setChecked(displayOthers);
    }

    /**
     * While an event is in progress, the distance, GPS and sync bars are disabled; the display bar
     * and check boxes stay usable.
     */
    private void loadUserSettings() {
        gpsInterval = userSettings.getGpsInterval();
        minDistance = userSettings.getMinDistance();
        syncInterval = userSettings.getSyncInterval();
        offline = userSettings.isOffline();
        keepDisplayOn = userSettings.getKeepDisplayOn();
        displayOnProximity = userSettings.getDisplayOnProximity();
        simulateCall = userSettings.getSimulateCall();
        dimInsteadOfOff = userSettings.getDimInsteadOfOff();
        displayOthers = userSettings.getDisplayOthers();
        if(DataSet.getInstance().getEventInProgress() != null) {
            seekMinDistanceId.setEnabled(false);
            seekGpsIntervalId.setEnabled(false);
            seekSyncIntervalId.setEnabled(false);
        }
    }

    /**
     * Expects an ascending table. An exact match returns its index; otherwise the index before the
     * first larger entry is returned. A value below every entry gives 0, and a value above all
     * gives the last index. Example with gpsIntervalMap and 100: 90 at index 3 is smaller, 120 at
     * index 4 is larger, so the result is 3.
     */
    private static int indexOfClosestSmaller(int value, int[] list) {
        int ret = list.length - 1;
        for(int i = 0; i < list.length; i++) {
            if(list[i] == value) {
                ret = i;
                break;
            }
            if(list[i] > value) {
                ret = (i == 0) ? 0 : i - 1;
                break;
            }
        }
        return ret;
    }

    /**
     * Each table must stay ascending for indexOfClosestSmaller. Distance values are labelled in
     * metres; the three time tables are formatted by Utils.formatTimeHourToSecondFriendly.
     */
    public static int[] minDistanceMap = new int[]   {     1,    2,    3,     4,     5,     6,     8,    10,    15,    20,    25,    30,    40,    50,     60,     80,    100};
    public static int[] gpsIntervalMap = new int[]   {     0,    1,   60,    90,   120,   300,   600,   900,  1200,  1800,  2700,  3600,  5400,  7200};
    public static int[] syncIntervalMap = new int[]  {    15,   30,   60,    90,   120,   300,   600,   900,  1200,  1800,  2700,  3600,  5400,  7200};
    public static int[] keepDisplayOnMap = new int[] {     0,    5,   15,    30,    45,    60,    90,   120,   180,   300,   600,   900,  1200,  1800,  2700,  3600};

    /**
     * Skipped when the fragment has no context, since getString throws IllegalStateException on a
     * fragment that is not attached.
     */
    private void printLabelMinDistance() {
        if(getContext() != null) {
            labelMinDistance.setText(Html.fromHtml(getString(R.string.label_min_distance) + " <b>" + minDistance + " m</b>"));
        }
    }

    private void printLabelGpsInterval() {
        if(getContext() != null) {
            labelGpsInterval.setText(Html.fromHtml(getString(R.string.label_gps_interval) + " <b>" + Utils.formatTimeHourToSecondFriendly(gpsInterval) + "</b>"));
        }
    }

    private void printLabelKeepDisplayOn() {
        if(getContext() != null) {
            labelKeepDisplayOn.setText(Html.fromHtml(getString(R.string.label_keep_display_on_sec) + " <b>" + Utils.formatTimeHourToSecondFriendly(keepDisplayOn) + "<b>"));
        }
    }

    private void printLabelSyncInterval() {
        if(getContext() != null) {
            labelSyncInterval.setText(Html.fromHtml(getString(R.string.label_sync_interval) + " <b>" + Utils.formatTimeHourToSecondFriendly(syncInterval) + "<b>"));
        }
    }

    private void applyOffline(CompoundButton buttonView, boolean isChecked) {
        userSettings.setOffline(isChecked);
    }

    private void applyDisplayOnProximity(CompoundButton buttonView, boolean isChecked) {
        userSettings.setDisplayOnProximity(isChecked);
    }

    private void applySimulateCall(CompoundButton buttonView, boolean isChecked) {
        userSettings.setSimulateCall(isChecked);
    }

    private void applyDimInsteadOfOff(CompoundButton buttonView, boolean isChecked) {
        userSettings.setDimInsteadOfOff(isChecked);
    }

    private void applyDisplayOthers(CompoundButton buttonView, boolean isChecked) {
        userSettings.setDisplayOthers(isChecked);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Subscribing here, paired with unsubscribing in onDestroy, keeps the notifications for
        // the whole life of the fragment rather than of its view.
        userSettings = UserSettings.getInstance();
        userSettings.subscribe(this);
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (myRootView == null) {

            myRootView = inflater.inflate(R.layout.page_config, container, false);

            labelMinDistance = (TextView)myRootView.findViewById(R.id.labelMinDistanceId);
            seekMinDistanceId = (SeekBar)myRootView.findViewById(R.id.seekMinDistanceId);

            labelGpsInterval = (TextView)myRootView.findViewById(R.id.labelGpsIntervalId);
            seekGpsIntervalId = (SeekBar)myRootView.findViewById(R.id.seekGpsIntervalId);

            labelSyncInterval = (TextView)myRootView.findViewById(R.id.labelSyncIntervalId);
            seekSyncIntervalId = (SeekBar)myRootView.findViewById(R.id.seekSyncIntervalId);

            labelKeepDisplayOn = (TextView)myRootView.findViewById(R.id.labelKeepDisplayOnId);
            seekKeepDisplayOnId = (SeekBar)myRootView.findViewById(R.id.seekKeepDisplayOnId);

            checkOffline = (CheckBox)myRootView.findViewById(R.id.checkOfflineId);
            checkDisplayOnProximity = (CheckBox)myRootView.findViewById(R.id.checkDisplayOnProximityId);
            checkSimulateCall = (CheckBox)myRootView.findViewById(R.id.checkSimulateCallId);
            checkDimInsteadOfOff = (CheckBox)myRootView.findViewById(R.id.checkDimInsteadOfOffId);
            checkDisplayOthers = (CheckBox)myRootView.findViewById(R.id.checkDisplayOthersId);

            // setUiHandlers must precede updateViews so that setting progress runs through the
            // listeners and snaps the local values.
            configureViews();
            setUiHandlers();
            loadUserSettings();
            updateViews();
        }

        return myRootView;
    }

    @Override
    public void onDestroy() {
        userSettings.unsubscribe(this);
        super.onDestroy();
    }

    @Override
    public void onUserSettingsChanged(int field) {
        // Every field is reloaded and every view refreshed, whichever field changed.
        loadUserSettings();
        updateViews();
    }
}
