/*
 * Shows a dashboard of live speed, averages, battery, distance and time figures, read from the
 * data set and the battery watchdog. While the user holds a finger on the view, every figure is
 * swapped for its legend title. Setup runs as a message chain: withinOnCreateView sends message 0
 * to bgHandler, the callback caches the text views and sends message 1 through fgHandler, and code
 * 1 installs the touch listener. Code 2 and onResume refresh the figures. The
 * dashBoard1LegendActive flag links the two modes: legendDashboard1 sets it, and updateViews
 * writes nothing while it is true.
 */
package eu.quaneno.ui.widgets;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import eu.quaneno.R;
import eu.quaneno.plus.Utils;
import eu.quaneno.sensors.BatteryWatchDog;
import eu.quaneno.ui.McFragment;

public class Dashboard1Widget extends McFragment {

    /**
     * True while legend titles are on screen; updateViews checks it first so a refresh arriving
     * during a touch does not overwrite the titles with values.
     */
    private boolean dashBoard1LegendActive;
    private TextView textAverageMoving;
    private TextView textAverageRoute;
    private TextView textAverageTrack;
    private TextView textBatteryConsumption;
    private TextView textBatteryLevel;
    private TextView textBatteryRemaining;
    private TextView textDistanceRemaining;
    private TextView textDistanceRoute;
    private TextView textDistanceTrack;
    private TextView textETA;
    private TextView textSpeed;
    private TextView textTimeAtRest;
    private TextView textTimeElapsed;
    private TextView textTimeRemaining;


    /**
     * Posted with a delay on ACTION_DOWN and removed on release; the same instance must be used
     * for both calls or removeCallbacks would not find the pending post.
     */
    Runnable displayLegendRunnable = new Runnable() {
        @Override
        public void run() {
            legendDashboard1(true);
        }
    };

    private void initialiseUiListeners() {
        view.setOnTouchListener(new View.OnTouchListener() {
            //    pressing down on the view displays the legend after a short delay.
            //    releasing or cancelling removes a pending legend callback and sets
            //    the values back again.
            @Override
            @SuppressLint("ClickableViewAccessibility")
            public boolean onTouch(View view, MotionEvent event) {
                // Only down, up and cancel are handled, so moving the finger leaves the legend as
                // it is. Returning true for every event consumes the gesture, which keeps the
                // later up or cancel events coming to this listener.
                switch (event.getAction()) {

                    case MotionEvent.ACTION_DOWN:
                        // With a 50 ms delay, a tap shorter than 50 ms never shows the legend: the
                        // up event removes the runnable before it runs.
                        fgHandler.postDelayed(displayLegendRunnable, 50);
                        break;

                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP: {
                        fgHandler.removeCallbacks(displayLegendRunnable);
                        // Called even when the legend never appeared; it clears the flag and
                        // redraws the live values, so both cases end in the same state.
                        legendDashboard1(false);
                        break;
                    }
                }
                return true;
            }

        });

    }

    @Override
    public void cacheViewReferences() {
        // Every lookup goes through the getView(int) override below, so this must run after the
        // inflated view has been assigned; message 0 of the callback calls it.
        this.textSpeed = (TextView) getView(R.id.text_value_speed);
        this.textAverageMoving = (TextView) getView(R.id.dashboard1_text_average_moving);
        this.textAverageTrack = (TextView) getView(R.id.dashboard1_text_average_track);
        this.textAverageRoute = (TextView) getView(R.id.dashboard1_text_average_route);
        this.textBatteryRemaining = (TextView) getView(R.id.dashboard1_text_battery_remaining);
        this.textBatteryLevel = (TextView) getView(R.id.dashboard1_text_battery_level);
        this.textBatteryConsumption = (TextView) getView(R.id.dashboard1_text_battery_consumption);
        this.textDistanceTrack = (TextView) getView(R.id.dashboard1_text_distance_track);
        this.textDistanceRoute = (TextView) getView(R.id.dashboard1_text_distance_route);
        this.textDistanceRemaining = (TextView) getView(R.id.dashboard1_text_distance_remaining);
        this.textTimeElapsed = (TextView) getView(R.id.dashboard1_text_time_elapsed);
        this.textTimeAtRest = (TextView) getView(R.id.dashboard1_text_time_at_rest);
        this.textETA = (TextView) getView(R.id.dashboard1_text_eta);
        this.textTimeRemaining = (TextView) getView(R.id.dashboard1_text_time_remaining);
    }

    @Override
    public View getView(int id) {
        // Searches only this widget's own inflated view, so ids outside widget_dashboard_1 give
        // null.
        return view.findViewById(id);
    }

    /**
     * With true, sets the flag and writes a title into each of the fourteen text views, picking
     * the API25 string set below Android Oreo. With false, clears the flag and calls updateViews
     * to put the values back.
     */
    public void legendDashboard1(boolean active) {
        if (active) {
            dashBoard1LegendActive = true;

            // Android Oreo or newer
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                setTextIfDifferent(this.textSpeed, getString(R.string.legend_title_speed));
                setTextIfDifferent(this.textAverageMoving, getString(R.string.legend_dashboard1_title_average_moving));
                setTextIfDifferent(this.textAverageTrack, getString(R.string.legend_dashboard1_title_average_track));
                setTextIfDifferent(this.textAverageRoute, getString(R.string.legend_dashboard1_title_average_route));
                setTextIfDifferent(this.textBatteryRemaining, getString(R.string.legend_dashboard1_title_battery_remaining));
                setTextIfDifferent(this.textBatteryLevel, getString(R.string.legend_dashboard1_title_battery_level));
                setTextIfDifferent(this.textBatteryConsumption, getString(R.string.legend_dashboard1_title_battery_consumption));
                setTextIfDifferent(this.textDistanceTrack, getString(R.string.legend_dashboard1_title_distance_track));
                setTextIfDifferent(this.textDistanceRoute, getString(R.string.legend_dashboard1_title_distance_route));
                setTextIfDifferent(this.textDistanceRemaining, getString(R.string.legend_dashboard1_title_distance_remaining));
                setTextIfDifferent(this.textTimeElapsed, getString(R.string.legend_dashboard1_title_time_elapsed));
                setTextIfDifferent(this.textTimeAtRest, getString(R.string.legend_dashboard1_title_time_resting));
                setTextIfDifferent(this.textETA, getString(R.string.legend_dashboard1_title_eta));
                setTextIfDifferent(this.textTimeRemaining, getString(R.string.legend_dashboard1_title_time_remaining));
            } else {
                setTextIfDifferent(this.textSpeed, getString(R.string.legend_title_speed_API25));
                setTextIfDifferent(this.textAverageMoving, getString(R.string.legend_dashboard1_title_average_moving_API25));
                setTextIfDifferent(this.textAverageTrack, getString(R.string.legend_dashboard1_title_average_track_API25));
                setTextIfDifferent(this.textAverageRoute, getString(R.string.legend_dashboard1_title_average_route_API25));
                setTextIfDifferent(this.textBatteryRemaining, getString(R.string.legend_dashboard1_title_battery_remaining_API25));
                setTextIfDifferent(this.textBatteryLevel, getString(R.string.legend_dashboard1_title_battery_level_API25));
                setTextIfDifferent(this.textBatteryConsumption, getString(R.string.legend_dashboard1_title_battery_consumption_API25));
                setTextIfDifferent(this.textDistanceTrack, getString(R.string.legend_dashboard1_title_distance_track_API25));
                setTextIfDifferent(this.textDistanceRoute, getString(R.string.legend_dashboard1_title_distance_route_API25));
                setTextIfDifferent(this.textDistanceRemaining, getString(R.string.legend_dashboard1_title_distance_remaining_API25));
                setTextIfDifferent(this.textTimeElapsed, getString(R.string.legend_dashboard1_title_time_elapsed_API25));
                setTextIfDifferent(this.textTimeAtRest, getString(R.string.legend_dashboard1_title_time_resting_API25));
                setTextIfDifferent(this.textETA, getString(R.string.legend_dashboard1_title_eta_API25));
                setTextIfDifferent(this.textTimeRemaining, getString(R.string.legend_dashboard1_title_time_remaining_API25));
            }

        } else {
            dashBoard1LegendActive = false;
            // The flag must already be false here, because updateViews writes nothing while it is
            // set; reversing these two lines would leave the titles in place.
            updateViews();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes on every resume so the figures are current when the widget is shown again; if
        // the legend flag is still set, nothing is written.
        updateViews();
    }

    @Override
    public Handler.Callback setHandlerCallback() {
        return new Handler.Callback() {
            @Override
            public boolean handleMessage(@NonNull Message message) {
                // Message 0 chains into message 1 instead of doing both steps at once, so the
                // touch listener is installed through fgHandler only after the views are cached.
                // Any code other than 0, 1 or 2 throws.
                switch (message.what) {
                    case 0: {
                        cacheViewReferences();
                        fgHandler.sendEmptyMessage(1);
                        break;
                    }
                    case 1: {
                        initialiseUiListeners();
                        break;
                    }
                    case 2: {
                        updateViews();
                        break;
                    }
                    default: {
                        throw new IllegalStateException("Unexpected value: " + message.what);
                    }
                }
                // Returning false tells the Handler that this callback did not fully handle the
                // message, so its own handleMessage is also called.
                return false;
            }
        };
    }

    /**
     * Writes each figure as formatted by Utils or BatteryWatchDog, and does nothing while the
     * legend is active. Route figures depend on whether a route is in progress, and every route
     * field gets a dash when none is, so old route values do not remain after unbinding.
     */
    public void updateViews() {


        if (!dashBoard1LegendActive) {

            //  speed
            setTextIfDifferent(textSpeed, Utils.valueOf1D(dataSet.getSpeed()));
            //  average speed moving
            setTextIfDifferent(textAverageMoving, Utils.valueOf1D(dataSet.getAverageMoving()));
            //  average speed total
            setTextIfDifferent(textAverageTrack, Utils.valueOf1D(dataSet.getAverageTotal()));

            //  battery remaining
            setTextIfDifferent(textBatteryRemaining, BatteryWatchDog.getInstance().getRemainingTime());

            //  battery level
            setTextIfDifferent(textBatteryLevel, BatteryWatchDog.getInstance().getLevel());

            //  battery consumption
            setTextIfDifferent(textBatteryConsumption, BatteryWatchDog.getInstance().getConsumptionOverall());

            //  distance track
            setTextIfDifferent(textDistanceTrack, Utils.formatDistance(dataSet.getDistanceTrack()));

            //  time elapsed
            setTextIfDifferent(textTimeElapsed, Utils.formatDurationHours(dataSet.getTimeElapsed()));

            //  time at rest
            setTextIfDifferent(textTimeAtRest, Utils.formatDurationHours(dataSet.getTimeAtRest()));


            if (dataSet.getRouteInProgress() != null) {

                //  average speed route
                setTextIfDifferent(textAverageRoute, Utils.valueOf1D(dataSet.getAverageRoute()));
                //  distance route
                setTextIfDifferent(textDistanceRoute, Utils.formatDistance(dataSet.getDistanceRoute()));
                //  distance remaining
                setTextIfDifferent(textDistanceRemaining, Utils.formatDistance(dataSet.getDistanceRemaining()));

                //  ETA, the last five characters are enlarged
                long timeRemainingMs = dataSet.getTimeRemainingEstimate();
                // The ETA is the current clock time plus the estimated remaining time; for
                // example, 5,400,000 ms remaining gives an instant 90 minutes from now. The same
                // estimate also feeds the time-remaining field below.
                String varETA = Utils.formatDateTimeShort(System.currentTimeMillis() + timeRemainingMs);
                SpannableString superET = new SpannableString(varETA);
                int enlargedStart;
                // The enlarged span runs from five characters before the end to the end, so it
                // requires the formatted string to have at least five characters.
                enlargedStart = varETA.length() - 5;

                // RelativeSizeSpan scales those characters to 1.8 times the view's text size;
                // SPAN_EXCLUSIVE_EXCLUSIVE keeps the span from growing when text is inserted at
                // its edges.
                superET.setSpan(new RelativeSizeSpan(1.8f),
                        enlargedStart, varETA.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                setTextIfDifferent(textETA, superET);

                //  time remaining
                setTextIfDifferent(textTimeRemaining, Utils.formatDurationHoursPositiveOrDash(timeRemainingMs));
            } else {
                //  average speed route
                setTextIfDifferent(this.textAverageRoute, "-");
                //  distance route
                setTextIfDifferent(this.textDistanceRoute, "-");
                //  distance remaining
                setTextIfDifferent(this.textDistanceRemaining, "-");

                //  ETA
                setTextIfDifferent(this.textETA, "-");

                //  time remaining
                setTextIfDifferent(this.textTimeRemaining, "-");
            }
        }
    }

    @Override
    public void withinOnCreateView() {
        // Starts the setup chain; the text views are not cached until message 0 has been handled.
        bgHandler.sendEmptyMessage(0);
    }

    @Override
    public int setLayout() {
        return R.layout.widget_dashboard_1;
    }

}
