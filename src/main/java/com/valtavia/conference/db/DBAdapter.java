package com.valtavia.conference.db;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import com.valtavia.conference.ConferenceApp;
import com.valtavia.conference.R;
import com.valtavia.conference.interfaces.IDBAdapter;
import com.valtavia.conference.util.Util;

/**
 * Provides all Database functions for the Application.
 * 
 */
public class DBAdapter extends SuperDBAdapter implements IDBAdapter {

    // ===========================================================
    // Fields
    // ===========================================================

    /** Helper object to create/upgrade the Database */
    private static SQLiteOpenHelper DB_HELPER;
    /** SQLiteDatabase for all database stuff */
    private static SQLiteDatabase DB;

    /** The current version of the database to be used */
    public static int DATABASE_VERSION = ConferenceApp.getCurrentDatabaseVersion();

    /**
     * The Context for all inner class usages
     */
    private static final Context APP_CONTEXT = ConferenceApp.getContext();

    // ===========================================================
    // Constants
    // ===========================================================

    /** Database Name */
    public static final String DATABASE_NAME = "db.db";
    /**
     * The Path to the Database.<br>
     * Always use this as first part of databases.<br>
     * Example: DATABASE_PATH + DATABASE_NAME
     */
    public static final String DATABASE_PATH = ConferenceApp.getContext().getDatabasePath(DATABASE_NAME).getParent() + "/";
    /**
     * Possible Database Types. Update the strings.xml resource to use 'download' type.<br>
     * use case:
     * 
     * <pre>
     *  if (getContext().getString(R.string.config_db_type).equals(DBAdapter.DB_TYPE_ASSET)) ...
     *  </pre>
     * 
     */
    public static final String DB_TYPE_ASSET = "asset";
    public static final String DB_TYPE_DOWNLOAD = "download";

    /**
     * The Context for all public usages. Use only ApplicationContext!
     */
    public final Context context;
    private static volatile DBAdapter INSTANCE;

    // ===========================================================
    // Constructors
    // ===========================================================

    public static DBAdapter getInstance() {
        if (INSTANCE == null) {
            synchronized (DBAdapter.class) {
                if (INSTANCE == null) {
                    INSTANCE = new DBAdapter();
                }
            }
        }
        return INSTANCE;
    }

    /*
     * ==============================================
     * 
     * General
     * 
     * ==============================================
     */

    private DBAdapter() {
        context = ConferenceApp.getContext().getApplicationContext();
        DATABASE_VERSION = ConferenceApp.getCurrentDatabaseVersion();
        init(false);
    }

    private static void init(boolean forceCreateDBHelper) {
        if (DB_HELPER == null || forceCreateDBHelper) {
            DB_HELPER = createDBHelper(APP_CONTEXT.getString(R.string.config_db_type), APP_CONTEXT);
        }
        if (DB == null || !DB.isOpen()) {
            try {
                DB = DB_HELPER.getWritableDatabase();
            } catch (SQLiteException ex) {
                if (ConferenceApp.isDebug()) {
                    Log.e(DBAdapter.class.getSimpleName(), ex.getLocalizedMessage());
                    Log.e(DBAdapter.class.getSimpleName(), ex.getStackTrace().toString());
                }
                DB = DB_HELPER.getReadableDatabase();
            }
        }
    }

    @Override
    public void finalize() {
        if (DB != null) {
            DB.close();
        }
    }

    // ===========================================================
    // Getter & Setter
    // ===========================================================

    @Override
    public SQLiteDatabase getDB() {
        return DB;
    }

    /**
     * Creates a SQLiteOpenHelper based on the configuration in strings.xml.
     */
    private static SQLiteOpenHelper createDBHelper(String type, Context context) {
        SQLiteOpenHelper helper;
        if (type.equals(DB_TYPE_ASSET)) {
            helper = new AssetDBHelper(context, DATABASE_NAME, null, DATABASE_VERSION);
            // copy the database from the assets folder if it does not exist yet
            ((AssetDBHelper) helper).createDataBase();
            ((AssetDBHelper) helper).close();
        } else {
            helper = new DownloadDBHelper(context, DATABASE_NAME, null, DATABASE_VERSION);
        }
        return helper;
    }

    public static void migrateDatabase(int newDatabaseVersion) {
        if (newDatabaseVersion > DATABASE_VERSION) {
            ConferenceApp.setNewDatabaseVersion(newDatabaseVersion);
            DATABASE_VERSION = ConferenceApp.getCurrentDatabaseVersion();
            // closes, creates a new DBHelper instance (thus upgrading the DB) and reopens the
            // database
            getInstance().getDB().close();
            init(true);
            // the programme is current now, so an update that a start flagged is done
            APP_CONTEXT.getSharedPreferences(ConferenceApp.PREFS_MAIN, Context.MODE_PRIVATE).edit()
                    .putBoolean(ConferenceApp.PREFS_KEY_DB_UPGRADE, false).commit();
        }
    }

    // ===========================================================
    // Util Methods
    // ===========================================================

    /**
     * Helper method for upgrading the database scheme. Split a SQL string and execute the
     * statements, optionally in one transaction.
     * 
     * @param db
     * @param statementsText
     */
    public static void execMultipleSqlStatements(SQLiteDatabase db, String statementsText,
            boolean isTransactional) {
        String[] statements = TextUtils.split(statementsText, ";\n");
        if (isTransactional) {
            db.beginTransaction();
        }
        for (String statement : statements) {
            if (Util.isNotNullOrEmpty(statement)) {
                try {
                    db.execSQL(statement);
                } catch (IllegalArgumentException illegalArgEx) {
                    if (ConferenceApp.isDebug()) {
                        Log.e(DBAdapter.class.getSimpleName(),
                                "Illegal Argument: Could not execute SQL statement: " + statement);
                    }
                } catch (SQLException e) {
                    if (ConferenceApp.isDebug()) {
                        Log.e(DBAdapter.class.getSimpleName(),
                                "SQLException: Could not execute SQL statement: " + statement);
                    }
                }
            }
        }
        if (isTransactional) {
            db.setTransactionSuccessful();
            db.endTransaction();
        }
    }
}
