package eu.quaneno.ui.map;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.StatFs;

import eu.quaneno.core.UsageLogger;

import java.io.File;

/**
 * Does db stuff for TileProvider
 * (open, close, find a writable location for the db file, etc)
 */
class TileProviderDbManager {

    private final MapCacheDBHelper dbHelper;
    private final File dbFile;

    /**
     * Class to create tables
     */
    public static class MapCacheDBHelper extends SQLiteOpenHelper {

        public MapCacheDBHelper(Context c, String filename)
        {
            // Schema version 3. Raising it runs onUpgrade on existing files, and only the old
            // versions handled there migrate anything.
            super(c, filename, null, 3);
        }

        @Override
        public void onCreate(SQLiteDatabase db)
        {

            // The primary key allows one tile per (l, z, x, y), so a second insert for the same
            // key conflicts instead of adding a row.
            db.execSQL(
                    "CREATE TABLE tiles ("
                            + "l INTEGER, "
                            + "z INTEGER, "
                            + "x INTEGER, "
                            + "y INTEGER, "
                            + "tile BLOB, "
                            + "PRIMARY KEY (l,z,x,y)"
                            + ");"
            );
            // Records which tiles are locked by which event
            db.execSQL(
                    "CREATE TABLE tileLocks ("
                            + "z INTEGER, "
                            + "x INTEGER, "
                            + "y INTEGER, "
                            + "eventLock INTEGER, "
                            + "PRIMARY KEY (z,x,y,eventLock)"
                            + ");"
                            + "CREATE INDEX locks ON tileLocks (eventLock);"
            );
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldV, int newV)
        {
            // From version 0 or 1, both tables are dropped and rebuilt, so every cached tile is
            // lost. From version 2, only tileLocks is rebuilt and cached tiles stay. Any other old
            // version changes nothing.
            if (oldV == 0 || oldV == 1) {
                db.execSQL("DROP TABLE IF EXISTS tiles");
                db.execSQL("DROP TABLE IF EXISTS tileLocks");
                onCreate(db);
            } else if (oldV == 2) {
                db.execSQL("DROP TABLE IF EXISTS tileLocks");
                db.execSQL(
                        "CREATE TABLE tileLocks ("
                                + "z INTEGER, "
                                + "x INTEGER, "
                                + "y INTEGER, "
                                + "eventLock INTEGER, "
                                + "PRIMARY KEY (z,x,y,eventLock)"
                                + ");"
                                + "CREATE INDEX locks ON tileLocks (eventLock);"
                );
            }
        }
    }

    /**
     * Returns true if folder can be used to store downloaded files.
     * To ensure that files can actually be stored, we try to create a test file.
     */
    private boolean canWriteTo(File folder) {
        boolean success = false;

        // canWrite alone can report true where no file can actually be created, so a real file is
        // created and then removed.
        if (folder.canWrite()) {
            // Create a temporary file to check if option can be used
            String tempFileName = folder.getPath() + File.separator + "___testFile___.txt";
            File tempFile = new File(tempFileName);

            try {
                // createNewFile returns false if the test file is already there, so the check
                // fails in that case. The delete below removes the file for the next call.
                success = tempFile.createNewFile();
            } catch (Exception e) {
                success = false;
            } finally {
                try {
                    // Make always sure to clean up after ourselves
                    tempFile.delete();
                } catch (Exception e) {
                    // ignored
                }
            }
        }

        return success;
    }

    /**
     * Returns the name of the file used for the tile sqlite DB.
     */
    private String getDatabaseFileName(Context context)
    {
        // Entries of getExternalFilesDirs may be null when that storage is not mounted, hence the
        // null checks. A plain name with no folder makes SQLiteOpenHelper place the file in the
        // app's internal database folder.
        String fileName = null;

        // Get all available folders that we can use.
        // The first one is the primary storage folder, the second one,
        // if present, is a secondary (removable) storage folder.
        File[] externalFolders = context.getExternalFilesDirs(null);

        // Prefer the secondary folder
        if (externalFolders.length >= 2
                && externalFolders[1] != null
                && canWriteTo(externalFolders[1]))
        {
            fileName = externalFolders[1].getPath() + File.separator + "QuaneNo-Tiles.db";
        }

        // Otherwise use the primary folder
        if (fileName == null
                && externalFolders.length >= 1
                && externalFolders[0] != null
                && canWriteTo(externalFolders[0]))
        {
            fileName = externalFolders[0].getPath() + File.separator + "QuaneNo-Tiles.db";
        }

        // Default choice is a plain name, placing the DB in the internal app directory
        return fileName != null ? fileName : "QuaneNo-Tiles.db";
    }

    /**
     * Create a new instance of a db manager.
     */
    public TileProviderDbManager(Context context)
    {
        // The storage location is chosen once here, and the helper and dbFile share that path for
        // the life of this object.
        String dbPath = getDatabaseFileName(context);
        dbFile = context.getDatabasePath(dbPath);
        dbHelper = new MapCacheDBHelper(context, dbPath);
    }

    /**
     * Close the sqlite connection
     */
    public void close()
    {
        dbHelper.close();
    }

    /**
     * Delete the DB (including tiles)
     */
    public void deleteDatabase(Context ctx)
    {
        // The path is taken from dbFile, the file this manager opened.
        String dbfile = dbFile.getPath();
        try {
            if (dbFile.delete()) {
                UsageLogger.getInstance().logUsage("tiles", "Deleted DB file " + dbfile);
            } else {
                UsageLogger.getInstance().logUsage("tiles", "Deleting DB file " + dbfile + " did not succeed");
            }
        } catch (Exception e) {
            UsageLogger.getInstance().logUsage("tiles", "Deleting DB file " + dbfile + " did not succeed: " + e.getMessage());
        }
    }

    /**
     * return free space on the disk
     */
    public long getFreeSpace()
    {
        StatFs stat = new StatFs(dbFile.getPath());
        // Uses long multiplication. For example, 1,000,000 free blocks of 4096 bytes give
        // 4,096,000,000 bytes, which is beyond int range.
        return stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
    }

    /**
     * Get the size of the sqlite file for quaneno tiles (but not other sqlite files)
     */
    public long getSizeOnDisk()
    {
        return dbFile.length();
    }

    /**
     * Return sqlite connection.
     */
    public SQLiteDatabase getWritableDatabase()
    {
        // The first call opens or creates the file and runs onCreate or onUpgrade as needed. After
        // close(), a later call opens it again.
        return dbHelper.getWritableDatabase();
    }
}
