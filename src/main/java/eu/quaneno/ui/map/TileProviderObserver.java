package eu.quaneno.ui.map;

/**
 * Interface for tile provider observers
 */
public interface TileProviderObserver {

    /**
     * Called when the tile count changes.
     */
    void onTileCountChanged();

    /**
     * Called when the tile count changes.
     */
    void onTileCountChanged(int delta);

    /**
     * Called when the locked tile count changes.
     */
    void onLockedTileCountChanged(int delta);

}
