package opl.tnt.donate.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.location.Location;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import opl.tnt.donate.MyStops;
import opl.tnt.donate.model.Direction;
import opl.tnt.donate.model.Route;
import opl.tnt.donate.model.Stop;
import opl.tnt.donate.nearby.Approximator;
import opl.tnt.donate.nearby.GeoCoordinate;
import opl.tnt.donate.stoplist.Item;
import opl.tnt.donate.stoplist.SectionItem;
import opl.tnt.donate.util.corruptdata.CorruptRouteException;

/*
 * Class that interfaces with the database containing the TTC data.
 */
public class DataHelper {
	/**
	 * Control which DB Method to use!
	 */
	public static boolean USE_OLD_DB_METHOD = false;
	public static final String DATABASE_NAME = "textc.db";

	private static final String TABLE_NAME = "stops";
	private static final String TABLE_ROUTES = "routes";
	/**
	 * In this table, "tag" is the stop's own tag and "stop_tag" holds the route tag, as
	 * insertStop(Stop) binds it.
	 */
	private static final String TABLE_STOPS = "stopss";
	private static final String TABLE_FAVS = "favourites";
	private static final String TABLE_DIRECTIONS = "directions";
	private static final String INSERT = "insert into " + TABLE_NAME
			+ "(stop_id, name, code) values (?, ?, ?)";

	private static final String INSERT_ROUTE = "insert into "
			+ TABLE_ROUTES
			+ "(tag, title, lat1, lon1, lat2, lon2) values (?, ?, ?, ?, ?, ?)";
	private static final String INSERT_STOP = "insert into " + TABLE_STOPS
			+ "(tag, title, lat, lon, stopId, code, direction, stop_tag, directionDetailed) "
			+ "values (?, ?, ?, ?, ?, ?, ?, ?, ?)";
	static final String HAS_ALL_ROUTES = "SELECT count(*) FROM routes;";
	static final int NUM_ROUTES_SUPPOSED = 178;

	private static final String INSERT_DIRECTION = "insert into "
			+ TABLE_DIRECTIONS
			+ "(tag, title, name, stops, routeTag) values (?, ?, ?, ?, ?)";

	private static final String INSERT_FAV = "insert into " + TABLE_FAVS
			+ "(stopId, customName, stop_tag, usesPreciseStopCode, dirDetailedNet) values (?, ?, ?, ?, ?)";
	private static final String TABLE_VERSION = "version";
	private static final String INSERT_VERSION = "insert into " + TABLE_VERSION
			+ "(versionNumber, id) values (?, ?)";
	/**
	 * Raising this number triggers onUpgrade on existing installs, which replaces the file.
	 */
	private static final int DATABASE_VERSION = 2;
	public static final String MY_DB_VERSION = "161";

	private static Context context; // for database access

	private SQLiteStatement insertStmt;
	private SQLiteStatement insertRouteStmt;
	private SQLiteStatement insertStopStmt;
	private SQLiteStatement insertFavStmt;
	private SQLiteStatement insertDirStmt;
	private OpenHelper openHelper;
	/**
	 * This is shared by all instances. Each new DataHelper and each openDataBase() call replaces
	 * it.
	 */
	public static SQLiteDatabase db;
	private static String DB_PATH = "/data/data/" + Constants.APP_PACKAGE_CURRENT
			+ "/databases/"; // folder holding the app's database file
	private static DataHelper thisDH = null;

	/**
	 * Convenience method called from other calsses in the program to ensure we
	 * only ever have one copy of the data helper.
	 */
	public static void initIfRequired(Context con) {
		if(Util.dh != null){
			return; 
		}
		Util.dh = new DataHelper(con);
	}

	/**
	 * Constructor
	 * 
	 * @param con
	 */
	public DataHelper(Context con) {
		// thisDH and context must be set before the OpenHelper opens the database, because
		// onUpgrade runs inside getWritableDatabase and calls thisDH.copyDataBase(), which reads
		// context. The handle onUpgrade opens on the copied file is kept, not the one on the deleted file.
		thisDH = this;
		context = con;
		openHelper = new OpenHelper(context, this);
		SQLiteDatabase opened = openHelper.getWritableDatabase();
		if (!openHelper.replaced) db = opened;
		try {
			// When the flag is false, no insert statements or InsertHelpers exist, so insertStop(Stop),
			// insertRoute and insertDirection work only on a helper built while the flag was true.
			if (USE_OLD_DB_METHOD) {
				this.insertStmt = db.compileStatement(INSERT);
				this.insertRouteStmt = db.compileStatement(INSERT_ROUTE);
				this.insertStopStmt = db.compileStatement(INSERT_STOP);
				this.insertDirStmt = db.compileStatement(INSERT_DIRECTION);

				ihInsertStop = new DatabaseUtils.InsertHelper(db, TABLE_STOPS);
				tagCol = ihInsertStop.getColumnIndex("tag");
				titleCol = ihInsertStop.getColumnIndex("title");
				latCol = ihInsertStop.getColumnIndex("lat");
				lonCol = ihInsertStop.getColumnIndex("lon");
				stopIdCol = ihInsertStop.getColumnIndex("stopId");
				codeCol = ihInsertStop.getColumnIndex("code");
				directionCol = ihInsertStop.getColumnIndex("direction");
				stop_tagCol = ihInsertStop.getColumnIndex("stop_tag");
				dirDetailedCol = ihInsertStop
						.getColumnIndex("directionDetailed");

				ihInsertRoute = new DatabaseUtils.InsertHelper(db, TABLE_ROUTES);
				routeTagCol = ihInsertRoute.getColumnIndex("tag");
				routeTitleCol = ihInsertRoute.getColumnIndex("title");
				routeLatCol1 = ihInsertRoute.getColumnIndex("lat1");
				routeLonCol1 = ihInsertRoute.getColumnIndex("lon1");
				routeLatCol2 = ihInsertRoute.getColumnIndex("lat2");
				routeLonCol2 = ihInsertRoute.getColumnIndex("lon2");

				ihInsertDir = new DatabaseUtils.InsertHelper(db, TABLE_DIRECTIONS);
				dirTagCol = ihInsertDir.getColumnIndex("tag");
				dirTitleCol = ihInsertDir.getColumnIndex("title");
				nameCol = ihInsertDir.getColumnIndex("name");
				stopsCol = ihInsertDir.getColumnIndex("stops");
				dirUseForUI = ihInsertDir.getColumnIndex("useForUI");
				routeTagDirCol = ihInsertDir.getColumnIndex("routeTag");
			}
		} catch (Exception e) {
			Log.e("datahelper constructer", e.toString(), e);
		}
	}

	/**
	 * Inserts a value into the DB, automatically, format params.
	 * 
	 * @param id
	 * @param name
	 * @param code
	 */
	public long insertStop(String id, String name, String code) {
		if (id == null) {
			id = "";
		}

		if (name == null) {
			name = "";
		}

		if (code == null) {
			code = "";
		}
		// Nulls become empty strings because SQLiteStatement.bindString rejects null.
		this.insertStmt = db.compileStatement(INSERT);
		this.insertStmt.bindString(1, id);
		this.insertStmt.bindString(2, name);
		this.insertStmt.bindString(3, code);
		return this.insertStmt.executeInsert();
	}

	/**
	 * Deletes all entries in the DB.
	 */
	public void deleteAll() {
		// Favourites, directions and the version row are left as they are.
		db.delete(TABLE_NAME, null, null);
		db.delete(TABLE_ROUTES, null, null);
		db.delete(TABLE_STOPS, null, null);
	}

	/**
	 * Selects all the stop IDs in the DB as a list
	 */
	public List<String> selectAll() {
		List<String> list = new ArrayList<String>();
		Cursor cursor = db
				.query(TABLE_NAME,
						new String[] { "stop_id", "name", "code" },
						null,
						null,
						null, null, "name desc");
		if (cursor.moveToFirst()) {
			do {
				list.add(cursor.getString(0));
			} while (cursor.moveToNext());
		}
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
		return list;
	}

	/**
	 * Selects a list of all the stops in the DB.
	 */
	public List<Stop> selectAllStops() {
		List<Stop> list = new ArrayList<Stop>();
		Cursor cursor = db
				.query(TABLE_NAME,
						new String[] { "stop_id", "name", "code" },
						null,
						null,
						null, null, "name desc");
		if (cursor.moveToFirst()) {
			do {
				Stop stop = new Stop(cursor.getString(0), cursor.getString(1),
						cursor.getString(2));
				list.add(stop);
			} while (cursor.moveToNext());
		}
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
		return list;
	}

	/**
	 * Gets the number of stops on the given route, -1 on failure.
	 */
	public int getStopCount(String routeTag) {
		Cursor cursor = null;
		int count = -1;
		try {
			// stop_tag holds the route tag. A null routeTag is bound as the text "null".
			cursor = db.rawQuery("select count(*) from " + TABLE_STOPS
					+ " where stop_tag=?", new String[] { String.valueOf(routeTag) });
			cursor.moveToFirst();
			count = cursor.getInt(0);
			cursor.close();
		} catch (Exception e) {
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return count;
	}

	/**
	 * Gets a list of all the routes stored in the database.
	 * 
	 * @throws NoEntriesDBException
	 */
	public List<Route> selectAllRoutes() throws NoEntriesDBException {
		List<Route> list = new ArrayList<Route>();
		// Tags sort by numeric value, so "7" comes before "29". Tags with no leading digits cast
		// to 0 and come first.
		Cursor cursor = db.query(TABLE_ROUTES, new String[] { "tag", "title" },
				null, null, null, null, "cast(tag as INTEGER)");
		try {
			if (cursor.moveToFirst()) {
				do {
					String currRoute = cursor.getString(0);
					try {
						Integer.parseInt(currRoute);
						addRouteToList(list, cursor, currRoute); 
					} catch (Exception e) {
						addRouteToList(list, cursor, currRoute);
					}
				} while (cursor.moveToNext());
			} else {
				// The catch below also catches this throw, so an empty table also replaces Util.dh
				// before the exception reaches the caller.
				throw new NoEntriesDBException(
						"No entries found in database. Please go to menu and press update TTC info.");
			}

			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		} catch (Exception e) {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			try {
				Util.dh = new DataHelper(context);
			} catch (Exception ex) {
				CrashReporter.report(ex);
			}
			List<Route> newList = new ArrayList<Route>();
			Route newRoute = new Route();
			newRoute.setTag("Corrupted DB - Reinstall app or download TTC data manually");
			newRoute.setTitle("Corrupted DB - Reinstall app or download TTC data manually");
			newList.add(newRoute);
			throw new NoEntriesDBException(
					"No entries found in database. Please go to menu and press update TTC info.");
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}

		return list;
	}

	/**
	 * Utility method to add a route to the list
	 * 
	 * @param list
	 * @param cursor
	 * @param currRoute
	 */
	private void addRouteToList(List<Route> list, Cursor cursor,
			String currRoute) {
		Route route = new Route();
		route.setTag(currRoute);
		route.setTitle(cursor.getString(1));
		list.add(route);
	}

	/**
	 * Returns the first real direction of a stop on the route, or "nodir".
	 */
	public String getDirectionOfRoute(Route route) {
		if (route != null) {
			String[] args = { route.getTag() };
			Cursor cursor = db.query(
					TABLE_STOPS,
					new String[] { "tag", "title", "lat", "lon", "stopId",
							"code", "direction", "stop_tag",
							"directionDetailed" }, "stop_tag=?", args, null,
					null, null);
			if (cursor.moveToFirst()) {
				do {
					String direction = cursor.getString(6);
					direction = direction.trim();
					// Direction values are trimmed before the comparison. A route with no stops,
					// or only "no direction" stops, gives "nodir".
					if (direction.compareTo("no direction") != 0) {
						cursor.close();
						return direction;
					}
				} while (cursor.moveToNext());
			}
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return "nodir";
	}

	/**
	 * Selects all stops with the given direction on the given route.
	 * 
	 * @param direction
	 *            the direction
	 * @param routeTag
	 *            the route tag
	 */
	public List<Stop> selectStopsOnDirection(String direction, String routeTag) {
		List<Stop> list = new ArrayList<Stop>();
		String[] args = { routeTag, direction };
		Cursor cursor = db.query(
				TABLE_STOPS,
				new String[] { "tag", "title", "lat", "lon", "stopId", "code",
						"direction", "stop_tag", "directionDetailed" },
				"stop_tag=? and direction=?", args, null, null, null);
		if (cursor.moveToFirst()) {
			do {
				Stop stop = new Stop();
				stop.setTag(cursor.getString(0));
				stop.setName(cursor.getString(1));
				stop.setLat(cursor.getString(2));
				stop.setLon(cursor.getString(3));
				stop.setStopId(cursor.getString(4));
				stop.setCode(cursor.getString(5));
				stop.setDirection(cursor.getString(6));
				stop.setRouteTag(cursor.getString(7));
				stop.setDirectionDetailed(cursor.getString(8));
				list.add(stop);
			} while (cursor.moveToNext());
		}
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
		return list;
	}

	/**
	 * For a stopid get the routeids of all the routes to which it belongs.
	 * 
	 * @param stopID
	 * @param routeTag
	 *            -> The route tag we're currently on - don't include this in
	 *            the results - can be NULL
	 */
	public ArrayList<String> selectRoutesOnStopID(String stopID, String routeTag) {
		ArrayList<String> foundRoutes = new ArrayList<String>();
		try {
			// An empty stop id returns just the given route tag, even if it is null. A null stop
			// id throws inside the try and gives an empty list.
			if (stopID.equals("")) {
				// Special case - if stopID is empty we add the routetag
				// passed in.
				foundRoutes.add(routeTag);
			} else {
				String query = "select distinct stop_tag from " + TABLE_STOPS
						+ " where stopId = ?;";
				Cursor cursor = db.rawQuery(query, new String[] { stopID });
				if (cursor.moveToFirst()) {
					if (cursor.moveToFirst()) {
						do {
							String routeStop = cursor.getString(0);
							if (routeTag == null
									|| !routeTag.equals(routeStop)) {
								foundRoutes.add(routeStop);
							}
						} while (cursor.moveToNext());
					}
				}
				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
				}

			}

		} catch (Exception e) {
		}

		return foundRoutes;
	}

	/**
	 * Gets all the stops with the given stop id.
	 */
	public ArrayList<Stop> selectStopsOnStopID(String stopID) {
		ArrayList<Stop> foundStops = new ArrayList<Stop>();

		String[] args = { stopID };
		Cursor cursor = db.query(
				TABLE_STOPS,
				new String[] { "tag", "title", "lat", "lon", "stopId", "code",
						"direction", "stop_tag", "directionDetailed" },
				"stopId=?", args, null, null, null);
		if (cursor.moveToFirst()) {
			do {
				Stop stop = new Stop();
				stop.setTag(cursor.getString(0));
				stop.setName(cursor.getString(1));
				stop.setLat(cursor.getString(2));
				stop.setLon(cursor.getString(3));
				stop.setStopId(cursor.getString(4));
				stop.setCode(cursor.getString(5));
				stop.setDirection(cursor.getString(6));
				stop.setRouteTag(cursor.getString(7));
				stop.setDirectionDetailed(cursor.getString(8));
				foundStops.add(stop);
			} while (cursor.moveToNext());
		}
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}

		return foundStops;
	}

	/**
	 * Gets all the stops with the given stop id. Same as above - however the
	 * stop id is compared as an integer. Returns null on failure.
	 */
	public ArrayList<Stop> selectStopsOnStopIDByInt(String stopID) {
		try {
			ArrayList<Stop> foundStops = new ArrayList<Stop>();

			String[] args = { stopID };
			// The CAST gives integer affinity, so the bound text is compared as a number. For
			// example, "0123" matches a stored "123". Returns null on failure and an empty list on
			// no match.
			Cursor cursor = db.query(
					TABLE_STOPS,
					new String[] { "tag", "title", "lat", "lon", "stopId",
							"code", "direction", "stop_tag",
							"directionDetailed" }, "cast(stopId as integer)=?",
					args, null, null, null);
			if (cursor.moveToFirst()) {
				do {
					Stop stop = new Stop();
					stop.setTag(cursor.getString(0));
					stop.setName(cursor.getString(1));
					stop.setLat(cursor.getString(2));
					stop.setLon(cursor.getString(3));
					stop.setStopId(cursor.getString(4));
					stop.setCode(cursor.getString(5));
					stop.setDirection(cursor.getString(6));
					stop.setRouteTag(cursor.getString(7));
					stop.setDirectionDetailed(cursor.getString(8));
					foundStops.add(stop);
				} while (cursor.moveToNext());
			}
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}

			return foundStops;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Returns whether there are any favourited stops.
	 */
	public boolean isThereFavs() {
		try {
			// Only favourites that still join to a stopss row on stop id and route count.
			String query = "SELECT * FROM " + TABLE_STOPS
					+ " stops INNER JOIN " + TABLE_FAVS + " favs "
					+ " ON stops.stopId=favs.stopId and stops.stop_tag=favs.stop_tag order by direction;";
			Cursor cursor = db.rawQuery(query, null);
			boolean ret = cursor.moveToFirst();

			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}

			return ret;
		} catch (Exception e) {
			return false;
		}

	}

	/**
	 * Select fav stops (but sorted).
	 */
	public ArrayList<Stop> selectFavStops(String order, Location userLoc) {
		CrashReporter.log("Trying to query favs.");
		ArrayList<Stop> favStops = new ArrayList<Stop>();
		try {
			favStops = _selectFavStops(order, userLoc, favStops, false);
		} catch (Exception e) {
			CrashReporter.report(e);
			try {
				// The second attempt uses the stop's own direction columns, for files where
				// reading the favourites direction fails.
				favStops = _selectFavStops(order, userLoc, new ArrayList<Stop>(), true);
			} catch (Exception e1) {
				CrashReporter.log("Trying again to query favs.");
				CrashReporter.report(e1);
			}
		}
		if (favStops != null) {
			MyStops.NUM_FAVS = favStops.size();
		}
		return favStops;
	}

	private ArrayList<Stop> _selectFavStops(String order, Location userLoc,
			ArrayList<Stop> favStops, boolean oldWay) throws Exception {
		Cursor cursor = null;
		try {
			// The order value goes into the SQL text as it is, so it must be a valid ORDER BY term
			// for this join. Null or empty means "direction".
			order = order == null || order.compareTo("") == 0 ? "direction"
					: order;
			boolean isOrderingByDist = false;
			if (order.toLowerCase().compareTo(
					Util.SORT_BY_DISTANCE) == 0) {
				order = "direction";
				isOrderingByDist = true;
			}
			// The join matches on stopId and route only, not direction. A favourite whose stop no
			// longer exists in stopss is not returned, and one that matches several stopss rows is
			// returned once per row.
			String query = "SELECT * FROM " + TABLE_STOPS + " stops INNER JOIN "
					+ TABLE_FAVS + " favs "
					+ " ON stops.stopId=favs.stopId and stops.stop_tag=favs.stop_tag order by " + order + ";";
			cursor = db.rawQuery(query, null);

			if (cursor.moveToFirst()) {
				do {
					Stop stop = new Stop();
					// With the onCreate column order, SELECT * on this join gives stopss columns 0
					// to 8, then favourites columns: 9 stopId, 10 customName, 11 stop_tag, 12
					// usesPreciseStopCode, 13 dirDetailedNet.
					stop.setTag(cursor.getString(0));
					stop.setName(cursor.getString(1));
					stop.setLat(cursor.getString(2));
					stop.setLon(cursor.getString(3));
					stop.setStopId(cursor.getString(4));
					stop.setCode(cursor.getString(5));
					stop.setDirection(cursor.getString(6));
					stop.setRouteTag(cursor.getString(7));
					if (!oldWay) {
						// Column 13 is the favourite's stored dirDetailedNet. The retry path below
						// uses the stop's directionDetailed (column 8) instead.
						stop.setDirectionDetailed(Direction.shortenDir(cursor
								.getString(13)));
						stop.setCustomName(cursor.getString(10));
						stop.setUsesPreciseStopCode(Boolean.parseBoolean(cursor
								.getString(12)));
						try {
							stop.setDirectionDetailedNet(cursor.getString(13));
						} catch (Exception e) {
							stop.setDirectionDetailedNet(Direction
									.Expand(cursor.getString(8)));
						}
					} else {
						stop.setDirectionDetailed(cursor.getString(8));
						stop.setCustomName(cursor.getString(10));
						stop.setUsesPreciseStopCode(Boolean.parseBoolean(cursor
								.getString(12)));
						stop.setDirectionDetailedNet(Direction
								.Expand(cursor.getString(8)));
					}
					favStops.add(stop);
				} while (cursor.moveToNext());
			}
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			// Distance order is applied in Java after the query and only when a location is given.
			// Without a location the list stays in direction order.
			if (isOrderingByDist && userLoc != null) {
				favStops = sortStopsByDistance(favStops, userLoc);
			}
		} catch (Exception e) {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			throw new Exception(e.toString());
		}
		return favStops;
	}

	/**
	 * Sorts the stops by distance away from user.
	 * 
	 * @param favStops
	 * @param userLoc
	 * @return
	 */
	private ArrayList<Stop> sortStopsByDistance(ArrayList<Stop> favStops,
			Location userLoc) {
		double currLong = userLoc.getLongitude();
		double currLat = userLoc.getLatitude();
		double stopLat, stopLon;
		for (Stop stop : favStops) {
			stopLat = Double.parseDouble(stop.getLat());
			stopLon = Double.parseDouble(stop.getLon());
			float[] dist = new float[1];
			// Location.distanceBetween writes the distance in metres to dist[0].
			Location.distanceBetween(currLat, currLong, stopLat, stopLon, dist);
			stop.setDistanceBetween(dist[0]);
		}
		Stop[] favStopsArray = convertStopArrayListToArray(favStops);
		bubbleSort(favStopsArray);
		favStops = new ArrayList<Stop>(Arrays.asList(favStopsArray));

		return favStops;
	}

	/**
	 * Utility method to convert a stop arraylist to an array.
	 * 
	 * @param favStops
	 * @return
	 */
	private Stop[] convertStopArrayListToArray(ArrayList<Stop> favStops) {
		Stop[] arr = new Stop[favStops.size()];
		for (int i = 0, len = arr.length; i < len; i++) {
			arr[i] = favStops.get(i);
		}
		return arr;
	}

	/**
	 * Creates a empty database on the system and rewrites it with your own
	 * database.
	 * */
	public void createDataBase() throws IOException {
		/*
		 * By calling this method and empty database will be created into the
		 * default system path of your application so we are gonna be able to
		 * overwrite that database with our database.
		 */
		this.openHelper.getReadableDatabase();

		// A copy failure becomes an Error, so callers that catch IOException do not see it.
		try {
			copyDataBase();
		} catch (IOException e) {
			CrashReporter.log(e);
			CrashReporter.report(e);
			throw new Error("Error copying database");
		}
	}

	/**
	 * Check if the database already exist to avoid re-copying the file each
	 * time you open the application.
	 * 
	 * @return true if it exists, false if it doesn't
	 */
	private boolean checkDataBase() {
		SQLiteDatabase checkDB = null;
		try {
			String myPath = DB_PATH + DATABASE_NAME;
			// This opens read-only only to test that a valid database exists. It returns true only
			// if the open succeeded.
			checkDB = SQLiteDatabase.openDatabase(myPath, null,
					SQLiteDatabase.OPEN_READONLY);

		} catch (SQLiteException e) {
			// database doesn't exist yet.
		}
		if (checkDB != null) {
			checkDB.close();
		}
		return checkDB != null ? true : false;
	}

	/**
	 * Copies your database from your local assets-folder to the just created
	 * empty database in the system folder, from where it can be accessed and
	 * handled. This is done by transfering bytestream.
	 * */
	private void copyDataBase() throws IOException {

		// Open your local db as the input stream
		String currProvider = Util.getCurrentApiProvider(context);
		String bundleAssetName;
		// Only the exact provider string "v2" selects the second bundle. Any other value,
		// including null, uses the default.
		if ("v2".equals(currProvider)) {
			bundleAssetName = "textc_v2.jet";
		} else {
			bundleAssetName = "textc.jet";
		}
		InputStream myInput;
		try {
			myInput = context.getAssets().open(bundleAssetName);
		} catch (IOException e) {
			String message = "Database bundle not available: " + bundleAssetName
					+ " for provider: " + currProvider;
			Log.e("DataHelper", message);
			throw new IOException(message, e);
		}

		// Path to the just created empty db, where the open helper keeps it
		String outFileName = context.getDatabasePath(DATABASE_NAME).getPath();

		// Open the empty db as the output stream
		OutputStream myOutput = new FileOutputStream(outFileName);

		// transfer bytes from the inputfile to the outputfile
		byte[] buffer = new byte[1024];
		int length;

		// read returns -1 at end of stream, which ends the loop. FileOutputStream truncates the
		// target first, so the asset replaces the whole file.
		try {
			while ((length = myInput.read(buffer)) > 0) {
				myOutput.write(buffer, 0, length);
			}

			myOutput.flush();
		} finally {
			// Close the streams, also after a read or write error
			myOutput.close();
			myInput.close();
		}
	}

	public void openDataBase() throws SQLException {

		// Open the database
		String myPath = context.getDatabasePath(DATABASE_NAME).getPath();
		db = SQLiteDatabase.openDatabase(myPath, null,
				SQLiteDatabase.OPEN_READWRITE);

	}

	/**
	 * Deletes the stop with the given name.
	 * 
	 * @param name
	 * @return
	 */
	public int deleteStop(String name) {
		String[] whereArgs = { name };
		return db.delete(TABLE_NAME, "name=?", whereArgs);
	}

	/**
	 * Updates a stop by changing the name and code fields.
	 * 
	 * @param originalName
	 * @param name
	 * @param code
	 * @return
	 */
	public int updateStop(String originalName, String name, String code) {
		ContentValues values = new ContentValues(2);
		values.put("name", name);
		values.put("code", code);
		String[] whereArgs = { originalName };
		return db.update(TABLE_NAME, values, "name=?", whereArgs);
	}

	/**
	 * Updates a favourite stop by changing the custom name and precise stop
	 * code fields.
	 * 
	 * @param s
	 * @param customName
	 * @param usesPreciseStop
	 * @return
	 */
	public int updateFavStop(Stop s, String customName, String usesPreciseStop) {
		ContentValues values = new ContentValues(1);
		values.put("customName", customName);
		values.put("usesPreciseStopCode", usesPreciseStop);
		String[] whereArgs = { s.getStopId(), s.getRouteTag(),
				s.getDirectionDetailedNet(false) };
		return db.update(TABLE_FAVS, values,
				"stopId=? and stop_tag=? and dirDetailedNet=?", whereArgs);
	}

	private DatabaseUtils.InsertHelper ihInsertRoute;
	private int routeTagCol;
	private int routeTitleCol;
	private int routeLatCol1;
	private int routeLonCol1;
	private int routeLatCol2;
	private int routeLonCol2;

	public long insertRoute(Route r) {
		ihInsertRoute.prepareForInsert();
		ihInsertRoute.bind(routeTagCol, r.getTag());
		ihInsertRoute.bind(routeTitleCol, r.getTitle());
		ihInsertRoute.bind(routeLatCol1, r.getLat1());
		ihInsertRoute.bind(routeLonCol1, r.getLon1());
		ihInsertRoute.bind(routeLatCol2, r.getLat2());
		ihInsertRoute.bind(routeLonCol2, r.getLon2());
		ihInsertRoute.execute();
		// Always returns 1, whatever the insert did.
		return 1;
	}

	private DatabaseUtils.InsertHelper ihInsertStop;
	private int tagCol;
	private int titleCol;
	private int latCol;
	private int lonCol;
	private int stopIdCol;
	private int codeCol;
	private int directionCol;
	private int stop_tagCol;
	private int dirDetailedCol;

	/**
	 * Inserts a stop.
	 * 
	 * @param s
	 * @return
	 */
	public long insertStop(Stop s) {
		ihInsertStop.prepareForInsert();
		ihInsertStop.bind(tagCol, s.getTag());
		ihInsertStop.bind(titleCol, s.getName());
		ihInsertStop.bind(latCol, s.getLat());
		ihInsertStop.bind(lonCol, s.getLon());
		ihInsertStop.bind(stopIdCol, s.getStopId());
		// The code column is always stored empty here.
		ihInsertStop.bind(codeCol, "");
		ihInsertStop.bind(directionCol, s.getDirection());
		// The route tag goes into the stop_tag column.
		ihInsertStop.bind(stop_tagCol, s.getRouteTag());
		ihInsertStop.bind(dirDetailedCol, s.getDirectionDetailed());
		ihInsertStop.execute();
		return 1;
	}

	/**
	 * Adds a fav stop.
	 */
	public long insertFavStop(Stop s) {
		try {
			// The unique key on (stopId, stop_tag, dirDetailedNet) makes a repeat insert throw.
			// The catch below turns that, and any other failure, into a return of 0.
			if (insertFavStmt != null) insertFavStmt.close();
			insertFavStmt = db.compileStatement(INSERT_FAV);
			insertFavStmt.bindString(1, s.getStopId());
			// Without a custom name, the stop's toString() is stored as the name.
			if (Util.IsNullOrEmpty(s.getCustomName())) {
				insertFavStmt.bindString(2, s.toString());
			} else {
				insertFavStmt.bindString(2, s.getCustomName());
			}
			insertFavStmt.bindString(3, s.getRouteTag());
			Boolean preciseStop = Boolean.valueOf(s.isUsesPreciseStopCode());
			insertFavStmt.bindString(4, preciseStop.toString());
			// An empty detailed direction is filled from the stop row with this stop tag and
			// route. This changes s, and no such row ends in the catch with 0.
			if (s.getDirectionDetailedNet(false) == null || s.getDirectionDetailedNet(false).equals(""))
			{
				// fill in the missing direction from the stop table
				s.setDirectionDetailedNet(Direction.Expand(Util.dh.selectStopRouteTag(s.getTag(), s.getRouteTag()).getDirectionDetailed()));
			}
			insertFavStmt.bindString(5, s.getDirectionDetailedNet(false));
			return this.insertFavStmt.executeInsert();
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Removes the given stop from the favourites.
	 * 
	 * @param s
	 * @return
	 */
	public int deleteStop(Stop s) {
		// Favourites are keyed by stop id, route tag and detailed direction, so s must carry the
		// same detailed direction that was stored at insert.
		String[] data = { s.getStopId(), s.getRouteTag(),
				s.getDirectionDetailedNet(false) };
		return db.delete(TABLE_FAVS, "stopId=? and stop_tag=? and dirDetailedNet=?", data);
	}

	/**
	 * Deletes the route with the given tag.
	 * 
	 * @param routeTag
	 * @return
	 */
	public int deleteRouteRoute(String routeTag) {
		String[] data = { routeTag };
		return db.delete(TABLE_ROUTES, "tag=?", data);
	}

	public int deleteRouteDirections(String routeTag) {
		String[] data = { routeTag };
		return db.delete(TABLE_DIRECTIONS, "routeTag=?", data);
	}

	public int deleteRouteStops(String routeTag) {
		String[] data = { routeTag };
		return db.delete(TABLE_STOPS, "stop_tag=?", data);
	}

	/**
	 * Returns whether a given stop is favourited.
	 * 
	 * @param s
	 * @return
	 */
	public boolean isFavourited(Stop s) {
		try {

			String query = "SELECT * FROM " + TABLE_FAVS
					+ " where stopId=? and stop_tag= ? and dirDetailedNet= ?";
			// String.valueOf turns a null field into the text "null", which then matches only a
			// stored "null".
			String[] args = { String.valueOf(s.getStopId()),
					String.valueOf(s.getRouteTag()),
					String.valueOf(s.getDirectionDetailedNet(false)) };
			Cursor cursor = db.rawQuery(query, args);
			boolean ret = cursor.moveToFirst();
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			return ret;
		} catch (IllegalStateException e) {
			// An IllegalStateException replaces the shared Util.dh with a fresh helper and reports
			// the stop as not favourited.
			Util.dh = new DataHelper(context);
		} catch (Exception e) {
			return false;
		}
		return false;
	}

	private void addStopToMap(LinkedHashMap<String, ArrayList<Stop>> map,
			Stop stop) {
		if (map.get(stop.getRouteTag()) == null) {
			ArrayList<Stop> items = new ArrayList<Stop>();
			items.add(stop);
			map.put(stop.getRouteTag(), items);
		} else {
			ArrayList<Stop> items = map.get(stop.getRouteTag());
			items.add(stop);
		}
	}

	public ArrayList<Item> findClosestStopsGivenRoutes(double currLong,
			double currLat, int numstops, ArrayList<Route> routes, boolean addDirs) {
		long now = System.currentTimeMillis();
		Stop[] closestStops = new Stop[numstops];
		int gInd;
		for (int i = 0; i < numstops; i++) {
			closestStops[i] = new Stop();
			// The sentinel distance of 1,000,000,000 m is larger than any distance
			// Location.distanceBetween can return (about 20,000 km at most), so unfilled slots
			// sort last.
			closestStops[i].setDistanceBetween(1000000000);
			closestStops[i].setStopId("sentinel");
		}
		String query = "SELECT * FROM " + TABLE_STOPS
				+ Route.getWhereClause(routes);
		Cursor cursor = db.rawQuery(query, null);

		String routeTag;
		double stopLat, stopLon;
		if (cursor.moveToFirst()) {
			do {
				stopLat = Double.parseDouble(cursor.getString(2));
				stopLon = Double.parseDouble(cursor.getString(3));
				float[] dist = new float[1];
				Location.distanceBetween(currLat, currLong, stopLat, stopLon,
						dist);
				float curDistance = dist[0];
				gInd = findGreatestDistanceIndex(closestStops);
				routeTag = cursor.getString(7);

				// Only tags that start with "3" and parse as 300 to 385 are dropped by day. For
				// example, "31" is kept because it is outside the range, and "3A" is kept because
				// parsing fails and the catch adds it.
				if (routeTag.startsWith("3")) {
					// Routes 300 to 385 are only taken at night
					try {
						int routeNumber = Integer.parseInt(routeTag);
						if (routeNumber >= 300 && routeNumber <= 385) {
							if (Util.isNightTime()) {
								reflexAdditionOfNearestStop(closestStops,
										cursor, curDistance, gInd);
							}
							// Ignored during the day
						} else {
							// Normal situation
							reflexAdditionOfNearestStop(closestStops, cursor,
									curDistance, gInd);
						}
					} catch (Exception e) {
						reflexAdditionOfNearestStop(closestStops, cursor,
								curDistance, gInd);
					}

				} else {
					reflexAdditionOfNearestStop(closestStops, cursor,
							curDistance, gInd);
				}

			} while (cursor.moveToNext());
		}

		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}

		// After the sort the nearest stops come first and the sentinel slots come last.
		bubbleSort(closestStops);
		// Now put these into different sections
		HashMap<String, Integer> directionToIntMap = new HashMap<String, Integer>();
		ArrayList<Item> items = new ArrayList<Item>();
		LinkedHashMap<String, ArrayList<Stop>> stopsMap = new LinkedHashMap<String, ArrayList<Stop>>();
		// If the query matched fewer than numstops rows, the remaining sentinel stops also go
		// through this grouping.
		for (int i = 0; i < numstops; i++) {
			Stop stop = closestStops[i];
			String dirAndRouteTag = stop.getDirectionShort() + stop.getRouteTag();
			Integer dirInternal = directionToIntMap.get(dirAndRouteTag);
			if (dirInternal == null) {
				// Make a new item
				directionToIntMap.put(dirAndRouteTag, 0);
				// The map is keyed by route tag alone, so stops of different directions on one
				// route share one section. The LinkedHashMap keeps sections in order of first
				// appearance, which after the sort is nearest first.
				addStopToMap(stopsMap, stop);
			} else {
				// The counter starts at 0 for the first stop of a direction and route. Example
				// with a limit of 3: the first three stops are kept and the fourth and later ones
				// are dropped. The counter still rises for dropped stops.
				if ((dirInternal + 1) < Constants.MAX_STOPS_PER_DIR_ROUTE.intValue()) {
					addStopToMap(stopsMap, stop);
				}
				directionToIntMap.put(dirAndRouteTag, dirInternal + 1);
			}
		}
		long timeTaken = System.currentTimeMillis() - now;
		// Integer division gives whole seconds, so any run under 1000 ms logs 0.
		Log.w("TNT-TimeTaken", "Time get sort stops info: " + (timeTaken / 1000));
		// Now put them into an arraylist
		ArrayList<Stop> currArray;
		for (Map.Entry<String, ArrayList<Stop>> entry : stopsMap.entrySet()) {
			String key = entry.getKey();
			currArray = entry.getValue();
			if (addDirs)
				items.add(new SectionItem(key));
			for (Stop st : currArray) {
				items.add(st);
			}
		}

		return items;

	}

	/**
	 * Finds the closest stop to the user.
	 * 
	 * @param currLong
	 * @param currLat
	 * @return the closest stop
	 */
	public Stop findClosestStop(double currLong, double currLat) {
		Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_STOPS, null);
		Stop closestStop = new Stop();
		closestStop.setDistanceBetween(1000000000);
		closestStop.setStopId("sentinel");
		String routeTag;
		double stopLat, stopLon;
		if (cursor.moveToFirst()) {
			do {
				// This logs once for every row in the table.
				Log.i("Find", "iterate stop once");
				stopLat = Double.parseDouble(cursor.getString(2));
				stopLon = Double.parseDouble(cursor.getString(3));
				float[] dist = new float[1];
				Location.distanceBetween(currLat, currLong, stopLat, stopLon,
						dist);
				float curDistance = dist[0];
				// The night-route check runs only for a row that is closer than the current best,
				// and a skipped night row leaves the best unchanged.
				if (closestStop.getDistanceBetween() > curDistance) {
					routeTag = cursor.getString(7);

					if (routeTag.startsWith("3")) {
						// Routes 300 to 385 are only taken at night
						try {
							int routeNumber = Integer.parseInt(routeTag);
							if (routeNumber >= 300 && routeNumber <= 385) {
								if (!Util.isNightTime()) {
									// Ignore during the day
									// If its night time add it as normal
								} else {
									closestStop = setNewStop(cursor, dist);
								}
							} else {
								// Normal situation
								closestStop = setNewStop(cursor, dist);
							}
						} catch (Exception e) {
							closestStop = setNewStop(cursor, dist);
						}
					} else {
						closestStop = setNewStop(cursor, dist);
					}

				}
			} while (cursor.moveToNext());
		}

		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}

		return closestStop;
	}

	private Stop setNewStop(Cursor cursor, float[] dist) {
		Stop closestStop = new Stop();
		closestStop.setTag(cursor.getString(0));
		closestStop.setName(cursor.getString(1));
		closestStop.setLat(cursor.getString(2));
		closestStop.setLon(cursor.getString(3));
		closestStop.setStopId(cursor.getString(4));
		closestStop.setCode(cursor.getString(5));
		closestStop.setDirection(cursor.getString(6));
		closestStop.setDirectionDetailed(cursor.getString(8));
		closestStop.setRouteTag(cursor.getString(7));
		closestStop.setDistanceBetween(dist[0]);
		return closestStop;
	}

	public void deleteAllFav() {
		db.delete(TABLE_FAVS, null, null);
	}

	/**
	 * Finds the routes closest to the user.
	 * 
	 * @param currLong
	 * @param currLat
	 * @param numroutes
	 *            -> maximum number of routes, as a String
	 * @param stopsperroute
	 *            -> stops per route, as a String
	 * @throws CorruptRouteException
	 * @return the routes closest to the users location, sorted by distance
	 */
	public ArrayList<Route> findClosestRoutesAndStops(double currLong,
			double currLat, String numroutes, String stopsperroute)
			throws CorruptRouteException {
		// This 4 is used only if parsing stopsperroute fails. The value goes only to the log line
		// below.
		int maxStopsPerRoute = 4;
		int maxNumRoutes;
		// Both parses share one try, so an unparsable stopsperroute also sets maxNumRoutes to 50
		// even when numroutes is valid.
		try {
			maxStopsPerRoute = Integer.parseInt(stopsperroute);
			maxNumRoutes = Integer.parseInt(numroutes);
			// In-range values from 0 to 100 are used as given. Any other number falls back to 10.
			if (maxNumRoutes < 0 || maxNumRoutes > 100) {
				maxNumRoutes = 10;
			}
		} catch (Exception e) {
			maxNumRoutes = 50;
		}
		long now = System.currentTimeMillis();
		// During the day routes 300 to 385 are left out.
		String query = Util.isNightTime() ? "select * from routes "
				: "select * from routes where cast(tag as INTEGER) < 300 OR "
						+ "cast(tag as INTEGER) > 385";

		Route[] closestRoutes = new Route[maxNumRoutes];
		int gInd;
		for (int i = 0; i < maxNumRoutes; i++) {
			closestRoutes[i] = new Route();
			closestRoutes[i].setDistanceBetween(999999999);
			closestRoutes[i].setTag("sentinel");
		}
		// By day, SQLite casts a tag to its leading integer, so "310A" becomes 310 and is
		// excluded. A tag with no leading digits casts to 0 and is kept.
		Cursor cursor = db.rawQuery(query, null);

		double stopLat1, stopLon1, stopLat2, stopLon2;
		if (cursor.moveToFirst()) {
			do {

				String stopLatText = cursor.getString(2);
				// A null or unparsable coordinate on any route ends the whole search with
				// CorruptRouteException instead of skipping that route.
				if (stopLatText == null) {
					GoogleAnalyticsHelper.trackEvent("nearby_stops_corrupt", "null lat");
					throw new CorruptRouteException("Route had malformed data");
				}

				// Only throws number format exceptions
				try {
					stopLat1 = Double.parseDouble(stopLatText);
					stopLon1 = Double.parseDouble(cursor.getString(3));
					stopLat2 = Double.parseDouble(cursor.getString(4));
					stopLon2 = Double.parseDouble(cursor.getString(5));
				} catch (Exception e) {
					GoogleAnalyticsHelper.trackEvent("nearby_stops_corrupt", stopsperroute);
					throw new CorruptRouteException(
							"Route had malformed data");
				}
				GeoCoordinate coord1 = new GeoCoordinate(stopLat1, stopLon1);
				GeoCoordinate coord2 = new GeoCoordinate(stopLat2, stopLon2);
				GeoCoordinate myCoord = new GeoCoordinate(currLat, currLong);
				double curDistance = Approximator.findClosestDistanceVectorMethod(
						coord1,
						coord2,
						myCoord);
				gInd = findGreatestDistanceIndex(closestRoutes);
				reflexAdditionOfNearestRoute(closestRoutes, cursor,
						curDistance, gInd);
			} while (cursor.moveToNext());
		}

		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}

		/*
		 * Bubble Sort the arrays
		 */

		bubbleSort(closestRoutes);
		long timeTaken = System.currentTimeMillis() - now;
		Log.w("TNT-TimeTaken", "Route : " + timeTaken + " maxRoutes: "
				+ maxNumRoutes + " distancebetween = " + maxStopsPerRoute);
		// All maxNumRoutes slots are returned, so when fewer routes matched, the list ends with
		// routes tagged "sentinel".
		return new ArrayList<Route>(Arrays.asList(closestRoutes));
	}

	/**
	 * Inserts a new stop into the array, if very close to current location.
	 * 
	 * @param stopsToCurrent
	 * @param cursor
	 * @param currDistance
	 * @param greatestDistanceIndex
	 */
	private void reflexAdditionOfNearestStop(Stop[] stopsToCurrent,
			Cursor cursor, float currDistance, int greatestDistanceIndex) {
		// A sentinel slot takes the row whatever its distance. A real slot is replaced only by a
		// strictly closer row. With findGreatestDistanceIndex this keeps the nearest numstops rows
		// seen so far.
		if (stopsToCurrent[greatestDistanceIndex].getDistanceBetween() > currDistance
				|| stopsToCurrent[greatestDistanceIndex].getStopId().compareTo(
						"sentinel") == 0) {
			stopsToCurrent[greatestDistanceIndex] = makeNewStop(cursor,
					currDistance);
		}
	}

	/**
	 * Inserts a new route into the array, if very close to current location.
	 * 
	 * @param routesToCurrent
	 * @param cursor
	 * @param currentDistanceToCurrLocation
	 * @param greatestDistanceIndex
	 */
	private void reflexAdditionOfNearestRoute(Route[] routesToCurrent,
			Cursor cursor, double currentDistanceToCurrLocation,
			int greatestDistanceIndex) {
		if (routesToCurrent[greatestDistanceIndex].getDistanceBetween() > currentDistanceToCurrLocation
				|| routesToCurrent[greatestDistanceIndex].getTag()
						.compareTo("sentinel") == 0) {
			routesToCurrent[greatestDistanceIndex] = makeNewRoute(cursor,
					currentDistanceToCurrLocation);
		}
	}

	/**
	 * Bubble sort source, by distance in between.
	 * 
	 * @param list
	 */
	public void bubbleSort(Stop[] list) {
		int out, in;
		int nElems = list.length;
		// This sorts in place, ascending by distance. Elements swap only when strictly greater, so
		// equal distances keep their order.
		for (out = 0; out < nElems; out++) // outer loop
		{
			for (in = nElems - 1; in > out; in--) // inner loop
				if (list[in - 1].getDistanceBetween() > list[in]
						.getDistanceBetween()) {
					Stop temp = list[in];
					list[in] = list[in - 1];
					list[in - 1] = temp;
				} // end for(inner)
		} // end for(outer)

	}

	/**
	 * Bubble sort source, by distance in between.
	 * 
	 * @param list
	 */
	public void bubbleSort(Route[] list) {
		int out, in;
		int nElems = list.length;
		for (out = 0; out < nElems; out++) // outer loop
		{
			for (in = nElems - 1; in > out; in--) // inner loop
				if (list[in - 1].getDistanceBetween() > list[in]
						.getDistanceBetween()) {
					Route temp = list[in];
					list[in] = list[in - 1];
					list[in - 1] = temp;
				} // end for(inner)
		} // end for(outer)

	}

	/**
	 * Returns the first "sentinel" slot if there is one, so empty slots fill before any real entry
	 * is replaced. Otherwise it returns the slot with the largest distance. Example with three
	 * slots: after distances 5, 2 and 9 fill them, a row at 4 replaces the 9 at index 2.
	 */
	private int findGreatestDistanceIndex(Stop[] closestStops) {
		int maxDistanceInd = 0;
		for (int i = 0; i < closestStops.length; i++) {
			if (closestStops[i].getStopId().compareTo("sentinel") == 0) {
				return i;
			}
			if (closestStops[i].getDistanceBetween() > closestStops[maxDistanceInd]
					.getDistanceBetween()) {
				maxDistanceInd = i;
			}
		}
		return maxDistanceInd;
	}

	private int findGreatestDistanceIndex(Route[] closestRoutes) {
		int maxDistanceInd = 0;
		for (int i = 0; i < closestRoutes.length; i++) {
			if (closestRoutes[i].getTag().compareTo("sentinel") == 0) {
				return i;
			}
			if (closestRoutes[i].getDistanceBetween() > closestRoutes[maxDistanceInd]
					.getDistanceBetween()) {
				maxDistanceInd = i;
			}
		}
		return maxDistanceInd;
	}

	/**
	 * Makes a new Stop object, depending on cursor location and the distance.
	 */
	private Stop makeNewStop(Cursor cursor, float distance) {
		Stop foundStop = new Stop();
		foundStop.setTag(cursor.getString(0));
		foundStop.setName(cursor.getString(1));
		foundStop.setLat(cursor.getString(2));
		foundStop.setLon(cursor.getString(3));
		foundStop.setStopId(cursor.getString(4));
		foundStop.setCode(cursor.getString(5));
		foundStop.setDirection(cursor.getString(6));
		foundStop.setRouteTag(cursor.getString(7));
		foundStop.setDirectionDetailed(cursor.getString(8));
		foundStop.setDistanceBetween(distance);
		return foundStop;
	}

	/**
	 * Makes a new Route object, depending on cursor location and the distance.
	 */
	private Route makeNewRoute(Cursor cursor, double distance) {
		Route toReturn = new Route();
		toReturn.setTag(cursor.getString(0));
		toReturn.setTitle(cursor.getString(1));
		// Returned routes carry only their tag, title and distance, with no end coordinates.
		toReturn.setLat1(null);
		toReturn.setLon1(null);
		toReturn.setLat2(null);
		toReturn.setLon2(null);
		toReturn.setDistanceBetween(distance);
		return toReturn;
	}

	public boolean hasRoute(String tag) {
		String query = "SELECT * FROM " + TABLE_ROUTES + " WHERE tag=?";
		Cursor cursor = db.rawQuery(query, new String[] { String.valueOf(tag) });
		if (cursor.moveToFirst()) {
			cursor.close();
			return true;
		}
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
		return false;
	}

	public boolean hasDirection() {
		Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_DIRECTIONS, null);
		if (cursor.moveToFirst()) {
			cursor.close();
			return true;
		}
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
		return false;
	}

	private int dirTagCol;
	private int dirTitleCol;
	private int nameCol;
	private int dirUseForUI;
	private int stopsCol;
	private DatabaseUtils.InsertHelper ihInsertDir;
	private int routeTagDirCol;

	public long insertDirection(Direction direction) {
		ihInsertDir.prepareForInsert();
		ihInsertDir.bind(dirTagCol, direction.getTag());
		ihInsertDir.bind(dirTitleCol, direction.getName());
		ihInsertDir.bind(nameCol, direction.getTitle());
		ihInsertDir.bind(stopsCol, direction.getStopsAsString());
		ihInsertDir.bind(dirUseForUI, direction.getUseForUI());
		ihInsertDir.bind(routeTagDirCol, direction.getRouteTag());
		ihInsertDir.execute();
		return 1;
	}

	/**
	 * Selects all directions from this route - presumably only one.
	 * 
	 * @param routeTag
	 * @throws NoEntriesDBException
	 */
	public ArrayList<Direction> selectAllDirections(String routeTag)
			throws NoEntriesDBException {
		ArrayList<Direction> list = new ArrayList<Direction>();
		String[] args = { routeTag };
		Cursor cursor = db
				.query(TABLE_DIRECTIONS, new String[] { "tag", "title", "name",
						"stops", "routeTag", "useForUI" }, "routeTag=?", args, null,
						null, "name");
		if (cursor.moveToFirst()) {
			do {
				Direction direction = new Direction();
				direction.setTag(cursor.getString(0));
				direction.setTitle(cursor.getString(1));
				direction.setName(cursor.getString(2));
				direction.setStrRawStops(cursor.getString(3));
				direction.setRouteTag(cursor.getString(4));
				direction.setUseForUI(cursor.getString(5));
				list.add(direction);
			} while (cursor.moveToNext());
		}
		cursor.close();
		if (list.size() == 0) {
			// Zero rows raise NoEntriesDBException. Any positive number of rows is returned,
			// ordered by name.
			throw new NoEntriesDBException(
					"There was more than one route with tag or there "
							+ "was a problem finding a route with tag: " + routeTag);
		}
		return list;
	}

	public Direction selectDirection(String tag) throws NoEntriesDBException {

		String[] args = { tag };
		// This looks the direction up by its name column, not its tag, and returns only the first
		// match or null.
		Cursor cursor = db
				.query(TABLE_DIRECTIONS, new String[] { "tag", "title", "name",
						"stops", "routeTag", "useForUI"}, "name=?", args, null,
						null, null);
		if (cursor.moveToFirst()) {
			Direction direction = new Direction();
			direction.setTag(cursor.getString(0));
			direction.setTitle(cursor.getString(1));
			direction.setName(cursor.getString(2));
			direction.setStrRawStops(cursor.getString(3));
			direction.setRouteTag(cursor.getString(4));
			direction.setUseForUI(cursor.getString(5));
			cursor.close();
			return direction;
		}
		cursor.close();
		return null;
	}

	public Stop selectStopByTag(String tag) {
		String[] args = { tag };
		Cursor cursor = db
				.query(TABLE_STOPS,
						new String[] { "tag", "title", "lat", "lon", "stopId",
								"code", "direction", "stop_tag",
								"directionDetailed" }, "tag=?", args, null,
						null, null);
		Stop stop = null;
		if (cursor.moveToFirst()) {
			stop = new Stop();
			stop.setTag(cursor.getString(0));
			stop.setName(cursor.getString(1));
			stop.setLat(cursor.getString(2));
			stop.setLon(cursor.getString(3));
			stop.setStopId(cursor.getString(4));
			stop.setCode(cursor.getString(5));
			stop.setDirection(cursor.getString(6));
			stop.setRouteTag(cursor.getString(7));
			stop.setDirectionDetailed(cursor.getString(8));
		}
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
		return stop;

	}

	public static class OpenHelper extends SQLiteOpenHelper {

		DataHelper dh = null;
		boolean replaced = false;

		OpenHelper(Context context, DataHelper dp) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
			dh = thisDH;
		}

		@Override
		public void onOpen(SQLiteDatabase db) {
			// With write-ahead logging off, committed data sits in the main textc.db file with no
			// -wal side file.
			super.onOpen(db);
			// disable write-ahead logging
			db.disableWriteAheadLogging();
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE " + TABLE_NAME
					+ " (stop_id VARCHAR(25) UNIQUE, name TEXT, code TEXT)");
			db.execSQL("CREATE TABLE " + TABLE_ROUTES
					+ " (tag VARCHAR(25) UNIQUE, title VARCHAR(100), "
					+ " lat1 VARCHAR(40), lon1 VARCHAR(40), " + " lat2 VARCHAR(40), lon2 VARCHAR(40) )");
			db.execSQL("CREATE TABLE "
					+ TABLE_STOPS
					+ " (tag VARCHAR(50), title VARCHAR(140) , lat VARCHAR(40),"
					+ "lon VARCHAR(40), stopId VARCHAR(50), code VARCHAR(10),"
					+ "direction VARCHAR(25), stop_tag VARCHAR(50), "
					+ "directionDetailed VARCHAR(120)  )");

			db.execSQL("CREATE TABLE " + TABLE_FAVS
					+ " (stopId VARCHAR(25), customName VARCHAR(50), "
					+ "stop_tag VARCHAR(50), usesPreciseStopCode VARCHAR(50), dirDetailedNet VARCHAR(150), " +
							"UNIQUE(stopId, stop_tag, dirDetailedNet) )");
			db.execSQL("CREATE TABLE " + TABLE_DIRECTIONS
					+ " (tag VARCHAR(25), title VARCHAR(100), "
					+ "name VARCHAR(100), stops TEXT, routeTag VARCHAR(50), useForUI VARCHAR(6))");

			db.execSQL("CREATE TABLE " + TABLE_VERSION
					+ " (versionNumber VARCHAR(5), id VARCHAR(10))");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion,
				int newVersion) {
			if (!USE_OLD_DB_METHOD) {
				// An upgrade deletes the whole file and copies the bundled one in its place, so
				// favourites and the version row of the old file are lost.
				context.deleteDatabase(DATABASE_NAME);

				DataHelper helper = thisDH;
				// Copy the db from the assets folder
				try {
					helper.copyDataBase();
				} catch (IOException ioe) {
					throw new Error("Unable to create database");
				}
				helper.openDataBase();
				replaced = true;

				return;
			}
		}

		@Override
		public synchronized void close() {
			// Closing the helper also closes the shared static handle.
			if (DataHelper.db != null) {
				DataHelper.db.close();
			}
			super.close();
		}

	}

	/**
	 * This creates the single version row with id "master" and version "-1". updateVersion and
	 * isAtVersion both depend on this row.
	 */
	public long insertVersion() {
		SQLiteStatement insertVersion = db.compileStatement(INSERT_VERSION);
		insertVersion.bindString(1, "-1");
		insertVersion.bindString(2, "master");
		return insertVersion.executeInsert();
	}

	/**
	 * Updates the stored data version.
	 * 
	 * @param version
	 * @return
	 */
	public int updateVersion(String version) {
		ContentValues values = new ContentValues(1);
		values.put("versionNumber", version);
		String[] whereArgs = { "master" };
		// Returns 0 if insertVersion has never run.
		return db.update(TABLE_VERSION, values, "id=?", whereArgs);
	}

	public boolean isAtVersion(String version) {
		// The version must match the stored text exactly.
		String query = "SELECT * FROM " + TABLE_VERSION
				+ " where id='master" + "' and versionNumber= ?";
		Cursor cursor = db.rawQuery(query, new String[] { String.valueOf(version) });
		boolean ret = cursor.moveToFirst();

		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}

		return ret;
	}

	public boolean dirMatch(String dir, String route) {
		String query = "SELECT * FROM " + TABLE_DIRECTIONS + " where tag like ?" + " and" +
				" title = ?";
		// LIKE with a trailing % is a prefix match, so route "5" also matches tags "50" and "501".
		// A % or _ inside route acts as a wildcard.
		String[] args = { String.valueOf(route) + "%", String.valueOf(dir) };
		Cursor cursor = db.rawQuery(query, args);
		boolean ret = cursor.moveToFirst();

		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}

		return ret;
	}

	/**
	 * Selects the line stop with a given tag and direction detailed
	 * 
	 * @param tag
	 * @param dirDetailed
	 * @return Null if no such stops know, otherwise the line stop
	 */
	public Stop selectStopWithTagIDAndDirDetailed(String tag, String dirDetailed) {
		String[] args = { tag, dirDetailed };
		Cursor cursor = db
				.query(TABLE_STOPS,
						new String[] { "tag", "title", "lat", "lon", "stopId",
								"code", "direction", "stop_tag",
								"directionDetailed" }, "tag=? and directionDetailed=?", args, null,
						null, null);
		Stop stop = null;
		if (cursor.moveToFirst()) {
			stop = new Stop();
			stop.setTag(cursor.getString(0));
			stop.setName(cursor.getString(1));
			stop.setLat(cursor.getString(2));
			stop.setLon(cursor.getString(3));
			stop.setStopId(cursor.getString(4));
			stop.setCode(cursor.getString(5));
			stop.setDirection(cursor.getString(6));
			stop.setRouteTag(cursor.getString(7));
			stop.setDirectionDetailed(cursor.getString(8));
		}
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
		return stop;

	}

	/**
	 * Selects the line stop with a given stop id and direction detailed
	 * 
	 * @param stopid
	 * @param dirDetailed
	 * @return Null if no such stops know, otherwise the line stop
	 */
	public Stop selectStopIdDirDetailed(String stopid, String dirDetailed) {
		String[] args = { stopid, dirDetailed };
		Cursor cursor = db
				.query(TABLE_STOPS,
						new String[] { "tag", "title", "lat", "lon", "stopId",
								"code", "direction", "stop_tag",
								"directionDetailed" }, "stopId=? and directionDetailed=?", args, null,
						null, null);
		Stop stop = null;
		if (cursor.moveToFirst()) {
			stop = new Stop();
			stop.setTag(cursor.getString(0));
			stop.setName(cursor.getString(1));
			stop.setLat(cursor.getString(2));
			stop.setLon(cursor.getString(3));
			stop.setStopId(cursor.getString(4));
			stop.setCode(cursor.getString(5));
			stop.setDirection(cursor.getString(6));
			stop.setRouteTag(cursor.getString(7));
			stop.setDirectionDetailed(cursor.getString(8));
		}
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
		return stop;
	}

	/**
	 * Selects the line stop with a given stop tag and route tag
	 * 
	 * @param stopTag
	 *            the stop tag
	 * @param routeTag
	 * @return Null if no such stops know, otherwise the line stop
	 */
	public Stop selectStopRouteTag(String stopTag, String routeTag) {
		String[] args = { stopTag, routeTag };
		Cursor cursor = db
				.query(TABLE_STOPS,
						new String[] { "tag", "title", "lat", "lon", "stopId",
								"code", "direction", "stop_tag",
								"directionDetailed" }, "tag=? and stop_tag=?", args, null,
						null, null);
		Stop stop = null;
		if (cursor.moveToFirst()) {
			stop = new Stop();
			stop.setTag(cursor.getString(0));
			stop.setName(cursor.getString(1));
			stop.setLat(cursor.getString(2));
			stop.setLon(cursor.getString(3));
			stop.setStopId(cursor.getString(4));
			stop.setCode(cursor.getString(5));
			stop.setDirection(cursor.getString(6));
			stop.setRouteTag(cursor.getString(7));
			stop.setDirectionDetailed(cursor.getString(8));
		}
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
		return stop;
	}


	/**
	 * Returns whether a direction with the given name exists.
	 * @param allDirs
	 * @return
	 */
	public boolean isValidDirection(String allDirs) {
		try {
			String query = "SELECT * FROM " + TABLE_DIRECTIONS + " where name = ?;";
			Cursor cursor = db.rawQuery(query, new String[] { String.valueOf(allDirs) });
			if (!cursor.moveToFirst()) {
				cursor.close();
				return false;
			}

			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}

		} catch (Exception e) {
			return false;
		}
		return true;
	}

	public boolean hasAllRoutes() {
		// Only an exact count of 178 counts as complete. More rows, fewer rows, or -1 from a
		// failed count all give false.
		return NUM_ROUTES_SUPPOSED == getNumRoutes();
	}

	public int getNumRoutes() {
		try {
			Cursor cursor = db.rawQuery(HAS_ALL_ROUTES, null);
			cursor.moveToFirst();
			int numRoutes = cursor.getInt(0);
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			return numRoutes;
		} catch (Exception e) {
			return -1;
		}
	}
}
