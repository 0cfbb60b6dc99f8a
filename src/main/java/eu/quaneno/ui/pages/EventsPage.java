/*
 * Lists the user's events in a RecyclerView and offers refresh and create buttons. The root view
 * and adapter are built once and reused on later onCreateView calls. The adapter is registered
 * with the DataSet singleton while the fragment lives and cleared in onDestroy. Both buttons
 * enqueue tasks on Mc_Orchestrator: one downloads events, the other opens EventEditPage with no
 * event, which is its create mode.
 */
package eu.quaneno.ui.pages;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import eu.quaneno.R;
import eu.quaneno.model.DataSet;
import eu.quaneno.tasks.Mc_Orchestrator;
import eu.quaneno.tasks.events.McEventsDownload;
import eu.quaneno.tasks.ui.McGoToScreen;
import eu.quaneno.ui.adapters.EventsAdapter;

/**
 * This {@link Fragment} shows recycler view of user's events
 */
public class EventsPage extends Fragment {
    private View myRootView;

    public EventsPage() {
        // Required empty public constructor
    }

    public static void enqueueEventsDownload(View v) {
        Mc_Orchestrator.enqueue(new McEventsDownload());
    }

    public static void openNewEventEditorPage(View v) {
        Mc_Orchestrator.enqueue(new McGoToScreen().setScreen(new EventEditPage()));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflates only on the first call; later calls return the cached view with its adapter and
        // listeners intact.
        if (myRootView == null) {
            myRootView = inflater.inflate(R.layout.activity_events, container, false);

            RecyclerView recyclerView = myRootView.findViewById(R.id.events_recycler_view);
            recyclerView.setHasFixedSize(true);

            // Turning off change animations stops updated rows from cross-fading.
            SimpleItemAnimator itemAnimator = (SimpleItemAnimator) recyclerView.getItemAnimator();
            if (itemAnimator != null) {
                itemAnimator.setSupportsChangeAnimations(false);
            }

            RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());
            recyclerView.setLayoutManager(layoutManager);

            EventsAdapter eventsAdapter = new EventsAdapter();

            // Lets DataSet reach this adapter when event data changes.
            DataSet.getInstance().setEventsAdapter(eventsAdapter);

            recyclerView.setAdapter(eventsAdapter);
            eventsAdapter.setRecyclerView(recyclerView);

            View createNewEventButton = myRootView.findViewById(R.id.create_new_event_button);
            createNewEventButton.setOnClickListener(EventsPage::openNewEventEditorPage);

            View refreshButton = myRootView.findViewById(R.id.refresh_button);
            refreshButton.setOnClickListener(EventsPage::enqueueEventsDownload);
        }
        return myRootView;
    }

    @Override
    public void onDestroy() {
        // Cleared before super so DataSet stops holding the destroyed page's adapter.
        DataSet.getInstance().setEventsAdapter(null);
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();

    }
}
