/*
 * Opens the usage log database "QuaneNo-Usage.db" once, keeps its writable handle, and creates or
 * upgrades the usagelog table. QuaneNoApplication.getInstance() must already be set when an
 * instance is constructed.
 */
package eu.quaneno.core;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class UsageDbManager {
    private UsageDBHelper dbHelper;
    private final SQLiteDatabase sqLiteDatabase;

    public UsageDbManager() {
        dbHelper = new UsageDBHelper(QuaneNoApplication.getInstance(), "QuaneNo-Usage.db");
        sqLiteDatabase = dbHelper.getWritableDatabase();
    }

    /**
     * After close(), getWritableDatabase() still returns the cached SQLiteDatabase, but that
     * database belongs to the closed helper.
     */
    public void close() {
        dbHelper.close();
        dbHelper = null;
    }

    public SQLiteDatabase getWritableDatabase() {
        return sqLiteDatabase;
    }

    public static class UsageDBHelper extends SQLiteOpenHelper {
        private static final int DATABASE_VERSION = 3;

        public UsageDBHelper(Context context, String db_name) {
            super(context, db_name, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Fresh installs get all columns at once, so onUpgrade() runs only for older files.
            db.execSQL("CREATE TABLE usagelog (time INT,ver INT,uid INT,tag TEXT,message TEXT )");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // each case falls through to the upgrades of the later versions
            switch (oldVersion) {
                // Example: a version 1 file gets uid and then ver, a version 2 file gets only ver,
                // and any other old version throws.
                case 1: {
                    db.execSQL("alter table usagelog add column uid integer");
                    // Existing rows are stamped with the current user id, so UserSettings must
                    // exist during an upgrade from version 1.
                    db.execSQL("update usagelog set uid=" + UserSettings.getInstance().getUserId());
                }
                case 2: {
                    db.execSQL("alter table usagelog add column ver integer");
                }
                break;
                default: {
                    throw new IllegalStateException("onUpgrade() with unknown oldVersion " + oldVersion);
                }
            }
        }
    }
}
