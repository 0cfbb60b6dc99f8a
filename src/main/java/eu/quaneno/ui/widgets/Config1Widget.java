/*
 * Wires the configuration screen's buttons and shows release notes. After fragment_config1 is
 * inflated, withinOnCreateView posts message 0. Handling it attaches a PageClickListener with a
 * fixed page number to five buttons, and a MainActivityClickListener holding this fragment to the
 * release-notes button. displayReleaseNotes renders an HTML string resource in a WebView inside a
 * dismissible dialog. Each static open method enqueues a McGoToScreen task carrying a new page
 * instance on Mc_Orchestrator.
 */
package eu.quaneno.ui.widgets;

import app.main.MainActivityClickListener;

import app.pages.PageClickListener;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import eu.quaneno.R;
import eu.quaneno.tasks.Mc_Orchestrator;
import eu.quaneno.tasks.ui.McGoToScreen;
import eu.quaneno.ui.McFragment;
import eu.quaneno.ui.pages.ConfigPage;
import eu.quaneno.ui.pages.EventsPage;
import eu.quaneno.ui.pages.RoutesPage;
import eu.quaneno.ui.pages.TracksPage;
import eu.quaneno.ui.pages.UserPage;

/*--------------------------------------------------------+
 | Configuration screen                                   |
 +--------------------------------------------------------*/
public class Config1Widget extends McFragment {
    
    /*--------------------------------------------------------+
     | Initialisation                                         |
     +--------------------------------------------------------*/
    @Override
    public int setLayout() {
        return R.layout.fragment_config1;
    }

    @Override
    public void withinOnCreateView() {
        // Listener wiring happens only when the handler processes this message, not during view
        // creation itself.
        bgHandler.sendEmptyMessage(0);
    }

    /*--------------------------------------------------------+
     | Initialisation                                         |
     +--------------------------------------------------------*/
    @Override
    public Handler.Callback setHandlerCallback() {
        return new Handler.Callback() {
            @Override
            public boolean handleMessage(@NonNull Message msg) {
                // Only message 0 is expected; any other value throws, so nothing may post other
                // codes to this handler.
                switch(msg.what) {
                    case 0: // set up the click listeners on a background thread
                        initialiseOnClickListeners();
                        break;
                    default:
                        throw new IllegalStateException("Unexpected value: " + msg.what);
                }
                return false;
            }
        };
    }

    /**
     * Each getView result is cast to Button and dereferenced directly, so every id must exist in
     * fragment_config1 or setup throws.
     */
    public void initialiseOnClickListeners() {
        ((Button)getView(R.id.button_config_tracks)  ).setOnClickListener(new PageClickListener(7));
        ((Button)getView(R.id.button_config_events)  ).setOnClickListener(new PageClickListener(9));
        ((Button)getView(R.id.button_config_routes)  ).setOnClickListener(new PageClickListener(8));
        ((Button)getView(R.id.button_config_settings)).setOnClickListener(new PageClickListener(10));
        ((Button)getView(R.id.button_release_notes)).setOnClickListener(new MainActivityClickListener(Config1Widget.this, 2));
        ((Button)getView(R.id.button_user_account)   ).setOnClickListener(new PageClickListener(11));
    }

    public void displayReleaseNotes() {
        // Does nothing while the fragment is detached, because both the WebView and the dialog
        // builder need the activity as their context.
        if(getActivity() != null) {
            WebView wv = new WebView(getActivity());
            // A transparent background lets the dialog's own background show behind the rendered
            // HTML.
            wv.setBackgroundColor(Color.TRANSPARENT);
            // The resource text is passed as HTML with UTF-8 encoding.
            wv.loadData( getString(R.string.release_notes_0_4), "text/html", "utf-8" );

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder
                    .setTitle("Release notes")
                    .setView(wv)
                    .setCancelable(true)
                    .setPositiveButton("Ok, cool!",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,int id) {
                                    // Cancelling closes the dialog; setCancelable(true) also lets
                                    // the back key close it.
                                    dialog.cancel();
                                }
                            });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Static so that a click listener can call them without a fragment reference; each call builds
     * a fresh page object.
     */
    public static void openConfigScreen(View view) { Mc_Orchestrator.enqueue(new McGoToScreen().setScreen(new ConfigPage())); }
    public static void openTracksScreen(View view) { Mc_Orchestrator.enqueue(new McGoToScreen().setScreen(new TracksPage())); }
    public static void openRoutesScreen(View view) { Mc_Orchestrator.enqueue(new McGoToScreen().setScreen(new RoutesPage())); }
    public static void openEventsScreen(View view) { Mc_Orchestrator.enqueue(new McGoToScreen().setScreen(new EventsPage())); }
    public static void openUserScreen  (View view) { Mc_Orchestrator.enqueue(new McGoToScreen().setScreen(new UserPage()  )); }
    /**
     * Takes the fragment instance because the dialog needs its activity.
     */
    public static void handleReleaseNotesClick(Config1Widget configWidget, View view) { configWidget.displayReleaseNotes(); }
}
