/*
 * Fetches map tiles for display and pre-caches tiles for areas and routes in a SQLite tile cache.
 * Each TileTask moves through numbered states in processTask, hopping between a single-thread
 * database executor, a pausable download pool and a single-thread decode executor until its bitmap
 * lands in a GpuTile. Batch downloads share counters, a status message and a partial wake lock,
 * and they close through markBatchTaskDone or onBatchDone. Rows in tileLocks tie a tile position
 * to an event, and the display lookup skips any tile that has such a lock until unlockTiles
 * removes it. initialiseOnce must run before any task is processed, and initialiseDb must run
 * before anything touches the database.
 */
package eu.quaneno.ui.map;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteFullException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.PowerManager;
import android.util.Log;

import eu.quaneno.R;
import eu.quaneno._CONFIG;
import eu.quaneno.coms.ConnectivityObserver;
import eu.quaneno.coms.ConnectivityWatchDog;
import eu.quaneno.core.QuaneNoApplication;
import eu.quaneno.core.UsageLogger;
import eu.quaneno.model.DataSet;
import eu.quaneno.model.Point;
import eu.quaneno.model.Route;
import eu.quaneno.plus.LifoBlockingDeque;
import eu.quaneno.plus.PausableThreadPoolExecutor;
import eu.quaneno.plus.Utils;
import eu.quaneno.tasks.Mc_Orchestrator;
import eu.quaneno.tasks.tiles.McTilesCorruptDb;
import eu.quaneno.tasks.tiles.McTilesGetRequester;
import eu.quaneno.tasks.tiles.McTilesUnlock;
import eu.quaneno.tasks.ui.McUiWarning;
import eu.quaneno.ui.FrontEndProxy;
import eu.quaneno.ui.StatusMessage;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Listens to the connectivity watchdog, so losing the connection pauses the download pool and
 * regaining it resumes the pool if a pause set flagPausedForNoConnection.
 */
public class TileProvider implements ConnectivityObserver {
    /**
     * close sets this back to null, so the next getInstance builds a fresh provider that needs
     * initialiseOnce and initialiseDb again.
     */
    private static TileProvider instance;
    /**
     * Runs downloads (state 2). It is pausable so batch preparation and lost connectivity can hold
     * queued downloads back.
     */
    private PausableThreadPoolExecutor dataIOExecutor;
    /**
     * Runs the database steps of tile tasks: lookup, storing, failure counting, deletion and
     * unlocking (states 1, 4, 6, 7 and 12), one at a time.
     */
    private ThreadPoolExecutor dbIOExecutor;
    /**
     * Runs bitmap decoding (state 5) on its own single thread.
     */
    private ThreadPoolExecutor gpuIOExecutor;

    /**
     * Set by close. processTask and storeDownloadedTile then return without doing anything.
     */
    private boolean flagDying;
    /**
     * Set by every pauseIOExecutor call, including the pauses made by batch preparation.
     * onConnectivityGained resumes the pool only while this is true.
     */
    private boolean flagPausedForNoConnection;

    // managing observers
    private final LinkedList<TileProviderObserver> observers;
    /**
     * Mirrors whether observers is non-empty, so the request* methods can skip the synchronized
     * notify call when nobody listens.
     */
    private boolean observersExist = false;
    /**
     * Holds subscribe/unsubscribe calls made by observers during a notify loop. Changing the
     * LinkedList while it is being iterated would throw ConcurrentModificationException.
     */
    private final LinkedList<SubscriptionChange> pendingSubscriptionChanges = new LinkedList<>();
    /**
     * True only while a notify loop runs. Being inside that loop makes subscribe and unsubscribe
     * defer their change.
     */
    private boolean notifying;

    /**
     * Held weakly, so the map can still be collected. Every use checks get() for null.
     */
    private WeakReference<Map> weakMap;                     // associated map
    /**
     * Serialises use of tileCacheDB between the executor threads and the batch methods, which run
     * on the caller's thread.
     */
    private final ReentrantLock tileCacheDbLock = new ReentrantLock();
    /**
     * Null until initialiseDb opens the database, and null again after close.
     */
    private SQLiteDatabase tileCacheDB;
    private TileProviderDbManager tileProviderDbManager;
    private QuaneNoApplication quaneNoApplication = QuaneNoApplication.getInstance();                      // reference to Application

    /**
     * getTilesForArea divides pixel bounds by this value to get tile numbers.
     */
    private int tileSize;                       // size of the tile, presently set to 256

    /**
     * Set to 4 and 17 by initialiseOnce. The zoom loop in unlockTiles uses the same range as
     * literals.
     */
    private int zoomMin;
    private int zoomMax;

    /**
     * Used to decode base-layer tiles, and every tile in the software path. The mutable options
     * are for overlay layers that get composited.
     */
    private BitmapFactory.Options bitmapFactoryOptions;
    private BitmapFactory.Options mutableBitmapFactoryOptions;

    /**
     * Timestamps that throttle download error logging. The not-found counter keeps growing and is
     * never reset.
     */
    private long lastTileNotFoundException;
    private long lastIOException;
    private int countTileNotFoundException;

    /**
     * Becomes true once a database has been opened, and stays true.
     */
    private boolean dbInitialised;

    /**
     * While true, no new pure downloads are queued, and queued ones leave the batch instead of
     * downloading. It stays set until a caller clears it.
     */
    private boolean flagCachingStopRequested;
    /**
     * Set by getTilesForRoute. onBatchDone clears it and calls it back when the batch ends as
     * done.
     */
    McTilesGetRequester batchRequester;
    private int downloadBatchDone;              // count of downloaded tiles in the batch
    private int downloadBatchSize;              // total batch size (in tiles)
    private int downloadBatchFailed;            // count of failed downloads in the batch
    /**
     * Counts tiles whose storing failed. lastStoringException keeps the message shown in the batch
     * summary.
     */
    private int downloadBatchStoringFailed;
    private SQLException lastStoringException;
    private StatusMessage statusMessage;
    /**
     * Partial wake lock held for the whole download batch.
     */
    private PowerManager.WakeLock wakeLockTileDownload;

    // config
    private boolean overlay1;
    private boolean overlay2;
    private boolean overlay3;

    /**
     * Zoom range shown in the progress and summary texts. onBatchDone resets it to 17.
     */
    private int downloadBatchZoomMin;
    private int downloadBatchZoomMax;

    /**
     * Private, so getInstance is the only way to create the provider.
     */
    private TileProvider() {
        observers = new LinkedList<>();
    }

    /**
     * Acquired without a timeout. It is released by releaseTileDownloadWakeLock from onBatchDone,
     * from close, or when an area batch turns out empty.
     */
    @SuppressLint("WakelockTimeout")
    private void acquireTileDownloadWakeLock() {
        wakeLockTileDownload.acquire();
    }

    /**
     * Constructs URL for the requested tile.
     *
     * @param mask Requested layer
     * @param z    Requested zoom level
     * @param x    Requested X coordinate
     * @param y    Requested Y coordinate
     * @return URL for the requested tile
     */
    private String buildUrl(int mask, int z, int x, int y) {
        // The first replaceFirst swaps the template's scheme and host for the system property
        // quaneno.tiles.url when that property is set. Its default "$0" puts the matched text
        // back, leaving the URL unchanged. Next, the first %z, %x and %y are replaced in that
        // order; for example "%z/%x/%y" with z=12, x=2200, y=1400 becomes "12/2200/1400". The
        // layer picks the template by index.
        return (_CONFIG.TILES_URLS_MASKS[mask].replaceFirst("^https://[^/]+", System.getProperty("quaneno.tiles.url", "$0")).replaceFirst("%z", Integer.toString(z)).replaceFirst("%x", Integer.toString(x))).replaceFirst("%y", Integer.toString(y));
    }

    private void redrawMapForUnlockedTiles() {
        FrontEndProxy.getInstance().notifyRedrawMap();
    }

    /**
     * Decodes a bitmap from input stream of TileTask. Creates Bitmap in GpuTile object inside TileTask.
     *
     * @param tileTask TileTask
     * @return Whether decoding was successful.
     */
    private boolean decodeTile(TileTask tileTask) {
        GpuTile gpuTile = tileTask.getGpuTile();

        Bitmap b;
        // Hardware bitmaps cannot be drawn into. Base tiles are decoded straight to hardware,
        // while overlays are decoded mutable, drawn over a software copy of the existing tile, and
        // converted back to hardware.
        if (_CONFIG.HARDWARE_TILES) {
            if (tileTask.getL() == 0) {
                b = BitmapFactory.decodeStream(tileTask.getInputStream(), null, bitmapFactoryOptions);
            } else {

                b = BitmapFactory.decodeStream(tileTask.getInputStream(), null, mutableBitmapFactoryOptions);
                // Assumes the GpuTile already holds a bitmap. The state-5 chaining ensures that,
                // since it passes the same GpuTile after the base layer has been decoded.
                Bitmap bmp = gpuTile.getBitmap().copy(Bitmap.Config.ARGB_8888, true);
                Canvas canvas = new Canvas(bmp);
                if (b != null) {
                    canvas.drawBitmap(b, 0, 0, null);
                    b = bmp.copy(Bitmap.Config.HARDWARE, false);
                } else {
                    // A failed overlay decode keeps the previous bitmap. b is then non-null, so
                    // the method reports success.
                    b = gpuTile.getBitmap();
                }
            }

            if (b != null) {
                gpuTile.setBitmap(b);
            }
        } else {
            // The software path decodes into the existing bitmap's memory through inBitmap. The
            // tile is marked loaded whether or not the decode returned a bitmap.
            bitmapFactoryOptions.inBitmap = gpuTile.getBitmap();
            b = BitmapFactory.decodeStream(tileTask.getInputStream(), null, bitmapFactoryOptions);
            gpuTile.setTileStateLoaded();
        }

        // A non-null bitmap invalidates the map so it redraws. Any exception from the map is only
        // printed.
        if (b != null) {
            try {
                Map m = weakMap.get();
                if (m != null) {
                    m.invalidateMap();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return true;
        } else {
            UsageLogger.getInstance().logUsage("tiles error", "Could not decode bitmap {z=" + tileTask.getZ() + ",x=" + tileTask.getX() + ",y=" + tileTask.getY() + "}");
            // processTask reacts to false by moving the task to state 7, which deletes the cached
            // row.
            return false;
        }
    }

    private void deleteFromDb(TileTask tileTask) {
        // Tiles are keyed by layer and position, while locks are keyed by position only. That is
        // why the two deletes use different argument lists.
        String[] args_l_z_x_y = {
                Integer.toString(tileTask.getL()),
                Integer.toString(tileTask.getZ()),
                Integer.toString(tileTask.getX()),
                Integer.toString(tileTask.getY())
        };

        String[] args_z_x_y = {
                Integer.toString(tileTask.getZ()),
                Integer.toString(tileTask.getX()),
                Integer.toString(tileTask.getY())
        };

        tileCacheDbLock.lock();
        // The transaction makes both deletes happen together.
        tileCacheDB.beginTransaction();
        tileCacheDB.execSQL("DELETE FROM tiles WHERE l=? AND z=? AND x=? AND y=?", args_l_z_x_y);
        tileCacheDB.execSQL("DELETE FROM tileLocks WHERE z=? AND x=? AND y=?", args_z_x_y);
        tileCacheDB.setTransactionSuccessful();
        tileCacheDB.endTransaction();
        tileCacheDbLock.unlock();
    }


    /**
     * Downloads a tile from the server.
     *
     * @param tileTask Requested TileTask, containing the target task object and its coordinates
     * @return Whether the tile has been successfully downloaded
     */
    private boolean download(TileTask tileTask) {
        try {
            // Counted before the attempt, so the retry limit in processTask already includes this
            // attempt.
            tileTask.incrementRetries();
            URL url = new URL(buildUrl(tileTask.getL(), tileTask.getZ(), tileTask.getX(), tileTask.getY()));
            try (InputStream in = url.openStream()) {
                tileTask.setBitmap(readFully(in));
            }
        } catch (FileNotFoundException e) {
            // FileNotFoundException typically means the server has no such tile. It is logged at
            // most once every 10 minutes, together with the running count.
            countTileNotFoundException++;
            if (lastTileNotFoundException < System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(10)) {
                UsageLogger.getInstance().logUsage("tiles error", "FileNotFoundException when downloading the tile {z=" + tileTask.getZ() + ",x=" + tileTask.getX() + ",y=" + tileTask.getY() + "} with same exceptions already occurred " + countTileNotFoundException + " times: " + Log.getStackTraceString(e));
                lastTileNotFoundException = System.currentTimeMillis();
            }
            return false;
        } catch (IOException e) {
            if (lastIOException < System.currentTimeMillis() - TimeUnit.SECONDS.toMillis(5)) {
                UsageLogger.getInstance().logUsage("tiles error", "IOException when downloading the tile {z=" + tileTask.getZ() + ",x=" + tileTask.getX() + ",y=" + tileTask.getY() + "}: " + Log.getStackTraceString(e));
                lastIOException = System.currentTimeMillis();
            }
            return false;
        }

        return true;
    }

    /**
     * Returns how many rows the statement changed, using SQLite changes(). Both calls run under
     * the lock so no other statement can run between them and change the count.
     */
    private int executeUpdate(String query, String[] selectionArgs) {
        tileCacheDbLock.lock();
        tileCacheDB.execSQL(query, selectionArgs);
        Cursor cursor = tileCacheDB.rawQuery("SELECT changes()", null);
        cursor.moveToFirst();
        int result = cursor.getInt(0);
        cursor.close();
        tileCacheDbLock.unlock();

        return result;
    }

    /**
     * Returns the only instance of TileProvider.
     *
     * @return the TileProvider object
     */
    public static TileProvider getInstance() {
        // Lazily creates the single instance. After close, a new uninitialised instance is created
        // here.
        if (instance == null) {
            instance = new TileProvider();
        }

        return instance;
    }

    private boolean getTileFromDb(TileTask tileTask) {
        String[] selectionArgs = {
                Integer.toString(tileTask.getL()),
                Integer.toString(tileTask.getZ()),
                Integer.toString(tileTask.getX()),
                Integer.toString(tileTask.getY())
        };

        tileCacheDbLock.lock();
        // The LEFT JOIN with eventLock IS NULL drops any tile that has a lock row. Display lookups
        // therefore miss locked tiles, which then follow the download path.
        Cursor cursor = tileCacheDB.rawQuery("SELECT tiles.tile,tileLocks.eventLock FROM tiles LEFT JOIN tileLocks ON tiles.z=tileLocks.z AND tiles.x=tileLocks.x AND tiles.y=tileLocks.y WHERE tiles.l=? AND tiles.z=? AND tiles.x=? AND tiles.y=? AND tileLocks.eventLock IS NULL", selectionArgs);
        tileCacheDbLock.unlock();

        // A found row goes to decoding. If there is no row, the caller schedules a download.
        if (cursor.moveToNext()) {
            byte[] tileData = cursor.getBlob(0);
            cursor.close();

            tileTask.setBitmap(tileData);
            return true;
        } else {
            cursor.close();
            return false;
        }
    }

    private void logDebugStats() {
        UsageLogger.getInstance().logUsage("tiles", "Stats: total tiles = " + getTileCount() + " | total tileLocks = " + getTileLockCount());
    }

    /**
     * Synchronized so it shares the monitor with the stop-request block in processTask, which
     * shrinks downloadBatchSize from download threads. Example: with size 120, the 120th call
     * builds the summary; if 3 tiles failed, the summary2 sentence is added with 3.
     */
    private synchronized void markBatchTaskDone() {
        downloadBatchDone++;
        statusMessage.setProgress(downloadBatchDone);
        statusMessage.setText(quaneNoApplication.getMainActivity().getString(R.string.download_batch_progress, downloadBatchDone, downloadBatchSize, downloadBatchZoomMin, downloadBatchZoomMax));

        if (downloadBatchSize == downloadBatchDone) {
            String msg = quaneNoApplication.getMainActivity().getString(R.string.download_batch_summary1, downloadBatchSize, downloadBatchZoomMin, downloadBatchZoomMax);
            if (downloadBatchFailed > 0) {
                msg += " " + quaneNoApplication.getMainActivity().getString(R.string.download_batch_summary2, downloadBatchFailed);
            }

            if (downloadBatchStoringFailed > 0) {
                msg += " " + quaneNoApplication.getMainActivity().getString(R.string.download_batch_summary3, downloadBatchStoringFailed, lastStoringException.getMessage());
            }

            msg += " " + quaneNoApplication.getMainActivity().getString(R.string.download_batch_summary4, getTileCount());

            UsageLogger.getInstance().logUsage("tiles", msg);
            Mc_Orchestrator.enqueue(new McUiWarning().setTitle(quaneNoApplication.getMainActivity().getString(R.string.download_batch_summary_title)).setMessage(msg));

            // unlock any tiles
            if (DataSet.getInstance().getEventInProgress() != null) {
                Mc_Orchestrator.enqueue(new McTilesUnlock().setEvent(DataSet.getInstance().getEventInProgress()));
            }
            // true, so a route requester is called back.
            onBatchDone(true);
        }
    }

    /**
     * The notifying flag makes observers' subscribe/unsubscribe calls during the loop wait in the
     * pending queue. That queue is applied right after the loop.
     */
    private synchronized void notifyObserversLockedTileCountChanged(int difference) {
        notifying = true;
        for (TileProviderObserver o : observers) {
            o.onLockedTileCountChanged(difference);
        }
        notifying = false;
        processPendingSubscriptionChanges();
    }

    private synchronized void notifyObserversTileCountChanged(int difference) {
        notifying = true;
        for (TileProviderObserver o : observers) {
            o.onTileCountChanged(difference);
        }
        notifying = false;
        processPendingSubscriptionChanges();
    }

    private synchronized void notifyObserversTileCountChanged() {
        notifying = true;
        for (TileProviderObserver o : observers) {
            o.onTileCountChanged();
        }
        notifying = false;
        processPendingSubscriptionChanges();
    }

    /**
     * Resets the counters so batchInProgress returns false. renderAsDone false skips the requester
     * callback, which getTilesForRoute uses when nothing was missing.
     */
    private void onBatchDone(boolean renderAsDone) {
        removeStatusMessage();
        releaseTileDownloadWakeLock();
        downloadBatchSize = 0;
        downloadBatchDone = 0;
        downloadBatchFailed = 0;
        downloadBatchStoringFailed = 0;
        downloadBatchZoomMin = 17;
        downloadBatchZoomMax = 17;
        // cleared before the call, since the requester may start its next batch at once
        McTilesGetRequester requester = batchRequester;
        batchRequester = null;
        if (requester != null && renderAsDone) {
            requester.onBatchDone();
        }
    }

    /**
     * Also sets flagPausedForNoConnection when the pause comes from batch preparation, so
     * regaining connectivity later resumes the pool too.
     */
    private void pauseIOExecutor() {
        dataIOExecutor.pause();
        flagPausedForNoConnection = true;
    }

    /**
     * Runs after notifying has been cleared, so subscribe and unsubscribe apply their change
     * directly. Changes are applied in queue order, so a register followed by an unregister of the
     * same observer leaves it unregistered.
     */
    private void processPendingSubscriptionChanges() {
        SubscriptionChange c = pendingSubscriptionChanges.poll();
        while (c != null) {
            if (c.action == SubscriptionChange.ACTION_REGISTER) {
                subscribe(c.observer);
            } else {
                unsubscribe(c.observer);
            }
            c = pendingSubscriptionChanges.poll();
        }
    }

    /**
     * Reads an InputStream of an open URL connection to receive a byte array.
     *
     * @param in InputStream of the open URL connection
     * @return byte array generated from the received data
     * @throws IOException
     */
    private static byte[] readFully(InputStream in) throws IOException {
        // Copies the stream to its end in 8 KiB chunks. An empty stream gives a zero-length array.
        byte[] buffer = new byte[8192];
        int bytesRead;
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        while ((bytesRead = in.read(buffer)) != -1) {
            output.write(buffer, 0, bytesRead);
        }
        return output.toByteArray();
    }

    private void releaseTileDownloadWakeLock() {
        // Releasing a wake lock that is not held throws, and both close and onBatchDone may call
        // this with no batch running.
        if (wakeLockTileDownload.isHeld()) {
            wakeLockTileDownload.release();
        }
    }

    private void removeStatusMessage() {
        if (statusMessage != null) {
            statusMessage.remove();
            statusMessage = null;
        }
    }

    private void requestNotifyingObserversLockedTileCountChanged(int difference) {
        // Skips the synchronized call entirely while there are no observers.
        if (observersExist) {
            notifyObserversLockedTileCountChanged(difference);
        }
    }

    private void requestNotifyingObserversTileCountChanged(int difference) {
        if (observersExist) {
            notifyObserversTileCountChanged(difference);
        }
    }

    private void requestNotifyingObserversTileCountChanged() {
        if (observersExist) {
            notifyObserversTileCountChanged();
        }
    }

    private void requestTilePureDownload(int l, int z, int x, int y) {
        // Nothing is queued after a stop request. The size is counted after submit without racing
        // completions, because both batch methods pause the pool while they queue.
        if (!flagCachingStopRequested) {
            dataIOExecutor.submit(new TileTask(this, l, z, x, y, 0));
            downloadBatchSize++;
        }
    }

    /**
     * Same as the plain variant, but the downloaded tile is stored with a lock row for eventLock.
     * The plain variant passes 0, which clears locks.
     */
    private void requestTilePureDownload(int l, int z, int x, int y, int eventLock) {
        if (!flagCachingStopRequested) {
            dataIOExecutor.submit(new TileTask(this, l, z, x, y, eventLock));
            downloadBatchSize++;
        }
    }

    private void resumeIOExecutor() {
        dataIOExecutor.resume();
    }

    private void setStatusMessage(StatusMessage statusMessage) {
        this.statusMessage = statusMessage;
    }

    /**
     * Saves downloaded tiles to the database.
     *
     * @param tileTask tile task from the request, contains Bitmap to save
     */
    private void storeDownloadedTile(TileTask tileTask) {
        // Returns without storing and without counting a storing failure.
        if (flagDying) {
            return;
        }

        ContentValues values = new ContentValues();
        values.put("l", tileTask.getL());
        values.put("z", tileTask.getZ());
        values.put("x", tileTask.getX());
        values.put("y", tileTask.getY());
        values.put("tile", tileTask.getByteArray());

        boolean opOk;

        tileCacheDbLock.lock();
        try {
            tileCacheDB.beginTransaction();
            // replace inserts the row or overwrites an existing one with the same key. Observers
            // still get +1 when a row was overwritten.
            opOk = tileCacheDB.replaceOrThrow("tiles", null, values) != -1;

            // A lock value of 0 removes any lock at this position, for all layers. Any other value
            // writes a lock row.
            if (tileTask.getEventLock() == 0) {
                String[] whereArgs = {
                        Integer.toString(tileTask.getZ()),
                        Integer.toString(tileTask.getX()),
                        Integer.toString(tileTask.getY())
                };
                tileCacheDB.execSQL("DELETE FROM tileLocks WHERE z=? AND x=? AND y=?", whereArgs);

            } else {
                // Reuses the values: dropping tile and l leaves z, x and y, and the lock value is
                // added to them.
                values.remove("tile");
                values.remove("l");
                values.put("eventLock", tileTask.getEventLock());
                opOk &= tileCacheDB.replaceOrThrow("tileLocks", null, values) != -1;
            }
            tileCacheDB.setTransactionSuccessful();
            tileCacheDB.endTransaction();

            if (opOk) {
                requestNotifyingObserversTileCountChanged(1);
                if (tileTask.getEventLock() != 0) {
                    requestNotifyingObserversLockedTileCountChanged(1);
                }
            }
        } catch (SQLException e) {
            lastStoringException = e;
            opOk = false;

            // Ending without setTransactionSuccessful rolls back both statements of the
            // transaction.
            tileCacheDB.endTransaction();
        }
        tileCacheDbLock.unlock();

        if (!opOk) {
            downloadBatchStoringFailed++;
        }

        // processTask's state 4 sets state 5 again afterwards and queues the task for decoding.
        tileTask.setState(5);
    }

    private void unlockTiles(int eventLock, List<Point> waypoints) {
        int updatedRows;
        long start = System.currentTimeMillis();
        // A null waypoint list removes every lock of the event. An empty list removes nothing.
        // Otherwise only locks inside the waypoints' bounding box are removed, at each zoom level.
        if (waypoints == null) {
            updatedRows = executeUpdate("DELETE FROM tileLocks WHERE eventLock=?", new String[]{
                    Integer.toString(eventLock)
            });

        } else if (waypoints.size() > 0) {
            // first compute bounds
            double minX = waypoints.get(0).getX();
            double maxX = minX;
            double minY = waypoints.get(0).getY();
            double maxY = minY;

            for (Point p : waypoints) {
                minX = Math.min(minX, p.getX());
                maxX = Math.max(maxX, p.getX());
                minY = Math.min(minY, p.getY());
                maxY = Math.max(maxY, p.getY());
            }

            // then, prepare the SQL statement
            StringBuilder builder = new StringBuilder();
            // Starting with FALSE lets every zoom condition begin with OR.
            builder.append("DELETE FROM tileLocks WHERE eventLock=? AND (FALSE");
            ArrayList<String> argsList = new ArrayList<>();
            argsList.add(Integer.toString(eventLock));

            // for all zoom levels prepare conditions using x,y and margin slightly extending the original bounds
            for (int i = 4; i <= 17; i++) {
                // Scaling by 2^zoom turns waypoint coordinates into tile numbers, the same as
                // getTilesForRoute does. Example: minX 0.5 at zoom 4 gives 0.5*16=8, and with the
                // 5-tile margin x starts at 3.
                int pointsScale = 1 << i;
                builder.append(" OR (z=? AND x>=? AND x<=? AND y>=? AND y<=?)");
                argsList.add(String.valueOf(i));
                argsList.add(String.valueOf(((int) (minX * pointsScale)) - 5));
                argsList.add(String.valueOf(((int) (maxX * pointsScale)) + 5));
                argsList.add(String.valueOf(((int) (minY * pointsScale)) - 5));
                argsList.add(String.valueOf(((int) (maxY * pointsScale)) + 5));
            }
            builder.append(")");
            // One event argument plus five per zoom, 4 through 17, gives 71 bound arguments.
            updatedRows = executeUpdate(builder.toString(), argsList.toArray(new String[argsList.size()]));

        } else {
            updatedRows = 0;
        }
        long duration = System.currentTimeMillis() - start;
        UsageLogger.getInstance().logUsage("tiles", "Unlocked " + updatedRows + " tiles in " + duration + "ms with eventLock " + eventLock);
        // Observers get a negative difference equal to the number of locks removed.
        if (updatedRows > 0) {
            redrawMapForUnlockedTiles();
            requestNotifyingObserversLockedTileCountChanged(-updatedRows);
        }
    }

    public boolean batchInProgress() {
        // True from the first queued download until onBatchDone resets the size. A batch that
        // found nothing missing never shows as in progress.
        return downloadBatchSize > 0;
    }

    /**
     * Shuts the provider down: stops the executors and closes the database.
     */
    public void close() {
        // disable further usage of the singleton
        TileProvider.instance = null;
        // Cleared before the executors shut down. shutdown still runs tasks already queued, but
        // processTask then returns at once.
        flagDying = true;

        // unsubscribe ConnectivityWatchdog
        ConnectivityWatchDog.getInstance().unsubscribe(this);

        // Stop all executors
        dataIOExecutor.shutdown();
        gpuIOExecutor.shutdown();
        dbIOExecutor.shutdown();

        releaseTileDownloadWakeLock();

        // notify the associated map
        Map m = weakMap.get();
        if (m != null) {
            m.onTileProviderClosed();
        }

        // The field is nulled before the helper is closed. Any later call that reaches the
        // database sees null.
        tileCacheDB = null;
        tileProviderDbManager.close();
        tileProviderDbManager = null;
        quaneNoApplication = null;
    }

    public long getFreeSpace() {
        return tileProviderDbManager.getFreeSpace();
    }

    /**
     * Requests the size of tiles db on disk in bytes.
     *
     * @return Size of the db on disk
     */
    public long getSizeOnDisk() {
        return tileProviderDbManager.getSizeOnDisk();
    }

    /**
     * Requests the number of tiles in the database.
     *
     * @return int The tile count
     */
    public int getTileCount() {
        // Counts rows across all layers, locked tiles included.
        return Utils.selectInteger(tileCacheDB, "select count() from tiles");
    }

    public int getTileLockCount() {
        return Utils.selectInteger(tileCacheDB, "select count() from tileLocks");
    }

    public int getTileSize() {
        return tileSize;
    }

    /**
     * Bounds are pixel coordinates at zoom z. They are halved down to zoomMin and then doubled per
     * level up to zoomMax. At each level, missing tiles in the margin-extended rectangle are
     * queued for download. The pool stays paused meanwhile and is resumed at the end. The return
     * value counts tiles found missing, including ones not queued because of a stop request.
     */
    public int getTilesForArea(int marginX, int marginY, int l, int z, double left, double top, double right, double bottom, StatusMessage statusMessage) {
        setStatusMessage(statusMessage);
        acquireTileDownloadWakeLock();
        pauseIOExecutor();

        /* reset batch stats */
        downloadBatchSize = 0;
        downloadBatchDone = 0;
        downloadBatchZoomMin = zoomMin;
        downloadBatchZoomMax = zoomMax;
        statusMessage.setText(
                quaneNoApplication.getMainActivity().getString(R.string.download_batch_preparing)
        );

        int downloaded = 0;

        // scale the bounds down to the minimal zoom level
        int zoomLevel = z;
        // Example: z=10 with left=2560 is halved 6 times to zoom 4, giving 40, which is tile 0.
        while (zoomLevel > zoomMin && !flagCachingStopRequested) {
            left /= 2;
            right /= 2;
            top /= 2;
            bottom /= 2;

            zoomLevel--;
        }

        int x0;
        int y0;
        int x1;
        int y1;

        // for each required zoom level, find tiles within the required bounds and for all missing in the db initiate download
        while (zoomLevel <= zoomMax && !flagCachingStopRequested) {
            // The cast applies to left before the division. Nothing clamps the result, so margins
            // can give negative tile numbers, such as 0-1=-1.
            x0 = (int) left / tileSize - marginX;
            x1 = (int) right / tileSize + marginX;
            y0 = (int) top / tileSize - marginY;
            y1 = (int) bottom / tileSize + marginY;

            String[] args = new String[5];
            args[0] = Integer.toString(zoomLevel);
            args[1] = Integer.toString(x0);
            args[2] = Integer.toString(x1);
            args[3] = Integer.toString(y0);
            args[4] = Integer.toString(y1);

            tileCacheDbLock.lock();
            // Cached tiles come back ordered by row and then column. The walk below merges them
            // against the full rectangle.
            Cursor c = tileCacheDB.rawQuery("SELECT x,y FROM tiles WHERE z=? AND x>=? AND x<=? AND y>=? AND y<=? ORDER BY y,x", args);
            tileCacheDbLock.unlock();

            // Example: x 0..2, y 0..1 with only (1,0) cached. The first pass queues (0,0). The end
            // marker (3,1) then queues (2,0) and the whole of row 1, which is 5 tiles, one less
            // than the 6 in the area.
            int row = y0 - 1;                   // last row that has been processed
            int nextCachedX;
            int nextCachedY;
            if (c.moveToNext()) {
                nextCachedX = c.getInt(0);
                nextCachedY = c.getInt(1);
            } else {
                // With no cached tile at this zoom, (x1 + 1, y1), just past the area's last tile,
                // becomes the end marker. The walk then covers every row from y0 up to (x1, y1).
                nextCachedX = x1 + 1;
                nextCachedY = y1;
            }

            boolean moreMissingTiles = true;
            statusMessage.setMax(0);
            // Starting at x1 makes the first "finish the current row" loop empty, because row y0-1
            // lies outside the area.
            int lastCachedX = x1;               // x of the previous cached tile
            int missingInRow;

            /* search required area for cached and missing tiles and
             * schedule downloads to all missing ones */
            do {
                if (nextCachedY == row) {
                    // next cached tile is in the same row: request the gap between the two cached tiles
                    for (missingInRow = lastCachedX + 1; missingInRow < nextCachedX; missingInRow++) {
                        requestTilePureDownload(l, zoomLevel, missingInRow, nextCachedY);
                        downloaded++;
                    }
                } else {
                    // finish the current row after the previous cached tile
                    for (missingInRow = lastCachedX + 1; missingInRow <= x1; missingInRow++) {
                        requestTilePureDownload(l, zoomLevel, missingInRow, row);
                        downloaded++;
                    }

                    // rows without any cached tile
                    while (++row < nextCachedY) {
                        for (int x = x0; x <= x1; x++) {
                            requestTilePureDownload(l, zoomLevel, x, row);
                            downloaded++;
                        }
                    }

                    // start of the row of the next cached tile
                    for (missingInRow = x0; missingInRow < nextCachedX; missingInRow++) {
                        requestTilePureDownload(l, zoomLevel, missingInRow, nextCachedY);
                        downloaded++;
                    }
                    // The cached tile itself is skipped, because the next gap starts at
                    // lastCachedX + 1.
                    row = nextCachedY;
                }

                if (c.moveToNext()) {
                    // fetch the next cached tile coordinates
                    lastCachedX = nextCachedX;
                    nextCachedX = c.getInt(0);
                    nextCachedY = c.getInt(1);
                } else {
                    // no more cached tiles: continue up to the end of the area
                    c.close();

                    // The walk ends once the end marker (x1 + 1, y1) has been reached. Otherwise
                    // it becomes the next target, and one more pass fills the remaining tiles up
                    // to (x1, y1).
                    if (nextCachedX == x1 + 1 && row == y1) {
                        moreMissingTiles = false;
                    } else {
                        lastCachedX = nextCachedX;
                        nextCachedX = x1 + 1;
                        nextCachedY = y1;
                    }
                }
            } while (moreMissingTiles);

            /* prepare for next level of zoom */
            zoomLevel++;
            left *= 2;
            right *= 2;
            top *= 2;
            bottom *= 2;

            // Set after each zoom level to the running total of queued tiles.
            statusMessage.setMax(downloadBatchSize);
        }

        // hide the status message and release the wake lock if nothing was actually downloaded
        if (downloadBatchSize == 0) {
            // Nothing was queued, so the wake lock and message are dropped here. The batch
            // counters stay at zero.
            removeStatusMessage();
            releaseTileDownloadWakeLock();
        } else {
            if (!flagCachingStopRequested) {
                statusMessage.setText(quaneNoApplication.getMainActivity().getString(R.string.download_batch_progress, downloadBatchDone, downloadBatchSize, zoomMin, zoomMax));
                statusMessage.setProgress(downloadBatchDone);
            }
        }

        // Queued downloads start only now, so the batch counters were complete before any task
        // could finish.
        resumeIOExecutor();
        return downloaded;
    }

    /**
     * For every zoom level, each route point is scaled by 2^z to a tile and extended by the
     * margins. A margin of 1 on both axes adds 9 tiles per point. Tiles missing from the cache are
     * then queued with the route's event lock, under a paused pool.
     */
    public int getTilesForRoute(Route route, int marginX, int marginY, int l, int fromZ, int toZ, McTilesGetRequester batchRequester, StatusMessage statusMessage) {
        setStatusMessage(statusMessage);
        acquireTileDownloadWakeLock();
        pauseIOExecutor();
        downloadBatchSize = 0;
        downloadBatchDone = 0;
        downloadBatchZoomMin = fromZ;
        downloadBatchZoomMax = toZ;
        this.batchRequester = batchRequester;

        statusMessage.setText(quaneNoApplication.getMainActivity().getString(R.string.download_batch_preparing, fromZ, toZ));
        // While tiles are collected, progress is measured in zoom levels, from 0 to toZ-fromZ.
        statusMessage.setMax(downloadBatchZoomMax - downloadBatchZoomMin);

        /* collect the required tiles of all zoom levels in a set to deduplicate them */

        int downloaded = 0;
        HashSet<Coordinates> reqRouteTiles = new HashSet<>();
        Point point;
        int tileX;
        int tileY;

        // scan the whole route through all zoom levels and search the bounds of tiles set
        int eventLock = route.getEventLock();
        for (int z = fromZ; z <= toZ; z++) {
            int pointsScale = 1 << z;       // scales coordinates to the corresponding tile number
            // Starting at the last index and calling next() once puts the cursor after the final
            // point. previous() then walks every point back to the first.
            ListIterator<? extends Point> i = route.getListIterator(route.getSize() - 1);
            i.next();

            // iterate the route backwards
            while (i.hasPrevious() && !flagCachingStopRequested) {
                point = i.previous();
                // scale to tile matrix and round it, then just tx,ty will tell the tile number since the zoom level is known
                tileX = (int) (point.getX() * pointsScale);
                tileY = (int) (point.getY() * pointsScale);

                // extend the route's tiles by the margins
                for (int x = tileX - marginX; x <= tileX + marginX; x++) {
                    for (int y = tileY - marginY; y <= tileY + marginY; y++) {
                        reqRouteTiles.add(new Coordinates(x, y, z, l));
                    }
                }
            }
            statusMessage.setProgress(z - fromZ);
        }

        if (!flagCachingStopRequested) {
            statusMessage.setText(quaneNoApplication.getMainActivity().getString(R.string.download_batch_searching, fromZ, toZ));
            statusMessage.setMax(reqRouteTiles.size());

            /* search for cached tiles and request missing ones */
            Cursor cursor;
            String[] selectionArgs = new String[5];
            // Caches the last numbers put into selectionArgs, so a string is rebuilt only when a
            // coordinate changes. The zeros match the initial "0" strings.
            int[] lastCoordinatesInQuery = new int[4];

            selectionArgs[0] = "0";
            selectionArgs[1] = "0";
            selectionArgs[2] = "0";
            selectionArgs[3] = Integer.toString(eventLock);
            selectionArgs[4] = Integer.toString(l);
            lastCoordinatesInQuery[0] = 0;
            lastCoordinatesInQuery[1] = 0;
            lastCoordinatesInQuery[2] = 0;
            lastCoordinatesInQuery[3] = eventLock;

            // The lock is held for the whole search. Other threads that need it, such as display
            // lookups, wait until the search ends.
            tileCacheDbLock.lock();
            int searchProgress = 0;
            for (Coordinates coord : reqRouteTiles) {
                // optimisation: if the query args are the same as the previous, just re-use the 'old ones'
                if (lastCoordinatesInQuery[0] != coord.z) {
                    lastCoordinatesInQuery[0] = coord.z;
                    selectionArgs[0] = Integer.toString(coord.z);
                }
                if (lastCoordinatesInQuery[1] != coord.x) {
                    lastCoordinatesInQuery[1] = coord.x;
                    selectionArgs[1] = Integer.toString(coord.x);
                }
                if (lastCoordinatesInQuery[2] != coord.y) {
                    lastCoordinatesInQuery[2] = coord.y;
                    selectionArgs[2] = Integer.toString(coord.y);
                }
                // eventLock and the layer are the same for all queries

                cursor = tileCacheDB.rawQuery("SELECT 1 FROM tiles LEFT JOIN tileLocks ON (tiles.z=tileLocks.z AND tiles.x=tileLocks.x AND tiles.y=tileLocks.y) WHERE (tiles.z=? AND tiles.x=? AND tiles.y=?)AND (eventLock IS NULL OR eventLock=?) AND tiles.l=?", selectionArgs);
                if (!cursor.moveToFirst()) {
                    requestTilePureDownload(coord.l, coord.z, coord.x, coord.y, eventLock);
                    downloaded++;
                }
                cursor.close();

                searchProgress++;
                // Progress is pushed every 20 tiles to limit status updates.
                if (searchProgress % 20 == 0) {
                    statusMessage.setProgress(searchProgress);
                }

                if (flagCachingStopRequested) {
                    break;
                }
            }
            tileCacheDbLock.unlock();
            UsageLogger.getInstance().logUsage("tiles", MessageFormat.format("Caching tiles for route remoteId={0} required={1} missing={2}", route.getRemoteId(), reqRouteTiles.size(), downloaded));

            if (this.downloadBatchSize == 0) {
                // With nothing missing, the batch ends without calling the requester back.
                onBatchDone(false);
            } else {
                if (!flagCachingStopRequested) {
                    statusMessage.setMax(this.downloadBatchSize);
                    statusMessage.setProgress(downloadBatchDone);
                    statusMessage.setText(quaneNoApplication.getMainActivity().getString(R.string.download_batch_progress, downloadBatchDone, downloadBatchSize, downloadBatchZoomMin, downloadBatchZoomMax));
                }
            }
        }

        resumeIOExecutor();
        return downloaded;
    }

    public int getZoomMax() {
        return zoomMax;
    }

    public int getZoomMin() {
        return zoomMin;
    }

    /**
     * If the storage is full, a no-space warning is queued. Any other opening error queues a
     * corrupt-database task. The map and observers are told only once a database is open.
     */
    public void initialiseDb() {
        tileProviderDbManager = new TileProviderDbManager(quaneNoApplication);
        try {
            tileCacheDB = tileProviderDbManager.getWritableDatabase();
            logDebugStats();
        } catch (SQLiteFullException e) {
            UsageLogger.getInstance().logUsage("tiles error", "Tiles db opening failed due to missing space on storage");
            Mc_Orchestrator.enqueue(new McUiWarning().setTitle(quaneNoApplication.getString(R.string.type_item_representation_no_space)).setMessage(quaneNoApplication.getString(R.string.download_route_no_space)));
        } catch (Exception e) {
            UsageLogger.getInstance().logUsage("tiles error", "Tiles db opening failed: " + Log.getStackTraceString(e));
            Mc_Orchestrator.enqueue(new McTilesCorruptDb().setTechnicalCause(e.getMessage()));
        }

        if (tileCacheDB != null) {
            dbInitialised = true;

            if (weakMap != null) {
                Map m = weakMap.get();
                if (m != null) {
                    m.onTileProviderDbInitialised();
                }
            }
            requestNotifyingObserversTileCountChanged();
        }
    }

    /**
     * Must run once before any request, batch or connectivity callback. It creates the executors,
     * the wake lock and the watchdog subscription.
     */
    public void initialiseOnce() {
        tileSize = 256;
        zoomMin = 4;
        zoomMax = 17;

        mutableBitmapFactoryOptions = new BitmapFactory.Options();
        mutableBitmapFactoryOptions.inMutable = true;
        bitmapFactoryOptions = new BitmapFactory.Options();
        if (_CONFIG.HARDWARE_TILES) {
            bitmapFactoryOptions.inPreferredConfig = Bitmap.Config.HARDWARE;
            bitmapFactoryOptions.outWidth = bitmapFactoryOptions.outHeight = tileSize;
        } else {
            bitmapFactoryOptions.inMutable = true;
        }

        // Core and maximum size of 1 mean database and decode tasks each run one at a time.
        dbIOExecutor = new ThreadPoolExecutor(1, 1, 10L, TimeUnit.SECONDS, new LifoBlockingDeque<Runnable>());
        gpuIOExecutor = new ThreadPoolExecutor(1, 1, 10L, TimeUnit.SECONDS, new LifoBlockingDeque<Runnable>());
        dataIOExecutor = new PausableThreadPoolExecutor(0, 8, 60L, TimeUnit.SECONDS, new LifoBlockingDeque<>());

        // init wake lock for download batches
        PowerManager powerManager = (PowerManager) quaneNoApplication.getSystemService(Context.POWER_SERVICE);
        if (powerManager == null) {
            throw new RuntimeException("PowerManager returned by getSystemService is null");
        }
        // A partial wake lock keeps the CPU running while the screen is off, so batches can
        // continue.
        wakeLockTileDownload = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "QuaneNo:WakeLockTiles");

        // subscribe ConnectivityWatchdog
        ConnectivityWatchDog.getInstance().subscribe(this);
    }

    public boolean isDbInitialised() {
        return dbInitialised;
    }

    // ConnectivityObserver implementation
    // ------------------------------------
    @Override
    public void onConnectivityChanged(int statusNow, int statusPrev) {
        // nothing here
    }

    @Override
    public void onConnectivityGained() {
        // Resumes only after a pause, and clears the flag so repeated gains don't resume twice.
        if (flagPausedForNoConnection) {
            flagPausedForNoConnection = false;
            resumeIOExecutor();
        }
    }

    @Override
    public void onConnectivityLost() {
        // Downloads already running finish. Queued ones wait until connectivity returns.
        pauseIOExecutor();
    }

    /**
     * Routes TileTask to a proper method based on the task state.
     *
     * @param tileTask
     */
    public void processTask(TileTask tileTask) {
        // State 0 hands the task to the database executor. State 1 looks it up and goes to 5
        // (decode) or 2 (download). State 2 goes to 4 (store, then 5) or to 6 (failed). State 5
        // goes to 7 (delete) when decoding fails. State 11 goes to 12 (unlock). States 6, 7 and 12
        // end the task.
        if (flagDying || !tileTask.verifyThatStillNeeded()) {
            return;
        }
        switch (tileTask.getState()) {
            case 0:
                // request the dbIOExecutor to use an available thread for tile load from db to prevent conflicts and locking overheads
                tileTask.setState(1);
                dbIOExecutor.submit(tileTask);
                break;

            case 1:
                // fetch the tile from storage database, if found, jump to decoding, else schedule download
                if (getTileFromDb(tileTask)) {
                    tileTask.setState(5);
                    gpuIOExecutor.submit(tileTask);
                } else {
                    tileTask.setState(2);
                    dataIOExecutor.submit(tileTask);
                }
                break;

            case 2:
                // download from server and submit for storing in db to have it asap
                if (ConnectivityWatchDog.getInstance().isDataConnectionAvailable()) {
                    // After a stop request, pure downloads that are still queued are not fetched.
                    // They shrink the batch instead, and the batch closes once only finished
                    // tasks are left in it.
                    if (tileTask.isPureDownload() && flagCachingStopRequested) {
                        // Example: size 50 with 30 done. Each of the 20 queued pure tasks
                        // decrements the size, and when 30 equals 30 the batch closes.
                        synchronized (this) {
                            downloadBatchSize--;
                            // finish the batch when caching was stopped and no tiles are left
                            if (downloadBatchSize == downloadBatchDone) {
                                onBatchDone(true);
                            }
                        }

                        break;
                    }

                    if (download(tileTask)) {
                        tileTask.setState(4);
                        dbIOExecutor.submit(tileTask);
                    } else {
                        // requeue to dataIOExecutor up to 3 times if not pureDownload, mark as failed otherwise
                        if (tileTask.getRetries() < 3 && !tileTask.isPureDownload()) {
                            dataIOExecutor.submit(tileTask);
                        } else {
                            tileTask.setState(6);
                            dbIOExecutor.submit(tileTask);
                        }
                    }

                } else {
                    // no connection: pause downloading and requeue the task
                    pauseIOExecutor();
                    dataIOExecutor.submit(tileTask);
                }
                break;

            case 4:
                // commit downloaded file in Bytes into the db
                storeDownloadedTile(tileTask);
                // Only batch downloads advance the batch progress. Display requests don't touch
                // the counters.
                if (tileTask.isPureDownload()) {
                    markBatchTaskDone();
                }

                tileTask.setState(5);
                gpuIOExecutor.submit(tileTask);
                break;

            case 7:
                // remove the corrupt file both from index and the cache
                deleteFromDb(tileTask);
                // The task ends here. The tile is fetched again by the next request that misses it
                // in the cache.
                break;

            case 11:
                // unlocking requested: continue on the db executor
                tileTask.setState(12);
                dbIOExecutor.submit(tileTask);
                break;

            case 12:
                // remove the events locking from the tiles
                unlockTiles(tileTask.getEventLock(), tileTask.getUnlockWaypoints());
                break;

            case 6:
                // download failed: count it in the batch
                if (tileTask.isPureDownload()) {
                    // Failed batch downloads still count as done, so the batch can still reach its
                    // end.
                    downloadBatchFailed++;
                    markBatchTaskDone();
                }
                break;

            case 5:
                // After a failed decode, the task is requeued for deletion, and the overlay checks
                // below still run.
                if (!decodeTile(tileTask)) {
                    tileTask.setState(7);
                    dbIOExecutor.submit(tileTask);
                }
                // Overlays chain on the same GpuTile from zoom 11 up. Layer 0 requests layer 1, or
                // layer 2 if overlay1 is off, and layer 2 requests layer 3. With overlay2 and
                // overlay3 set, a tile goes through layers 0, 2 and 3.
                if (overlay1 && (tileTask.getL() == 0) && (tileTask.getZ() >= 11)) {
                    requestTile(1, tileTask.getZ(), tileTask.getX(), tileTask.getY(), tileTask.getGpuTile());
                } else if (overlay2 && (tileTask.getL() == 0) && (tileTask.getZ() >= 11)) {
                    requestTile(2, tileTask.getZ(), tileTask.getX(), tileTask.getY(), tileTask.getGpuTile());
                } else if (overlay3 && (tileTask.getL() == 2) && (tileTask.getZ() >= 11)) {
                    requestTile(3, tileTask.getZ(), tileTask.getX(), tileTask.getY(), tileTask.getGpuTile());
                }
                break;
        }
    }

    public void recreateDatabase() {
        if (tileProviderDbManager != null) {
            // Deletes the database file, and then initialiseDb opens a fresh one with a new
            // helper.
            tileProviderDbManager.deleteDatabase(QuaneNoApplication.getInstance());
        }

        initialiseDb();
    }

    /**
     * Requests a tile, starting with a storage DB lookup.
     */
    public void requestTile(int l, int z, int x, int y, GpuTile gpuTile) {
        // Starts at state 0 with no event lock. On the caller's thread it only hands the task to
        // the database executor.
        processTask(new TileTask(this, l, z, x, y, 0, gpuTile));
    }

    public void requestTilesUnlocking(int eventLock, List<Point> covering) {
        processTask(new TileTask(this, eventLock, covering));
    }

    /**
     * A stop request resumes the pool, so queued pure downloads reach state 2 and are dropped from
     * the batch. The flag must be cleared again before the next batch can queue anything.
     */
    public void setFlagCachingStopRequested(boolean flagCachingStopRequested) {
        this.flagCachingStopRequested = flagCachingStopRequested;
        if (flagCachingStopRequested) {
            resumeIOExecutor();             // resume in case we were stopped as well and there were some tiles in progress
        }
    }

    public void setOverlay1(boolean overlay1) {
        this.overlay1 = overlay1;
    }

    public void setOverlay2(boolean overlay2) {
        this.overlay2 = overlay2;
    }

    public void setOverlay3(boolean overlay3) {
        this.overlay3 = overlay3;
    }

    public void setWeakMap(Map weakMap) {
        // Each call wraps the given map in a new weak reference.
        this.weakMap = new WeakReference<>(weakMap);
    }

    // adding and removing observers: those calls need to be synchronized with notify
    public synchronized void subscribe(TileProviderObserver observer) {
        // During notification, the change is queued and applied afterwards. Outside notification,
        // an observer already in the list is not added again.
        if (notifying) {
            pendingSubscriptionChanges.add(new SubscriptionChange(SubscriptionChange.ACTION_REGISTER, observer));
        } else if (!observers.contains(observer)) {
            observers.add(observer);
            observersExist = true;
        }
    }

    public synchronized void unsubscribe(TileProviderObserver observer) {
        if (notifying) {
            pendingSubscriptionChanges.add(new SubscriptionChange(SubscriptionChange.ACTION_UNREGISTER, observer));
        } else {
            // Removing the last observer clears observersExist, so notifications stop entirely.
            observers.remove(observer);
            if (observers.size() == 0) {
                observersExist = false;
            }
        }
    }

    public void requestTilesUnlocking(int eventLock) {
        // A null waypoint list unlocks every tile of the event.
        processTask(new TileTask(this, eventLock, null));
    }

    /**
     * processPendingSubscriptionChanges registers for ACTION_REGISTER and unregisters for any
     * other action.
     */
    public static class SubscriptionChange {
        int action;
        TileProviderObserver observer;
        private static final int ACTION_REGISTER = 1;
        private static final int ACTION_UNREGISTER = 2;

        public SubscriptionChange(int action, TileProviderObserver observer) {
            this.action = action;
            this.observer = observer;
        }
    }
}
