package com.valtavia.conference.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.valtavia.conference.ConferenceApp;
import com.valtavia.conference.R;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

/**
 * Database helper that builds the database from SQL scripts stored in the external storage
 * path.<br>
 * <br>
 * onCreate runs the script named by config_db_filename, onUpgrade runs one script per version
 * step:
 * 
 * <pre>
 * - db_v1_v2.sql -> file containing statements to transform version 1 into version 2
 * - db_v2_v3.sql -> ...
 * </pre>
 * 
 * Each script is deleted after it was executed.
 */
public class DownloadDBHelper extends SQLiteOpenHelper {

    private Context context;

    public DownloadDBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, null, version);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            File sqlFile = new File(ConferenceApp.getExternalStoragePath() + File.separator
                    + context.getString(R.string.config_db_filename));
            String sqlString = FileUtils.readFileToString(sqlFile, "UTF-8");
            DBAdapter.execMultipleSqlStatements(db, sqlString, true);
            FileUtils.deleteQuietly(sqlFile);
        } catch (IOException ioe) {
            if (ConferenceApp.isDebug())
                Log.e(getClass().getSimpleName(), Log.getStackTraceString(ioe.fillInStackTrace()));
            // Exit the app
            System.exit(0);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (ConferenceApp.isDebug())
            Log.i(getClass().getSimpleName(), "onUpgrade called from " + oldVersion + " to "
                    + newVersion);
        if (oldVersion < newVersion) {
            for (int i = oldVersion; i < newVersion; i++) {
                try {
                    File upSqlFile = new File(ConferenceApp.getExternalStoragePath()
                            + File.separator + String.format("db_v%d_v%d.sql", i, i + 1));
                    String upgradeSqlString = FileUtils.readFileToString(upSqlFile);
                    DBAdapter.execMultipleSqlStatements(db, upgradeSqlString, true);
                    FileUtils.deleteQuietly(upSqlFile);
                } catch (IOException e) {
                    if (ConferenceApp.isDebug())
                        Log.e(getClass().getSimpleName(),
                                "could not open: " + e.getLocalizedMessage());
                    // break out of for-loop
                    break;
                }
            }
        }
        if (ConferenceApp.isDebug())
            Log.i(getClass().getSimpleName(), "upgrade finished");
    }
}
