/*
 * Stores the app's events, routes, tracks, route points, track points and chat messages in a local
 * SQLite database and rebuilds model objects from it. One lazily created instance opens the
 * writable database once, and initialise() must pick up the current DataSet before the load
 * methods run, because every loaded Event, Route and Track is handed that DataSet. Whole objects
 * are upserted with insert-or-replace, while the update methods rewrite chosen columns of the row
 * found by its local id. The bulk point stores run their inserts and the parent row's size update
 * in one transaction, and the point loaders read points back in the index order they were stored
 * in.
 */
package eu.quaneno.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import eu.quaneno.core.QuaneNoApplication;
import eu.quaneno.plus.Utils;
import eu.quaneno.ui.StatusMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * A wrapper class for functions that manipulate the data model on the database.
 */
public class DataSetDbAdapter {
	/**
	 * Set by getInstance() and reset to null by close(), so the first getInstance() after a close
	 * builds a new adapter and opens the database again.
	 */
	private static DataSetDbAdapter instance = null;

	/**
	 * Opened once in the constructor and used by every query, insert, update and transaction in
	 * this class.
	 */
	private final SQLiteDatabase sqLiteDatabase;
	private DataSetDbManager dbHelper;
	/**
	 * Null until initialise() runs; loadEvents, loadRoutes and loadTracks pass it into each object
	 * they build, so a load before initialise() hands them null.
	 */
	private DataSet dataSet;
	/**
	 * Compiled on the first insertTrackPoint call, reused by every later call, and closed in
	 * close().
	 */
	private SQLiteStatement replaceTrackPointsStatement;

	private DataSetDbAdapter() {
		QuaneNoApplication app = QuaneNoApplication.getInstance();

		// The file name is fixed, so every instance works on the same database file.
		this.dbHelper = new DataSetDbManager(app, "QuaneNo-Trace.db");
		this.sqLiteDatabase = dbHelper.getWritableDatabase();
	}

	public static DataSetDbAdapter getInstance() {
		if (instance == null) {
			instance = new DataSetDbAdapter();
		}

		return instance;
	}

	/**
	 * Sets only the size column of one routes row. storeRoutePoints passes the number of points it
	 * just wrote, so the row matches its stored points. An id that matches no row changes nothing.
	 */
	private void updateRouteSize(int rowLocalId, int newSize) {
		final ContentValues values = new ContentValues();
		values.put("size", newSize);

		final String[] whereArgs = {Integer.toString(rowLocalId)};

		sqLiteDatabase.update("routes", values, "id=?", whereArgs);
	}

	private void updateTrackSize(int rowLocalId, int newSize) {
		final ContentValues values = new ContentValues();
		values.put("size", newSize);

		final String[] whereArgs = {Integer.toString(rowLocalId)};

		sqLiteDatabase.update("tracks", values, "id=?", whereArgs);
	}

	/**
	 * Opens a transaction on this connection that stays open until commitTransaction() ends it.
	 */
	public void beginTransaction() {
		sqLiteDatabase.beginTransaction();
	}

	/**
	 * Delete all data of the "user" from the database.
	 */
	public void clearAll() {
		//@formatter:off
		sqLiteDatabase.delete("positions", null, null);
		// With a null where clause each delete empties its whole table. Track points in positions
		// are cleared here together with the track rows.
		sqLiteDatabase.delete("tracks", null, null);

		// route holds the route points (rid, id, x, y, t), while routes holds one row per route.
		sqLiteDatabase.delete("route", null, null);
		sqLiteDatabase.delete("routes", null, null);

		sqLiteDatabase.delete("events", null, null);

		sqLiteDatabase.delete("messages", null, null);

		sqLiteDatabase.delete("properties", null, null);
		//@formatter:on
	}

	public void close() {
		// The cached statement exists only after a track point has been inserted, hence the null
		// check.
		if (replaceTrackPointsStatement != null) {
			replaceTrackPointsStatement.close();
		}
		dbHelper.close();
		dbHelper = null;
		dataSet = null;
		// Clearing the singleton makes the next getInstance() build a fresh adapter instead of
		// returning this closed one.
		instance = null;
	}

	public void commitTransaction() {
		// Marking the transaction successful before ending it is what makes endTransaction commit.
		// Ending it without this mark rolls the work back.
		sqLiteDatabase.setTransactionSuccessful();
		sqLiteDatabase.endTransaction();
	}

	/**
	 * Delete a ChatMessage from the database.
	 */
	public void deleteChatMessage(ChatMessage mess) {
		// A message row is matched by the pair of its message id (ri) and its event's remote id
		// (eri), the same pair insertOrUpdateChatMessage writes.
		final String[] whereArgs = {Integer.toString(mess.getMessageId()), Integer.toString(mess.getEventRemoteId())};

		sqLiteDatabase.delete("messages", "ri=? AND eri=?", whereArgs);
	}

	/**
	 * Load the RoutePoints of the given Route from the database.
	 */
	public ArrayList<RoutePoint> getRoutePoints(final int localRouteId, final StatusMessage statusMessage) {

		final ArrayList<RoutePoint> rv = new ArrayList<RoutePoint>();
		final String columns[] = {"x", "y", "t"};

		final String[] whereArgs = {Integer.toString(localRouteId)};
		// Ordering by id returns points in the index order that insertRoutePoint stored them
		// under.
		final Cursor c = sqLiteDatabase.query("route", columns, "rid=?", whereArgs, null, null, "id");

		int count = 0;
		RoutePoint point = null;
		while (c.moveToNext()) {
			double x = c.getDouble(0);
			double y = c.getDouble(1);
			long t = c.getLong(2);
			// Each point receives the previously built point, or null for the first, so the list
			// is rebuilt as a chain in stored order.
			point = new RoutePoint(point, x, y, t);
			rv.add(point);
			count++;

			// The count is raised before the check, so progress is reported at 100, 200 and so on.
			// A 250-point route reports 100 and 200, and a null statusMessage skips reporting.
			if (statusMessage != null && count % 100 == 0) {
				statusMessage.setProgress(count);
			}
		}
		c.close();

		return rv;
	}

	/**
	 * Load the TrackPoints of the given Track from the database.
	 * Returns null if the track has no stored points.
	 */
	public ArrayList<TrackPoint> getTrackPoints(final Track track, final StatusMessage statusMessage) {

		final String columns[] = {"x", "y", "t", "b", "s", "p"};

		final String[] whereArgs = {Integer.toString(track.getLocalId())};
		// Rows are filtered by the track's local id and ordered by the index that insertTrackPoint
		// stored as id.
		final Cursor c = sqLiteDatabase.query("positions", columns, "tid=?", whereArgs, null, null, "id");

		// A track with no stored points yields null rather than an empty list, so callers must
		// check for null.
		if (c.getCount() > 0) {

			final ArrayList<TrackPoint> rv = new ArrayList<TrackPoint>();
			int i = 0;

			TrackPoint point = null;
			while (c.moveToNext()) {
				final double x = c.getDouble(0);
				final double y = c.getDouble(1);
				final long t = c.getLong(2);
				final float bearing = c.getFloat(3);
				final float speed = c.getFloat(4);
				final float accuracy = c.getFloat(5);
				point = new TrackPoint(point, x, y, t, bearing, speed, accuracy);

				rv.add(point);

				// The check runs before i is raised, so progress is reported at 0, 100, 200 and so
				// on. statusMessage is used without a null check, so callers must pass one
				// whenever the track has points.
				if (i % 100 == 0) {
					statusMessage.setProgress(i);
				}

				i++;
			}
			c.close();

			return rv;
		} else {
			c.close();
			return null;
		}
	}

	/**
	 * Gets the current DataSet.
	 */
	public void initialise() {
		// Must run before loadEvents, loadRoutes or loadTracks, which hand this DataSet to every
		// object they create.
		this.dataSet = DataSet.getInstance();
	}

	/**
	 * Insert or update a ChatMessage into the database.
	 */
	public void insertOrUpdateChatMessage(ChatMessage mess) {
		final ContentValues values = new ContentValues();
		values.put("eri", mess.getEventRemoteId());
		values.put("ri", mess.getMessageId());
		values.put("ui", mess.getUserId());
		values.put("mri", mess.getMarkerRemoteId());
		values.put("x", mess.getX());
		values.put("y", mess.getY());
		values.put("t", mess.getT());
		values.put("mt", mess.getType());
		values.put("mc", mess.getContent());

		// With CONFLICT_REPLACE, a row that conflicts on a unique key is removed first, so storing
		// the same message again overwrites it instead of failing.
		sqLiteDatabase.insertWithOnConflict("messages", null, values,
				SQLiteDatabase.CONFLICT_REPLACE);
	}

	/**
	 * Insert or update an Event into the database.
	 */
	public void insertOrUpdateEvent(Event event) {
		final ContentValues values = new ContentValues();
		// With local id 0 the id column is left out and SQLite assigns a new row id. With a
		// nonzero id the insert targets that row, and replace overwrites it.
		if (event.getLocalId() != 0) {
			values.put("id", event.getLocalId());
		}

		// Neither changed nor todel is written here. When replace removes a conflicting row, those
		// columns take their column defaults rather than keeping the old values.
		values.put("sid", event.getRemoteId());
		values.put("name", event.getName());
		values.put("active", event.getType());
		values.put("vis", event.getVisibility());
		values.put("draft", event.getEventStatus());
		values.put("sdate", event.getStartDate());
		values.put("edate", event.getEndDate());
		values.put("rsid", event.getRouteRemoteId());
		values.put("rdisp", event.getRouteDisplay());
		values.put("rdisppar", event.getRouteDisplayParam());
		values.put("gpsin", event.getGpsInterval());
		values.put("mdist", event.getMinDistance());
		values.put("synin", event.getSyncInterval());
		values.put("role", event.getUserRole());
		values.put("rm", event.getUserStatus());
		values.put("nick", event.getUserEventNick());
		values.put("ver", event.getVersion());
		values.put("sver", event.getVersionOnServer());

		// insertWithOnConflict returns the new row id, or -1 on error, narrowed to int. Example: a
		// new event with local id 0 gets row id 7, and setLocalIdFromDb(7) means the next call
		// includes id 7 and replaces that row.
		final int rowLocalId = (int) sqLiteDatabase.insertWithOnConflict("events", null, values,
				SQLiteDatabase.CONFLICT_REPLACE);
		if (event.getLocalId() == 0) {
			event.setLocalIdFromDb(rowLocalId);
		}
	}

	/**
	 * Insert or update a Route into the database.
	 */
	public void insertOrUpdateRoute(Route route) {
		final ContentValues values = new ContentValues();
		// Same rule as for events: id 0 leaves the id to SQLite, and any other id replaces the
		// existing row.
		if (route.getLocalId() != 0) {
			values.put("id", route.getLocalId());
		}

		values.put("sid", route.getRemoteId());

		values.put("oid", route.getOwnerId());
		values.put("pevid", route.getParentEventRemoteId());
		values.put("name", route.getName());
		// Booleans are stored as 1 or 0. loadRoutes reads them back by comparing with 1, so any
		// other stored number reads as false.
		values.put("local", (route.isLocal() ? 1 : 0));
		values.put("progress", route.isInConstruction() ? 1 : 0);
		values.put("size", route.getSize());
		values.put("s_size", route.getSizeOnServer());
		values.put("distance", route.getDistance());
		values.put("duration", route.getDuration());
		values.put("lrdate", route.getLastDate());

		// The returned row id, or -1 on error, is only written back to a route that had no local
		// id yet.
		final int rowId = (int) sqLiteDatabase.insertWithOnConflict("routes", null, values,
				SQLiteDatabase.CONFLICT_REPLACE);

		if (route.getLocalId() == 0) {
			route.setLocalIdFromDb(rowId);
		}
	}

	/**
	 * Insert or update a Track into the database.
	 */
	public void insertOrUpdateTrack(Track track) {
		final ContentValues values = new ContentValues();
		// Same upsert rule as routes: id 0 gets a fresh row, while a known id is replaced, which
		// also resets unlisted columns such as changed and todel to their defaults.
		if (track.getLocalId() != 0) {
			values.put("id", track.getLocalId());
		}

		values.put("sid", track.getRemoteId());
		values.put("minDistance", track.getMinDistance());
		values.put("name", track.getName());
		values.put("local", (track.isLocal() ? 1 : 0));
		values.put("progress", (track.isInProgress() ? 1 : 0));
		values.put("size", track.getSize());
		values.put("s_size", track.getSizeOnServer());
		values.put("eid", track.getEventRemoteId());
		// The route is recorded by both its local id (rid) and its remote id (rsid).
		values.put("rid", track.getRouteLocalId());
		values.put("rsid", track.getRouteRemoteId());
		values.put("date", track.getDate());
		values.put("distance", track.getDistance());
		values.put("r_distance", track.getDistanceRoute());
		values.put("passed", track.getRoutePointReached());
		values.put("duration", track.getDuration());

		// The row id is copied back only when the track had local id 0.
		final int rowId = (int) sqLiteDatabase.insertWithOnConflict("tracks", null, values,
				SQLiteDatabase.CONFLICT_REPLACE);

		if (track.getLocalId() == 0) {
			track.setLocalIdFromDb(rowId);
		}
	}

	/**
	 * Insert a RoutePoint into the database.
	 */
	public void insertRoutePoint(int routeLocalId, int index, RoutePoint point) {
		final ContentValues values = new ContentValues();

		values.put("rid", routeLocalId);
		// The point's index becomes its id, which is the order getRoutePoints sorts by. With
		// replace, a row that conflicts on a unique key is overwritten.
		values.put("id", index);
		values.put("x", point.getX());
		values.put("y", point.getY());
		values.put("t", point.getT());

		sqLiteDatabase.insertWithOnConflict("route", null, values,
				SQLiteDatabase.CONFLICT_REPLACE);
	}

	/**
	 * Insert a TrackPoint into the database.
	 */
	public void insertTrackPoint(int trackLocalId, int index, TrackPoint point) {
		// The statement is compiled once and then rebound on each call, avoiding a fresh SQL
		// compile per point.
		if (replaceTrackPointsStatement == null) {
			final String query = "insert or replace into positions (tid,id,x,y,t,b,s,p) values (?,?,?,?,?,?,?,?)";
			replaceTrackPointsStatement = sqLiteDatabase.compileStatement(query);
		}

		// Parameters are 1-based and follow the column list (tid, id, x, y, t, b, s, p). Every
		// call rebinds all eight, so no value carries over from the previous point. Example: index
		// 5 of track 3 binds 3 to tid and 5 to id.
		replaceTrackPointsStatement.bindLong(1, trackLocalId);
		replaceTrackPointsStatement.bindLong(2, index);
		replaceTrackPointsStatement.bindDouble(3, point.getX());
		replaceTrackPointsStatement.bindDouble(4, point.getY());
		replaceTrackPointsStatement.bindLong(5, point.getT());
		replaceTrackPointsStatement.bindDouble(6, point.getBearing());
		replaceTrackPointsStatement.bindDouble(7, point.getSpeed());
		replaceTrackPointsStatement.bindDouble(8, point.getAccuracy());
		// Runs one insert or replace, overwriting a row that conflicts on a unique key.
		replaceTrackPointsStatement.execute();
	}

	/**
	 * Load all ChatMessages of the given Event from the database.
	 */
	public ArrayList<ChatMessage> loadChatMessages(Event currentEvent) {
		// A null event stops here, before any query is built.
		Utils.checkNonNull(currentEvent, "Event cannot be null");

		final ArrayList<ChatMessage> result = new ArrayList<ChatMessage>();

		final String columns[] = {"ri", "ui", "mri", "x", "y", "t", "mt", "mc"};

		final String[] whereArgs = {Integer.toString(currentEvent.getRemoteId())};
		final String orderBy = "t ASC";
		// Only messages of this event's remote id are read, oldest first by t.
		final Cursor c = sqLiteDatabase.query("messages", columns, "eri=?", whereArgs, null, null, orderBy);

		while (c.moveToNext()) {
			final int messageId = c.getInt(0);
			final int userId = c.getInt(1);
			final short markerRemoteId = c.getShort(2);
			final double x = c.getDouble(3);
			final double y = c.getDouble(4);
			final long t = c.getLong(5);
			// The cast keeps the low 8 bits, so a stored 300 would load as 44.
			final byte type = (byte) c.getShort(6);
			final String content = c.getString(7);

			// The event remote id is taken from currentEvent rather than the row, which matches
			// the eri filter.
			result.add(new ChatMessage(true, currentEvent.getRemoteId(), messageId, userId, type, markerRemoteId, x, y, t,
					content));
		}
		c.close();

		return result;
	}

	/**
	 * Load all events from the database.
	 */
	public List<Event> loadEvents() {

		// The order of this array must match the cIdx reads below, one read per column.
		final String[] columns = {"id", "sid", "todel", "changed", "name", "active", "vis", "draft", "sdate", "edate",
				"rsid", "rdisp", "rdisppar", "gpsin", "mdist", "synin", "rm", "role", "nick", "ver", "sver"};

		final String orderBy = "sdate DESC";
		final Cursor events = sqLiteDatabase
				.query("events", columns, null, null, null, null, orderBy);

		final ArrayList<Event> rv = new ArrayList<Event>();

		while (events.moveToNext()) {
			// cIdx restarts at 0 for each row and advances once per read, so adding a column means
			// adding it at the same position in the array and among the reads.
			int cIdx = 0;

			final int localId = events.getInt(cIdx++);
			final int remoteId = events.getInt(cIdx++);
			final int deletedStatus = events.getInt(cIdx++);
			final int changedFlags = events.getInt(cIdx++);
			final String name = events.getString(cIdx++);
			final int type = events.getInt(cIdx++);
			final int visibility = events.getInt(cIdx++);
			final int eventStatus = events.getInt(cIdx++);
			final long startDate = events.getLong(cIdx++);
			final long endDate = events.getLong(cIdx++);
			final int routeRemoteId = events.getInt(cIdx++);
			final int routeDisplay = events.getInt(cIdx++);
			final int routeDisplayParam = events.getInt(cIdx++);
			final int gpsInterval = events.getInt(cIdx++);
			final int minDistance = events.getInt(cIdx++);
			final int syncInterval = events.getInt(cIdx++);
			final int userStatus = events.getInt(cIdx++);
			final int userRole = events.getInt(cIdx++);
			final String userEventNick = events.getString(cIdx++);
			final int version = events.getInt(cIdx++);
			final int versionOnServer = events.getInt(cIdx++);

			// only events whose deleted status is 0 or 1 are loaded
			if (deletedStatus == 0 || deletedStatus == 1) {
				// Rows with any other todel value stay in the table but are skipped. Note the
				// constructor takes userRole before userStatus, although they are read in the
				// order rm, role.
				final Event toEvent = new Event(dataSet, false, localId, remoteId, deletedStatus, changedFlags, name, type,
						visibility, eventStatus, startDate, endDate, routeRemoteId, routeDisplay, routeDisplayParam, gpsInterval,
						minDistance, syncInterval, userRole, userStatus, userEventNick, version, versionOnServer);
				rv.add(toEvent);
			}
		}

		events.close();

		return rv;
	}

	/**
	 * Load all routes from the database.
	 */
	public List<Route> loadRoutes() {

		// The order here must match the cIdx reads that follow. Routes come newest first by
		// lrdate.
		String columns[] = {"id", "sid", "oid", "pevid", "changed", "name", "local", "progress", "s_size", "size",
				"distance", "duration", "lrdate", "todel"};

		String orderBy = "lrdate DESC";
		Cursor routes = sqLiteDatabase.query("routes", columns, null, null, null, null, orderBy);

		final ArrayList<Route> rv = new ArrayList<Route>();

		while (routes.moveToNext()) {
			int cIdx = 0;

			final int localId = routes.getInt(cIdx++);
			final int remoteId = routes.getInt(cIdx++);
			final int ownerId = routes.getInt(cIdx++);
			final int parentEventRemoteId = routes.getInt(cIdx++);
			final int changedFlags = routes.getInt(cIdx++);
			final String name = routes.getString(cIdx++);
			// 1 means true and any other stored value means false, the reverse of the 1/0 written
			// by insertOrUpdateRoute.
			final boolean local = 1 == routes.getInt(cIdx++);
			final boolean inConstruction = 1 == routes.getInt(cIdx++);
			final int sizeOnServer = routes.getInt(cIdx++);
			final int size = routes.getInt(cIdx++);
			final double distance = routes.getDouble(cIdx++);
			final long duration = routes.getLong(cIdx++);
			final long lastDate = routes.getLong(cIdx++);
			final int markToDeleteOnServer = routes.getInt(cIdx++);

			// Like events, only rows whose todel is 0 or 1 are loaded. The todel value is passed
			// into the Route as well.
			if (markToDeleteOnServer == 0 || markToDeleteOnServer == 1) {
				final Route toRoute = new Route(dataSet, true, localId, remoteId, ownerId, parentEventRemoteId, name,
						markToDeleteOnServer, local, inConstruction, changedFlags, size, sizeOnServer, distance, duration, lastDate);

				rv.add(toRoute);
			}
		}

		routes.close();

		return rv;
	}

	/**
	 * Load all tracks from the database.
	 */
	public List<Track> loadTracks() {

		// The order here must match the cIdx reads that follow. Tracks come newest first by date.
		String columns[] = {"id", "sid", "changed", "minDistance", "name", "local", "progress", "s_size", "eid", "rid",
				"rsid", "size", "date", "distance", "r_distance", "passed", "duration", "todel"};

		String orderBy = "date DESC";
		Cursor tracks = sqLiteDatabase.query("tracks", columns, null, null, null, null, orderBy);

		final ArrayList<Track> rv = new ArrayList<Track>();

		while (tracks.moveToNext()) {
			int cIdx = 0;

			final int localId = tracks.getInt(cIdx++);
			final int remoteId = tracks.getInt(cIdx++);
			final int changedFlags = tracks.getInt(cIdx++);
			final int minDistance = tracks.getInt(cIdx++);
			String name = tracks.getString(cIdx++);
			// An empty stored name is normalised to null, so loaded names are either null or
			// non-empty.
			if (name != null && name.length() == 0) {
				name = null;
			}

			final boolean local = 1 == tracks.getInt(cIdx++);
			final boolean inProgress = 1 == tracks.getInt(cIdx++);
			final int sizeOnServer = tracks.getInt(cIdx++);
			final int eventRemoteId = tracks.getInt(cIdx++);
			final int routeLocalId = tracks.getInt(cIdx++);
			final int routeRemoteId = tracks.getInt(cIdx++);
			final int size = tracks.getInt(cIdx++);
			final long date = tracks.getLong(cIdx++);
			final double distance = tracks.getDouble(cIdx++);
			final double distanceRoute = tracks.getDouble(cIdx++);
			final int routePointReached = tracks.getInt(cIdx++);
			final long duration = tracks.getLong(cIdx++);
			final int markToDeleteOnServer = tracks.getInt(cIdx++);

			// Only rows whose todel is 0 or 1 become Track objects.
			if (markToDeleteOnServer == 0 || markToDeleteOnServer == 1) {

				final Track totrack = new Track(dataSet, true, localId, remoteId, minDistance, name, markToDeleteOnServer, local,
						inProgress, changedFlags, size, sizeOnServer, date, distance, duration, routeLocalId, routeRemoteId,
						routePointReached, distanceRoute, eventRemoteId);

				rv.add(totrack);
			}
		}

		tracks.close();

		return rv;
	}

	/**
	 * Store all RoutePoints of the given Route in the database.
	 */
	public void storeRoutePoints(Route route, StatusMessage statusMessage) {
		// statusMessage is optional here. When present, its maximum is the route's point count.
		if (statusMessage != null) {
			statusMessage.setText("Storing route to local database");
			statusMessage.setMax(route.getSize());
		}

		int rLocalId = route.getLocalId();

		// All point inserts and the size update are committed together by commitTransaction.
		beginTransaction();
		final int len = route.getSize();
		for (int i = 0; i < len; i++) {
			insertRoutePoint(rLocalId, i, route.getPoint(i));

			// Progress is reported at i = 0, 100, 200 and so on. A 250-point route reports 0, 100
			// and 200.
			if (statusMessage != null && i % 100 == 0) {
				statusMessage.setProgress(i);
				statusMessage.setText("Storing to local database: " + i + " points stored");
			}
		}
		// The size column is set to the number of points just written, len.
		updateRouteSize(rLocalId, len);
		commitTransaction();
	}

	/**
	 * Store all TrackPoints of the given Track in the database.
	 */
	public void storeTrackPoints(Track track) {
		int tLocalId = track.getLocalId();
		// Same transaction shape as storeRoutePoints, but with no progress reporting. Points are
		// written through the cached statement.
		beginTransaction();
		final int len = track.getSize();
		for (int i = 0; i < len; i++) {
			insertTrackPoint(tLocalId, i, track.getPoint(i));
		}
		updateTrackSize(tLocalId, len);
		commitTransaction();
	}

	/**
	 * Update the changed flags of an Event in the database.
	 */
	public void updateEventChangedFlags(Event event) {
		// Like every update method below, this writes only the named columns of the row whose id
		// equals the object's local id. An object whose local id is not in the table changes
		// nothing.
		final ContentValues values = new ContentValues();
		values.put("changed", event.getChangedFlags());

		final String[] whereArgs = {Integer.toString(event.getLocalId())};

		sqLiteDatabase.update("events", values, "id=?", whereArgs);
	}

	/**
	 * Update the deleted status of an Event in the database.
	 */
	public void updateEventDeletedStatus(Event event) {
		final ContentValues values = new ContentValues();
		// loadEvents keeps only rows whose todel is 0 or 1, so storing any other value hides the
		// event from the next load while keeping its row.
		values.put("todel", event.getDeletedStatus());

		final String[] whereArgs = {Integer.toString(event.getLocalId())};

		sqLiteDatabase.update("events", values, "id=?", whereArgs);
	}

	/**
	 * Update some Event metadata of an Event in the database. This includes
	 * 
	 * <ul>
	 * <li>userStatus</li>
	 * <li>userRole</li>
	 * <li>changedFlags</li>
	 * </ul>
	 */
	public void updateEventMetadata(Event event) {
		final ContentValues values = new ContentValues();
		values.put("rm", event.getUserStatus());
		values.put("role", event.getUserRole());
		// changed is written together with the user fields, so the flags stay in step with them.
		values.put("changed", event.getChangedFlags());

		final String[] whereArgs = {Integer.toString(event.getLocalId())};

		sqLiteDatabase.update("events", values, "id=?", whereArgs);
	}

	/**
	 * Update the remote id of an Event in the database.
	 */
	public void updateEventRemoteId(Event event) {
		final ContentValues values = new ContentValues();
		// Only sid changes. Chat message rows keep the eri they were stored with, which was the
		// event's remote id at that time.
		values.put("sid", event.getRemoteId());

		final String[] whereArgs = {Integer.toString(event.getLocalId())};

		sqLiteDatabase.update("events", values, "id=?", whereArgs);
	}

	/**
	 * Update the changed flags of a Route in the database.
	 */
	public void updateRouteChangedFlags(Route route) {
		final ContentValues values = new ContentValues();
		// Writes only the changed column of the route row.
		values.put("changed", route.getChangedFlags());

		final String[] whereArgs = {Integer.toString(route.getLocalId())};

		sqLiteDatabase.update("routes", values, "id=?", whereArgs);
	}

	/**
	 * Update the deleted status of an Route in the database.
	 */
	public void updateRouteDeletedStatus(Route route) {
		final ContentValues values = new ContentValues();
		// Any todel value other than 0 or 1 leaves the route out of loadRoutes.
		values.put("todel", route.getDeletedStatus());

		final String[] whereArgs = {Integer.toString(route.getLocalId())};

		sqLiteDatabase.update("routes", values, "id=?", whereArgs);
	}

	/**
	 * Update some Route metadata of a Route in the database. This includes
	 * 
	 * <ul>
	 * <li>isInConstruction</li>
	 * <li>size</li>
	 * <li>lastDate</li>
	 * <li>distance</li>
	 * <li>duration</li>
	 * <li>changedFlags</li>
	 * </ul>
	 */
	public void updateRouteMetadata(Route route) {
		final ContentValues values = new ContentValues();
		// Stored as 1 or 0, read back by loadRoutes by comparing with 1.
		values.put("progress", (route.isInConstruction() ? 1 : 0));
		values.put("size", route.getSize());
		values.put("lrdate", route.getLastDate());
		values.put("distance", route.getDistance());
		values.put("duration", route.getDuration());
		values.put("changed", route.getChangedFlags());

		final String[] whereArgs = {Integer.toString(route.getLocalId())};

		sqLiteDatabase.update("routes", values, "id=?", whereArgs);
	}

	/**
	 * Update the name of a Route in the database.
	 */
	public void updateRouteName(Route route) {
		final ContentValues values = new ContentValues();
		values.put("name", route.getName());
		// The name and the changed flags are written in one update.
		values.put("changed", route.getChangedFlags());

		final String[] whereArgs = {Integer.toString(route.getLocalId())};

		sqLiteDatabase.update("routes", values, "id=?", whereArgs);
	}

	/**
	 * Update the parent event id of a Route in the database.
	 */
	public void updateRouteParentEventId(Route route) {
		final ContentValues values = new ContentValues();
		// Sets only pevid, the parent event's remote id.
		values.put("pevid", route.getParentEventRemoteId());

		final String[] whereArgs = {Integer.toString(route.getLocalId())};

		sqLiteDatabase.update("routes", values, "id=?", whereArgs);
	}

	/**
	 * Update the remote id of a Route in the database.
	 */
	public void updateRouteRemoteId(Route route) {
		final ContentValues values = new ContentValues();
		// Only the route row changes. Tracks keep the rsid that was stored with them.
		values.put("sid", route.getRemoteId());

		final String[] whereArgs = {Integer.toString(route.getLocalId())};

		sqLiteDatabase.update("routes", values, "id=?", whereArgs);
	}

	/**
	 * Update the size on the server of a Route in the database.
	 */
	public void updateRouteSizeOnServer(Route route) {
		final ContentValues values = new ContentValues();
		// Sets only s_size. The local size column is left as it is.
		values.put("s_size", route.getSizeOnServer());

		final String[] whereArgs = {Integer.toString(route.getLocalId())};

		sqLiteDatabase.update("routes", values, "id=?", whereArgs);
	}

	/**
	 * Update some Route metadata of a Route in the database. This includes
	 * 
	 * <ul>
	 * <li>distance</li>
	 * <li>duration</li>
	 * </ul>
	 */
	public void updateRouteSummary(Route route) {
		final ContentValues values = new ContentValues();
		// Writes only distance and duration.
		values.put("distance", route.getDistance());
		values.put("duration", route.getDuration());

		final String[] whereArgs = {Integer.toString(route.getLocalId())};

		sqLiteDatabase.update("routes", values, "id=?", whereArgs);
	}

	/**
	 * Update the changed flags of a Track in the database.
	 */
	public void updateTrackChangedFlags(Track track) {
		final ContentValues values = new ContentValues();
		// Writes only the changed column of the track row.
		values.put("changed", track.getChangedFlags());

		final String[] whereArgs = {Integer.toString(track.getLocalId())};

		sqLiteDatabase.update("tracks", values, "id=?", whereArgs);
	}

	/**
	 * Update the deleted status of an Track in the database.
	 */
	public void updateTrackDeletedStatus(Track track) {
		final ContentValues values = new ContentValues();
		// Any todel value other than 0 or 1 leaves the track out of loadTracks.
		values.put("todel", track.getDeletedStatus());

		final String[] whereArgs = {Integer.toString(track.getLocalId())};

		sqLiteDatabase.update("tracks", values, "id=?", whereArgs);
	}

	/**
	 * Update some Track metadata of a Track in the database. This includes
	 * 
	 * <ul>
	 * <li>isInProgress</li>
	 * <li>size</li>
	 * <li>eventRemoteId</li>
	 * <li>routeLocalId</li>
	 * <li>routeRemoteId</li>
	 * <li>date</li>
	 * <li>distance</li>
	 * <li>distanceRoute</li>
	 * <li>duration</li>
	 * <li>changedFlags</li>
	 * </ul>
	 */
	public void updateTrackMetadata(Track track) {
		final ContentValues values = new ContentValues();
		// Stored as 1 or 0, read back by loadTracks by comparing with 1.
		values.put("progress", (track.isInProgress() ? 1 : 0));
		values.put("size", track.getSize());
		values.put("eid", track.getEventRemoteId());
		values.put("rid", track.getRouteLocalId());
		values.put("rsid", track.getRouteRemoteId());
		values.put("date", track.getDate());
		values.put("distance", track.getDistance());
		values.put("r_distance", track.getDistanceRoute());
		values.put("duration", track.getDuration());
		values.put("changed", track.getChangedFlags());

		final String[] whereArgs = {Integer.toString(track.getLocalId())};

		sqLiteDatabase.update("tracks", values, "id=?", whereArgs);
	}

	/**
	 * Update the "minDistance" of a Track in the database.
	 */
	public void updateTrackMinDistance(Track track) {
		final ContentValues values = new ContentValues();
		// minDistance and the changed flags are written in one update.
		values.put("minDistance", track.getMinDistance());
		values.put("changed", track.getChangedFlags());

		final String[] whereArgs = {Integer.toString(track.getLocalId())};

		sqLiteDatabase.update("tracks", values, "id=?", whereArgs);
	}

	/**
	 * Update the name of a Track in the database.
	 */
	public void updateTrackName(Track track) {
		final ContentValues values = new ContentValues();
		// An empty name written here is loaded back as null by loadTracks.
		values.put("name", track.getName());
		values.put("changed", track.getChangedFlags());

		final String[] whereArgs = {Integer.toString(track.getLocalId())};

		sqLiteDatabase.update("tracks", values, "id=?", whereArgs);
	}

	/**
	 * Update the remote id of a Track in the database.
	 */
	public void updateTrackRemoteId(Track track) {
		final ContentValues values = new ContentValues();
		// Only sid changes. Other columns of the row keep their values.
		values.put("sid", track.getRemoteId());

		final String[] whereArgs = {Integer.toString(track.getLocalId())};

		sqLiteDatabase.update("tracks", values, "id=?", whereArgs);
	}

	/**
	 * Update the size on the server of a Track in the database.
	 */
	public void updateTrackSizeOnServer(Track track) {
		final ContentValues values = new ContentValues();
		// Sets only s_size, leaving the local size column as it is.
		values.put("s_size", track.getSizeOnServer());

		final String[] whereArgs = {Integer.toString(track.getLocalId())};

		sqLiteDatabase.update("tracks", values, "id=?", whereArgs);
	}

}
