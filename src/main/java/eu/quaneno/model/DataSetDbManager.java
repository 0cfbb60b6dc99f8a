/*
 * Keeps the app's local SQLite schema. A new database gets all seven tables at version 22, and an
 * older one is brought step by step to the same layout. Android's SQLiteOpenHelper calls onCreate
 * when the file has no schema, onUpgrade when its stored version is below 22, and onDowngrade when
 * it is above. onUpgrade first creates the tables that versions below 6 lack, then falls through a
 * switch from the stored version to its end, so each later migration step runs once and in order.
 * The same table layouts are written out in several places and must be kept alike.
 */
package eu.quaneno.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Package-private, so only code in eu.quaneno.model can construct this helper.
 */
class DataSetDbManager extends SQLiteOpenHelper {

    /**
     * name is the database file name given to SQLiteOpenHelper. The file is opened, created or
     * migrated only on the first getReadableDatabase or getWritableDatabase call, not here.
     */
    public DataSetDbManager(final Context context, final String name) {
        // The null cursor factory selects the default cursors. 22 is the schema version stored in
        // the file and compared on each open. Raising it needs a new matching case in onUpgrade,
        // because an oldVersion of 22 would reach default and change nothing.
        super(context, name, null, 22);
    }

    /**
     * Runs once, inside the helper's transaction, for a file with no schema. Its tables should
     * match what onUpgrade leaves, so a column change made here needs the same change in the
     * upgrade path.
     */
    @Override
    public void onCreate(final SQLiteDatabase db) {
        // key is the primary key, so each key holds at most one value, and a plain second insert
        // of the same key fails.
        db.execSQL("CREATE TABLE properties (" +
                "key TEXT," +
                "value TEXT," +
                "PRIMARY KEY (key) " +
                ")");

        db.execSQL("CREATE TABLE events (" +
                "id INTEGER PRIMARY KEY," +
                "sid INT," +
                "todel INT," +
                "changed INT," +
                "name TEXT," +
                "sdate INT," +
                "edate INT," +
                "vis INT," +
                "rm INT," +
                "role INT," +
                "nick TEXT," +
                "draft INT," +
                "active INT," +
                "ver INT," +
                "sver INT," +
                "rsid INT," +
                "rdisp INT," +
                "rdisppar INT," +
                "gpsin INT," +
                "mdist INT," +
                "synin INT " +
                ")");

        db.execSQL("CREATE TABLE tracks (" +
                "id INTEGER PRIMARY KEY," +
                "sid INT," +
                "changed INT," +
                "minDistance INT," +
                "name TEXT," +
                "local INT," +
                "progress INT," +
                "todel INT," +
                "size INT," +
                "s_size INT," +
                "eid INT," +
                "rid INT," +
                "rsid INT," +
                "date INT," +
                "distance REAL," +
                "r_distance REAL," +
                "passed INT," +
                "duration INT " +
                ")");
        // Rows are keyed by the pair (tid, id). The same id may repeat under different tid values
        // but not twice under one tid.
        db.execSQL("CREATE TABLE positions (" +
                "tid INT," +
                "id INT," +
                "x REAL," +
                "y REAL," +
                "t INT," +
                "b REAL," +
                "s REAL," +
                "p REAL," +
                "PRIMARY KEY (tid,id) " +
                ")");

        db.execSQL("CREATE TABLE routes (" +
                "id INTEGER PRIMARY KEY," +
                "sid INT," +
                "oid INT," +
                "pevid INT," +
                "changed INT," +
                "name TEXT," +
                "local INT," +
                "progress INT," +
                "todel INT," +
                "size INT," +
                "s_size INT," +
                "distance REAL," +
                "duration INT," +
                "lrdate INT " +
                ")");
        // Pair-keyed by (rid, id) in the same way as positions, but without the b, s and p
        // columns.
        db.execSQL("CREATE TABLE route (" +
                "rid INT," +
                "id INT," +
                "x REAL," +
                "y REAL," +
                "t INT," +
                "PRIMARY KEY (rid,id) " +
                ")");


        // Keyed by (eri, ri). onUpgrade drops and recreates this table empty for every stored
        // version from 1 to 21.
        db.execSQL("CREATE TABLE messages (" +
                "eri INT," +
                "ri INT," +
                "ui INT," +
                "mri INT," +
                "x INT," +
                "y INT," +
                "t INT," +
                "mt INT," +
                "mc TEXT," +
                "PRIMARY KEY (eri, ri)" +
                ")");
    }

    @Override
    public void onDowngrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        // Opening a file stamped with a version above 22 therefore fails with this exception, and
        // its tables are left untouched.
        throw new UnsupportedOperationException("Not able to downgrade, uninstall/install necessary");
    }

    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        // Only a version-1 file gets properties here. From version 2 on, the table is not created
        // again.
        if (oldVersion == 1) {
            db.execSQL("CREATE TABLE properties (" +
                    "key TEXT," +
                    "value TEXT," +
                    "PRIMARY KEY (key) " +
                    ")");
        }

        // Below version 6 the tables are created whole in their current layout. Such an oldVersion
        // enters the switch only where messages is made, so none of the ALTERs below run on these
        // new tables.
        if (oldVersion < 6 && newVersion >= 6) {
            db.execSQL("CREATE TABLE tracks (" +
                    "id INTEGER PRIMARY KEY," +
                    "sid INT," +
                    "changed INT," +
                    "minDistance INT," +
                    "name TEXT," +
                    "local INT," +
                    "progress INT," +
                    "todel INT," +
                    "size INT," +
                    "s_size INT," +
                    "eid INT," +
                    "rid INT," +
                    "rsid INT," +
                    "date INT," +
                    "distance REAL," +
                    "r_distance REAL," +
                    "passed INT," +
                    "duration INT " +
                    ")");

            db.execSQL("CREATE TABLE routes (" +
                    "id INTEGER PRIMARY KEY," +
                    "sid INT," +
                    "oid INT," +
                    "pevid INT," +
                    "changed INT," +
                    "name TEXT," +
                    "local INT," +
                    "progress INT," +
                    "todel INT," +
                    "size INT," +
                    "s_size INT," +
                    "distance REAL," +
                    "duration INT," +
                    "lrdate INT " +
                    ")");

            // positions and route are dropped before they are created, so any older table of that
            // name is replaced by the current layout and its rows are lost.
            db.execSQL("DROP TABLE IF EXISTS positions");
            db.execSQL("CREATE TABLE positions (" +
                    "tid INT," +
                    "id INT," +
                    "x REAL," +
                    "y REAL," +
                    "t INT," +
                    "b REAL," +
                    "s REAL," +
                    "p REAL," +
                    "PRIMARY KEY (tid,id) " +
                    ")");

            db.execSQL("DROP TABLE IF EXISTS route");
            db.execSQL("CREATE TABLE route (" +
                    "rid INT," +
                    "id INT," +
                    "x REAL," +
                    "y REAL," +
                    "t INT," +
                    "PRIMARY KEY (rid,id) " +
                    ")");

            db.execSQL("CREATE TABLE events (" +
                    "id INTEGER PRIMARY KEY," +
                    "sid INT," +
                    "todel INT," +
                    "changed INT," +
                    "name TEXT," +
                    "sdate INT," +
                    "edate INT," +
                    "vis INT," +
                    "rm INT," +
                    "role INT," +
                    "nick TEXT," +
                    "draft INT," +
                    "active INT," +
                    "ver INT," +
                    "sver INT," +
                    "rsid INT," +
                    "rdisp INT," +
                    "rdisppar INT," +
                    "gpsin INT," +
                    "mdist INT," +
                    "synin INT " +
                    ")");

            // usagelog is only removed. No step creates it again.
            db.execSQL("DROP TABLE IF EXISTS usagelog");
        }

        // Cases fall through so every later migration step runs as well
        switch (oldVersion) {
            // Example: oldVersion 12 runs cases 12 through 15 (display, pevid, the routes rebuild,
            // minDistance), then the messages rebuild, and stops at break. oldVersion 3 skips
            // straight to the messages rebuild.
            case 6:
                // Each case adds only the columns its version lacks. SQLite rejects adding a
                // column that already exists, so a step must run only for versions before it.
                db.execSQL("alter table tracks add column changed int");
            case 7:
                db.execSQL("alter table routes add column changed int");
                db.execSQL("alter table routes add column lrdate int");
            case 8:
                db.execSQL("alter table routes add column oid int");
            case 9:
                db.execSQL("alter table routes add column todel int");
            case 10:
                db.execSQL("alter table tracks add column todel int");
            case 11:
                db.execSQL("alter table events add column todel int");
                db.execSQL("alter table events add column changed int");
                db.execSQL("alter table events add column rdisp int");
                db.execSQL("alter table events add column rdisppar int");
                db.execSQL("alter table events add column gpsin int");
                db.execSQL("alter table events add column mdist int");
                db.execSQL("alter table events add column synin int");
            // display is added here but is left behind by the routes rebuild in case 14, so an
            // upgrade from 12 or 13 ends with no display column.
            case 12:
                db.execSQL("alter table routes add column display int");
            case 13:
                db.execSQL("alter table routes add column pevid int");
            case 14:
                // Foreign-key enforcement is switched off around the rename, copy and drop, and is
                // switched on again after the commit.
                db.execSQL("pragma foreign_keys=off");

                db.execSQL("begin transaction");
                // routes is rebuilt by renaming it, creating the current layout, copying the rows
                // across and dropping the old table. Any column missing from the copy list, such
                // as display, is discarded.
                db.execSQL("alter table routes rename to routes_old");
                db.execSQL("CREATE TABLE routes (" +
                        "id INTEGER PRIMARY KEY," +
                        "sid INT," +
                        "oid INT," +
                        "pevid INT," +
                        "changed INT," +
                        "name TEXT," +
                        "local INT," +
                        "progress INT," +
                        "todel INT," +
                        "size INT," +
                        "s_size INT," +
                        "distance REAL," +
                        "duration INT," +
                        "lrdate INT " +
                        ")");

                // Both column lists name the same 14 columns in the same order, so each old row
                // keeps its id and values.
                db.execSQL("insert into routes (id,sid,oid,pevid,changed,name,local,progress,todel,size,s_size,distance,duration,lrdate) " +
                        "select id,sid,oid,pevid,changed,name,local,progress,todel,size,s_size,distance,duration,lrdate from routes_old");
                // routes_old is dropped only after the copy, so the rows are already in the new
                // table when it goes.
                db.execSQL("drop table routes_old");
                db.execSQL("commit");

                db.execSQL("pragma foreign_keys=on");
            case 15:
                db.execSQL("alter table tracks add column minDistance int");
                // Existing rows get minDistance 10. Without this update they would hold NULL,
                // since the added column has no default.
                db.execSQL("update tracks set minDistance=10");
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
                // Every version below 6 (its other tables made above) and from 16 to 21 ends here.
                // messages is rebuilt empty, so any stored messages are discarded on upgrade.
                db.execSQL("DROP TABLE IF EXISTS messages");
                db.execSQL("CREATE TABLE messages (" +
                        "eri INT," +
                        "ri INT," +
                        "ui INT," +
                        "mri INT," +
                        "x INT," +
                        "y INT," +
                        "t INT," +
                        "mt INT," +
                        "mc TEXT," +
                        "PRIMARY KEY (eri, ri)" +
                        ")");
                // Ends the chain, so every handled version finishes with the messages table
                // rebuilt.
                break;
            // Reached for no oldVersion from 1 to 21, and those are the only values
            // SQLiteOpenHelper passes here while the version is 22.
            default:
                break;
        }
    }
}
