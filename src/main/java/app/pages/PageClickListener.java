/*
 * Maps a click to one of sixteen static actions across the pages and widgets, chosen only by kind.
 * No target object is held, so every handler receives just the clicked view.
 */
package app.pages;

import android.view.View;

import eu.quaneno.ui.pages.EventEditPage;
import eu.quaneno.ui.pages.EventsPage;
import eu.quaneno.ui.pages.RoutesPage;
import eu.quaneno.ui.pages.TilesManagementPage;
import eu.quaneno.ui.pages.TracksPage;
import eu.quaneno.ui.pages.UserPage;
import eu.quaneno.ui.widgets.Config1Widget;
import eu.quaneno.ui.widgets.Config2Widget;
import eu.quaneno.ui.widgets.MainWidget;

public final class PageClickListener implements View.OnClickListener {
    public final int kind;

    /**
     * Only kind is stored, so one instance can be shared by every view that needs the same action.
     */
    public PageClickListener(int kind) {
        this.kind = kind;
    }

    @Override
    public final void onClick(View view) {
        // Kinds 0 and 6 hide the keyboard on the event editor and user pages, 1 opens a new event
        // editor, 2 and 3 enqueue event and route downloads, 4 clears tiles and 5 is the tracks
        // download click.
        switch (kind) {
            case 0:
                EventEditPage.hideKeyboardOnClick(view);
                break;
            case 1:
                EventsPage.openNewEventEditorPage(view);
                break;
            case 2:
                EventsPage.enqueueEventsDownload(view);
                break;
            case 3:
                RoutesPage.enqueueRoutesDownload(view);
                break;
            case 4:
                TilesManagementPage.onClearTilesClicked(view);
                break;
            case 5:
                TracksPage.onDownloadTracksClicked(view);
                break;
            case 6:
                UserPage.hideKeyboardOnClick(view);
                break;
            case 7:
                // Kinds 7 to 11 open the tracks, routes, events, config and user screens from the
                // first config widget, and 12 opens tile management from the second.
                Config1Widget.openTracksScreen(view);
                break;
            case 8:
                Config1Widget.openRoutesScreen(view);
                break;
            case 9:
                Config1Widget.openEventsScreen(view);
                break;
            case 10:
                Config1Widget.openConfigScreen(view);
                break;
            case 11:
                Config1Widget.openUserScreen(view);
                break;
            case 12:
                Config2Widget.openTilesManagementScreen(view);
                break;
            case 13:
                // Kinds 13 and 14 are the main widget's start/stop and pause buttons.
                MainWidget.handleStartStopClick(view);
                break;
            case 14:
                MainWidget.handlePauseClick(view);
                break;
            // Any kind outside 0-14, including 15 and negatives, goes to handleNewTrackClick.
            default:
                MainWidget.handleNewTrackClick(view);
        }
    }
}
