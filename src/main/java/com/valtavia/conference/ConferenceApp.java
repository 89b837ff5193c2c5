package com.valtavia.conference;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.valtavia.conference.db.DBAdapter;
import com.valtavia.conference.db.DBUpgradeTask;
import com.valtavia.conference.db.model.Location;
import com.valtavia.conference.util.Util;
import com.valtavia.conference.util.date.Day;

import java.io.File;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Application context hub for settings, configurations and other
 * content that needs to be called globally, by the app. and preferences.
 */
public class ConferenceApp extends Application
{
    /**
     * Alarm reads the alarm delta from this same preferences file.
     */
    public static final String PREFS_MAIN = "MainPrefs";

    public static final String PREFS_KEY_DB_VERSION = "databaseVersion";
    public static final String PREFS_KEY_SERVER_TOKEN = "serverToken";
    public static final String PREFS_KEY_OAUTH_TOKEN = "oAuthToken";
    public static final String PREFS_KEY_OAUTH_SECRET = "oAuthSecret";
    public static final String PREFS_KEY_FIRSTRUN = "firstRun";
    public static final String PREFS_KEY_ALARM_DEFAULT = "alarmDefault";
    /**
     * Value in minutes, added to a start time. Negative values mean earlier.
     */
    public static final String PREFS_KEY_ALARM_DELTA = "alarmDelta";
    public static final String PREFS_KEY_DB_UPGRADE = "dbUpgrade";
    public static final String PREFS_KEY_DAY_START_TIMES = "dayStartingTimes";
    public static final String PREFS_KEY_ROOM_COORDS = "roomCoords";
    public static final String PREFS_KEY_SESSION_ALARM_SOUND = "alarmSessionSound";

    private static final String TAG = "ConferenceApp";
    private static int versionCode;
    private static String versionName;
    /**
     * Stays true only until loadConfig overwrites it from config_debug.
     */
    private static boolean DEBUG = true;
    
    
    public static final String TEXT_SEPARATOR = ",";

    // === server settings ===
    public static String GCM_SERVER_URL;
    public static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";
    public static final String GCM_RESPONSE_EXTRA_MSG = "msg";
    public static final String GCM_RESPONSE_EXTRA_TIME = "time";
    public static final String SERVER_RESPONSE_PARAM_STATUSCODE = "status";
    public static final String SERVER_RESPONSE_PARAM_MESSAGE = "message";
    public static final int SERVER_PARAM_COMMAND_REGISTER = 5;

    public static final String CLIENT = "android";

    // flag values for whether GCM service is registered and
    // whether app registered on server with GCM service registration id
    public static boolean IS_GCM_REGISTERED = false;
    public static boolean IS_ON_SERVER_REGISTERED = false;

    // === build versions === ///
    public static final boolean IS_FROYO_OR_ABOVE = Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
    public static final boolean IS_GINGERBREAD_OR_ABOVE = Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;

    // === decision criteria settings (kinda like flags, but accessed by value) ===
    protected static Set<String> VOTABLE_PAPER_TYPES = new HashSet<String>();
    protected static Set<String> RATEABLE_PAPER_TYPES = new HashSet<String>();

    protected static Map<String, PointF> ROOMS = new HashMap<String, PointF>(); // room name, pin coords

    protected static HashMap<String, Integer> FLOORS_BY_ROOM = new HashMap<String, Integer>();

    private static Day[] DAYS;

    // the maximum number of conference days
    public static final int MAX_CONFERENCE_DAYS = 10;

    // the timeframe in millis for which rating is allowed after the session end
    public static final int RATE_TIMEFRAME_AFTER_END = 60 * 60 * 1000;

    protected static Context CONTEXT;

    public static class Host
    {
        public String id;
        public String name;
        public int color;
    }

    // hosts by id
    protected static Map<String, Host> HOSTS = new HashMap<String, Host>();

    /**
     * Returns whether the app is in debug mode.
     *
     * @return true if in debug mode, false otherwise.
     */
    public static boolean isDebug()
    {
        return DEBUG;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Must be set before loadConfig, because loadConfig reads resources through getContext().
        CONTEXT = getApplicationContext();
        loadConfig(CONTEXT);
    }

    /**
     * Loads the configuration resources to set debug mode, GCM url and paper types.
     *
     * @param ctx The context
     */
    protected static void loadConfig(Context ctx)
    {
        Resources res = ctx.getResources();

        DEBUG = res.getBoolean(R.bool.config_debug);

        GCM_SERVER_URL = res.getString(R.string.config_push_url);

        // Load lists of supported configurable content
        String[] votablePaperTypes = getContext().getResources().getStringArray(R.array.config_vote_dual_allowed_paper_types);
        // Capacity equals the item count and the load factor is 1.0, so the set is sized once and
        // never resizes while being filled.
        VOTABLE_PAPER_TYPES = new HashSet<String>(votablePaperTypes.length, 1.0f);
        Collections.addAll(VOTABLE_PAPER_TYPES, votablePaperTypes);

        String[] rateablePaperTypes = getContext().getResources().getStringArray(R.array.config_vote_ranked_allowed_paper_types);
        RATEABLE_PAPER_TYPES = new HashSet<String>(rateablePaperTypes.length, 1.0f);
        Collections.addAll(RATEABLE_PAPER_TYPES, rateablePaperTypes);
    }

    public void initialize()
    {
        initialize(this);
    }

    /**
     * Initializes the App when it starts. Updates the database version or starts the database upgrade,
     * then loads the conference days, rooms and tags.
     *
     * @param context The context to use.
     */
    protected static void initialize(Context context)
    {
        // a packaged database sets its version from the config, a downloaded one is upgraded
        if (getContext().getString(R.string.config_db_type).equals(DBAdapter.DB_TYPE_ASSET))
        {
            // setNewDatabaseVersion only raises the stored version, so an equal or lower config
            // value changes nothing.
            ConferenceApp.setNewDatabaseVersion(getContext().getResources().getInteger(R.integer.config_db_version));
        }
        if(getContext().getString(R.string.config_db_type).equals(DBAdapter.DB_TYPE_DOWNLOAD))
        {
            DBUpgradeTask upgradeTask = new DBUpgradeTask(null, null);
            upgradeTask.execute();
        }

        // instantiate the database adapter
        DBAdapter.getInstance();

        SharedPreferences prefs = context.getSharedPreferences(ConferenceApp.PREFS_MAIN, MODE_PRIVATE);
        // Day start times are kept as one comma-joined string of millisecond longs, e.g.
        // "1000,2000" gives two days. If the key is absent, DAYS stays null.
        if (prefs.contains(ConferenceApp.PREFS_KEY_DAY_START_TIMES))
        {
            String[] dayStartTimeStrings = TextUtils.split(prefs.getString(ConferenceApp.PREFS_KEY_DAY_START_TIMES, ""), ConferenceApp.TEXT_SEPARATOR);
            DAYS = new Day[dayStartTimeStrings.length];
            for (int i = 0; i < dayStartTimeStrings.length; i++)
            {
                DAYS[i] = new Day(Long.parseLong(dayStartTimeStrings[i]));
            }
        }

        loadRooms();
        loadTags(context);
    }

    protected static void loadRooms()
    {
        // maps each room name to its map pin coordinates and its floor
        DBAdapter db = DBAdapter.getInstance();
        Cursor cursor = db.getDB().rawQuery(Location.buildLoadRoomsQuery(), null);

        // ROOMS is rebuilt on every call. FLOORS_BY_ROOM is not cleared, so a repeated name
        // overwrites its old floor and older names remain.
        ROOMS = new HashMap<String, PointF>(cursor.getCount(), 1.0F);
        while (cursor.moveToNext())
        {
            String name = cursor.getString(cursor.getColumnIndex("name"));
            // pin position on the floor map
            float pinX = cursor.getFloat(cursor.getColumnIndex("pin_x_position"));
            float pinY = cursor.getFloat(cursor.getColumnIndex("pin_y_position"));

            ROOMS.put(name, new PointF(pinX, pinY));
            FLOORS_BY_ROOM.put(name, cursor.getInt(cursor.getColumnIndex("floor")));
        }
        cursor.close();
    }

    protected static void loadTags(Context ctx)
    {
        InputStream is = null;
        try
        {
            is = ctx.getResources().openRawResource(R.raw.tags);

            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser xpp = factory.newPullParser();
            xpp.setInput(is, null);

            for (int eventType = xpp.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = xpp.next())
            {
                // Only tag elements with type="host" become hosts. Other tag elements are skipped.
                if (eventType == XmlPullParser.START_TAG && xpp.getName().equalsIgnoreCase("tag") && "host".equalsIgnoreCase(xpp.getAttributeValue(null, "type")))
                {
                    try
                    {
                        Host host = new Host();
                        host.id = xpp.getAttributeValue(null, "id");
                        // A NumberFormatException here skips just this host. Any other exception
                        // ends the whole parse through the outer catch.
                        host.color = Color.parseColor(xpp.getAttributeValue(null, "color"));
                        // The name is the text directly after the start tag. If anything else
                        // comes first, the name stays null. This next() also advances the loop.
                        if (xpp.next() == XmlPullParser.TEXT)
                        {
                            host.name = xpp.getText();
                        }
                        HOSTS.put(host.id, host);
                    }
                    catch (NumberFormatException e)
                    {
                        Log.i("Util", "Error parsing a host from xml: " + e.toString());
                    }
                }
            }

        }
        catch (Exception e)
        {
            Log.e("Util", "Error parsing tags from xml: " + e.toString());
        }
        finally
        {
            IOUtils.closeQuietly(is);
        }
    }

    /**
     * Gets the external storage path.
     *
     * @return The present working directory in external storage.
     */
    public static String getExternalStoragePath()
    {
        return Environment.getExternalStorageDirectory().getPath() + File.separator + getContext().getString(R.string.config_external_storage_path);
    }

    /**
     * Gets the current locally saved server token.
     *
     * @return The string server token
     */
    public static String getCurrentServerToken()
    {
        // Reads the default shared preferences, not PREFS_MAIN.
        return PreferenceManager.getDefaultSharedPreferences(CONTEXT).getString(PREFS_KEY_SERVER_TOKEN, "");
    }

    /**
     * Returns true if the provided paper type is votable. <br/>
     * Note that the type must match the exact name in the configured list.
     *
     * @param paperType The paper type to check.
     * @return true if the paper type is in the votable list.
     */
    public static boolean isVotablePaperType(final String paperType)
    {
        return VOTABLE_PAPER_TYPES.contains(paperType);
    }

    /**
     * Returns true if the provided paper type is ratable. <br/>
     * Note that the type must match the exact name in the configured list.
     *
     * @param paperType The paper type to check.
     * @return true if the paper type is in the ratable list.
     */
    public static boolean isRateablePaperType(final String paperType)
    {
        return RATEABLE_PAPER_TYPES.contains(paperType);
    }

    public static Day[] getDays(Context context)
    {
        // Lazy load. DAYS is filled only when the day start times are stored, so without them
        // every call runs initialize again.
        if (DAYS == null)
        {
            initialize(context);
        }

        return DAYS;
    }

    public static PointF getRoomCoords(String roomName)
    {
        return ROOMS.get(roomName);
    }

    /**
     * Gets the floor number for a room name.
     * Requires that loadRooms() has been called.
     *
     * @return the room's floor, or the configured default floor if no room name is given
     */
    public static int getFloorByRoomName(Context ctx, String roomName)
    {
        // A null room name gives the configured default floor. A non-null name must be in
        // FLOORS_BY_ROOM, because a missing key unboxes null and throws NullPointerException.
        return (roomName == null) ? ctx.getResources().getInteger(R.integer.config_floor_name_default) : FLOORS_BY_ROOM.get(roomName);
    }

    /**
     * Gets whether there are host tags. Convenience method.
     *
     * @return true if there are host tags available.
     */
    public static boolean isHostTagAvailable()
    {
        return !HOSTS.isEmpty();
    }

    public static Host getHostById(String id)
    {
        return HOSTS.get(id);
    }

    /**
     * Gets the application version code from the manifest.
     *
     * @return The app's version code.
     */
    public static int getAppVersionCode()
    {
        // 0 marks "not yet read". If the lookup fails, it stays 0 and is retried on the next call.
        if (versionCode == 0)
        {
            try
            {
                PackageInfo myPackageInfo = CONTEXT.getPackageManager().getPackageInfo(CONTEXT.getPackageName(), 0);
                versionCode = myPackageInfo.versionCode;
            }
            catch (PackageManager.NameNotFoundException e)
            {
                Log.e(TAG, "Could not get version code!", e);
            }
        }

        return versionCode;
    }

    /**
     * Gets the application version name from the manifest.
     *
     * @return The app's version name.
     */
    public static String getAppVersionName()
    {
        // A null or empty name means "not yet read", so a failed lookup is retried on the next
        // call.
        if (Util.isNullOrEmpty(versionName))
        {
            try
            {
                PackageInfo myPackageInfo = CONTEXT.getPackageManager().getPackageInfo(CONTEXT.getPackageName(), 0);
                versionName = myPackageInfo.versionName;
            }
            catch (PackageManager.NameNotFoundException e)
            {
                Log.e(TAG, "Could not get version name!", e);
            }
        }

        return versionName;
    }

    /**
     * Get the database version number
     */
    public static int getCurrentDatabaseVersion()
    {
        // With nothing stored, this falls back to the packaged config version.
        return getContext().getSharedPreferences(ConferenceApp.PREFS_MAIN, MODE_PRIVATE).getInt(ConferenceApp.PREFS_KEY_DB_VERSION, getContext().getResources().getInteger(R.integer.config_db_version));
    }

    /**
     * Set the database version number
     */
    public static void setNewDatabaseVersion(int version)
    {
        // The version only ever increases. An equal or lower value is ignored.
        if (version > getCurrentDatabaseVersion())
        {
            SharedPreferences.Editor editPrefs = getContext().getSharedPreferences(ConferenceApp.PREFS_MAIN, MODE_PRIVATE).edit();
            editPrefs.putInt(ConferenceApp.PREFS_KEY_DB_VERSION, version);
            // commit writes synchronously, so an immediate getCurrentDatabaseVersion sees the new
            // value.
            editPrefs.commit();
        }
    }

    public static Context getContext()
    {
        return CONTEXT;
    }
}
