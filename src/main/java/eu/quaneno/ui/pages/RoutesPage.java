/*
 * Lists the user's routes and offers refresh and GPX import. The view is built once and reused,
 * and its adapter is registered with DataSet until onDestroy. Import first checks the user id: 0
 * leads to a registration proposal instead of a file picker. Otherwise the OpenDocument launcher
 * registered in onCreate opens a picker with MIME types chosen by API level. A chosen file's Uri
 * is enqueued as an McRouteCreateFromGpx task.
 */
package eu.quaneno.ui.pages;

import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import eu.quaneno.R;
import eu.quaneno.core.UserSettings;
import eu.quaneno.model.DataSet;
import eu.quaneno.tasks.Mc_Orchestrator;
import eu.quaneno.tasks.routes.McRouteCreateFromGpx;
import eu.quaneno.tasks.routes.McRoutesDownload;
import eu.quaneno.tasks.user.McUserProposeRegistration;
import eu.quaneno.ui.adapters.RoutesAdapter;

/**
 * This {@link Fragment} shows recycler view of the user's routes
 */
public class RoutesPage extends Fragment {
    private View myRootView;
    private ActivityResultLauncher<String[]> getContentLauncher;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered in onCreate because an activity result launcher has to exist before the
        // fragment starts; launch is only called later, from the import click.
        getContentLauncher = registerForActivityResult(new ActivityResultContracts.OpenDocument(), RoutesPage::createRouteFromGpx);

    }

    public RoutesPage() {
        // Required empty public constructor
    }

    /**
     * OpenDocument delivers null when the user cancels, so nothing is enqueued then.
     */
    private static void createRouteFromGpx(Uri uri) {
        if (uri != null) {
            Mc_Orchestrator.enqueue(new McRouteCreateFromGpx().setUri(uri));
        }
    }

    public static void enqueueRoutesDownload(View v) {
        Mc_Orchestrator.enqueue(new McRoutesDownload());
    }

    public void routeFromGpxClick(View v) {
        routeFromGpx();
    }

    private void routeFromGpx() {
        // A user id of 0 gets the registration prompt, and no picker opens.
        if (UserSettings.getInstance().getUserId() == 0) {
            Mc_Orchestrator.enqueue(new McUserProposeRegistration().setSalesArgument(getString(R.string.createRouteFromGpxRegisterPrompt)));
        } else {
            String[] gpxMimeTypes;
            // From API R the picker filters to the GPX type plus octet-stream; below that, every
            // type is offered.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                gpxMimeTypes = new String[]{"application/gpx+xml", "application/octet-stream"};
            } else {
                gpxMimeTypes = new String[]{"*/*"};
            }
            getContentLauncher.launch(gpxMimeTypes);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Built only on the first call; later calls reuse the same view and adapter.
        if (myRootView == null) {
            myRootView = inflater.inflate(R.layout.page_routes, container, false);

            RecyclerView recyclerView = myRootView.findViewById(R.id.routes_recycler_view);
            recyclerView.setHasFixedSize(true);

            SimpleItemAnimator itemAnimator = (SimpleItemAnimator) recyclerView.getItemAnimator();
            if (itemAnimator != null) {
                itemAnimator.setSupportsChangeAnimations(false);
            }

            RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());
            recyclerView.setLayoutManager(layoutManager);

            RoutesAdapter routesAdapter = new RoutesAdapter(0, null);

            DataSet.getInstance().setRoutesAdapter(routesAdapter);

            recyclerView.setAdapter(routesAdapter);
            routesAdapter.setRecyclerView(recyclerView);

            View refreshButton = myRootView.findViewById(R.id.refresh_button);
            refreshButton.setOnClickListener(RoutesPage::enqueueRoutesDownload);

            View importButton = myRootView.findViewById(R.id.create_routes_import_button);
            importButton.setOnClickListener(this::routeFromGpxClick);
        }
        return myRootView;
    }

    @Override
    public void onDestroy() {
        // Cleared before super so DataSet stops holding the destroyed page's adapter.
        DataSet.getInstance().setRoutesAdapter(null);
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
