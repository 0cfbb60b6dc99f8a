/*
 * Shows the list of tracks in a RecyclerView and offers a button that enqueues McTracksDownload on
 * Mc_Orchestrator. The first onCreateView inflates the layout and sets up the list. It then
 * creates a TracksAdapter and registers it with the DataSet singleton, and onDestroy clears that
 * registration. The root view is cached, so later calls reuse the same view and adapter.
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
import eu.quaneno.tasks.tracks.McTracksDownload;
import eu.quaneno.ui.adapters.TracksAdapter;

public class TracksPage
  extends Fragment
{
  private View myRootView;
  
  public static void onDownloadTracksClicked(View v)
  {
    Mc_Orchestrator.enqueue(new McTracksDownload());
  }
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    // Later calls return the cached view, so the adapter is not created again and the click
    // listener is not registered twice.
    if (myRootView == null)
    {
      myRootView = inflater.inflate(R.layout.page_tracks, container, false);
      RecyclerView recyclerView = (RecyclerView)myRootView.findViewById(R.id.tracks_recycler_view);
      recyclerView.setHasFixedSize(true);
      SimpleItemAnimator itemAnimator = (SimpleItemAnimator)recyclerView.getItemAnimator();
      if (itemAnimator != null) {
        // Turning off change animations stops the cross-fade on item updates. The null check
        // covers a RecyclerView whose animator was removed.
        itemAnimator.setSupportsChangeAnimations(false);
      }
      recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
      TracksAdapter adapter = new TracksAdapter();
      // DataSet keeps this adapter until onDestroy passes null.
      DataSet.getInstance().setTracksAdapter(adapter);
      adapter.setRecyclerView(recyclerView);
      recyclerView.setAdapter(adapter);
      myRootView.findViewById(R.id.button_download_tracks).setOnClickListener(TracksPage::onDownloadTracksClicked);
    }
    return myRootView;
  }
  
  @Override
  public void onDestroy()
  {
    // Clears the reference so DataSet stops pointing at this page's adapter once the fragment is
    // destroyed.
    DataSet.getInstance().setTracksAdapter(null);
    super.onDestroy();
  }
  
  @Override
  public void onStart()
  {
    super.onStart();
  }
  
  @Override
  public void onStop()
  {
    super.onStop();
  }
}
