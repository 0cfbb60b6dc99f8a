/*
 * Shows statistics for the map tile store (tile count, locked tile count, size on disk and free
 * storage) read from the TileProvider singleton, and keeps them current while the page is alive.
 * withinOnCreateView subscribes the page as an observer, then reads all four values and writes the
 * labels. Observer callbacks update the counts on the calling thread and post message codes to
 * fgHandler, whose callback from setHandlerCallback is dispatchMessage. Code 0 or 1 redraws one
 * label, and code 2 rereads every statistic. onDestroy removes the subscription.
 */
package eu.quaneno.ui.pages;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import eu.quaneno.R;
import eu.quaneno.tasks.Mc_Orchestrator;
import eu.quaneno.tasks.tiles.McTilesClearDb;
import eu.quaneno.ui.McFragment;
import eu.quaneno.ui.map.TileProvider;
import eu.quaneno.ui.map.TileProviderObserver;

public class TilesManagementPage
  extends McFragment
  implements TileProviderObserver
{
  private long freeStorage;
  private long sizeOnDisk;
  private TextView textFreeStorage;
  private TextView textSizeOnDisk;
  private TextView textTilesCount;
  private TextView textTilesLockedCount;
  private int tilesCount;
  private int tilesLockedCount;
  
  // 0: tile count changed, 1: locked tile count changed, 2: refresh all stats
  private boolean dispatchMessage(Message msg)
  {
    // Codes 0 and 1 only redraw labels from fields the observer callbacks have already changed.
    // Code 2 leaves the switch and reloads all four values from TileProvider. Any other code
    // throws. Returning false tells the Handler that its own handleMessage should still run.
    switch (msg.what)
    {
    default: 
      throw new IllegalStateException("Unexpected value: " + msg.what);
    case 0: 
      printLabelTilesCount();
      return false;
    case 1: 
      printLabelTilesLockedCount();
      return false;
    case 2: 
      break;
    }
    updateStats();
    updateViews();
    return false;
  }
  
  public static void onClearTilesClicked(View v)
  {
    Mc_Orchestrator.enqueue(new McTilesClearDb());
  }
  
  private void printLabelDbSize()
  {
    // Converts bytes to decimal megabytes, so 2,500,000 bytes prints "2.5 MB". String.format uses
    // the default locale, so the decimal separator may be a comma.
    String label = String.format("%.1f MB", (float)sizeOnDisk / 1000000.0F);
    textSizeOnDisk.setText(label);
  }
  
  private void printLabelFreeStorage()
  {
    String label = String.format("%.1f MB", (float)freeStorage / 1000000.0F);
    textFreeStorage.setText(label);
  }
  
  private void printLabelTilesCount()
  {
    String label = "" + tilesCount;
    textTilesCount.setText(label);
  }
  
  private void printLabelTilesLockedCount()
  {
    String label = "" + tilesLockedCount;
    textTilesLockedCount.setText(label);
  }
  
  private void setUiHandlers()
  {
    view.findViewById(R.id.button_clear_tiles).setOnClickListener(TilesManagementPage::onClearTilesClicked);
  }
  
  private void updateStats()
  {
    tilesCount = TileProvider.getInstance().getTileCount();
    tilesLockedCount = TileProvider.getInstance().getTileLockCount();
    sizeOnDisk = TileProvider.getInstance().getSizeOnDisk();
    freeStorage = TileProvider.getInstance().getFreeSpace();
  }
  
  private void updateViews()
  {
    printLabelTilesCount();
    printLabelTilesLockedCount();
    printLabelDbSize();
    printLabelFreeStorage();
  }
  
  @Override
  public void cacheViewReferences()
  {
    textTilesCount = ((TextView)view.findViewById(R.id.text_tiles_count));
    textTilesLockedCount = ((TextView)view.findViewById(R.id.text_tiles_locked_count));
    textSizeOnDisk = ((TextView)view.findViewById(R.id.text_size_on_disk));
    textFreeStorage = ((TextView)view.findViewById(R.id.text_free_storage));
  }
  
  public void notifySizeOnDiskChanged()
  {
    // Debounces full refreshes by queuing code 2 only when none is pending. A burst of 50 tile
    // changes within one second yields a single reload, about one second after the first change.
    // Later changes in that second are picked up by the reload.
    if (!fgHandler.hasMessages(2)) {
      fgHandler.sendEmptyMessageDelayed(2, 1000L);
    }
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    // Passes null rather than savedInstanceState, so the superclass never receives saved state.
    super.onCreate(null);
  }
  
  @Override
  public void onDestroy()
  {
    TileProvider.getInstance().unsubscribe(this);
    super.onDestroy();
  }
  
  @Override
  public void onLockedTileCountChanged(int delta)
  {
    // Applies the delta locally so the label can change at once. The delayed full refresh then
    // overwrites the value with the provider's own count.
    tilesLockedCount += delta;
    fgHandler.sendEmptyMessage(1);
    notifySizeOnDiskChanged();
  }
  
  @Override
  public void onTileCountChanged(int delta)
  {
    tilesCount += delta;
    fgHandler.sendEmptyMessage(0);
    notifySizeOnDiskChanged();
  }
  
  @Override
  public Handler.Callback setHandlerCallback()
  {
    return this::dispatchMessage;
  }
  
  @Override
  public int setLayout()
  {
    return R.layout.page_tiles_management;
  }
  
  @Override
  public void withinOnCreateView()
  {
    super.withinOnCreateView();
    setUiHandlers();
    // Subscribes before the first read, so changes that happen after this point still reach the
    // page.
    TileProvider.getInstance().subscribe(this);
    updateStats();
    updateViews();
  }
  
  @Override
  public void onTileCountChanged()
  {
    // Unlike the delta variant, this rereads the absolute count from the provider.
    tilesCount = TileProvider.getInstance().getTileCount();
    fgHandler.sendEmptyMessage(0);
    notifySizeOnDiskChanged();
  }
}
