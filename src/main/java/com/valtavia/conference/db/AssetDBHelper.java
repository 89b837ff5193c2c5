/*
 * Installs a prebuilt SQLite database from the assets folder and upgrades it with SQL scripts that
 * are also read from assets. Call createDataBase before normal use. It checks for the file at
 * DBAdapter's database path and, if the file is absent, lets the base class create an empty
 * database there, then overwrites that file with the asset copy. Later, when the base class
 * reports a higher version, onUpgrade hands off to upgradeDatabase. That method runs one asset
 * script per version step, each inside its own transaction.
 */
package com.valtavia.conference.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * Database helper for the db.db SQLite database shipped in the assets folder.
 */
public class AssetDBHelper extends SQLiteOpenHelper {

    /**
     * Used only to reach the AssetManager, both when copying the database and when opening upgrade
     * scripts.
     */
    private Context context;

    public AssetDBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
        this.context = context;
    }

    /**
     * Builds nothing, because the tables and data arrive by copying the asset file in
     * createDataBase.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i("Database", "onUpgrade called from " + oldVersion + " to " + newVersion);
        // Only forward steps run scripts; equal versions do nothing.
        if (oldVersion < newVersion) {
            upgradeDatabase(db, oldVersion, newVersion);
        }
    }

    /**
     * Copy an existing SQLite database to the Android internal database folder.
     * Requires db.db to be in assets folder.
     */
    public void createDataBase() {
        boolean dbExist = existsDatabase();
        if (!dbExist) {
            // Opening through the base class first creates the database folder and an empty file,
            // so copyDataBase has a location to write into; the asset copy then replaces that
            // empty file.
            this.getReadableDatabase();
            try {
                copyDataBase();
            } catch (IOException e) {
                // Error is unchecked and is not an Exception, so a plain catch of Exception
                // further up does not stop it.
                throw new Error("Error copying database", e);
            }
        }
    }

    @SuppressWarnings("unused")
    private void fillTags(SQLiteDatabase db) {
        Cursor allPapers = db.query("paper", new String[] { "_id", "title" }, null, null, null,
                null, null);

        HashMap<String, HashSet<Integer>> tags = new HashMap<String, HashSet<Integer>>();
        int idIndex = allPapers.getColumnIndex("_id");
        int titleIndex = allPapers.getColumnIndex("title");

        while (allPapers.moveToNext()) {
            String[] split = TextUtils.split(allPapers.getString(titleIndex), " ");
            for (String s : split) {
                s = s.trim().toLowerCase().replace(":", "").replace(",", "");
                if (TextUtils.isDigitsOnly(s) || s.length() <= 3) {
                    continue;
                }
                if (tags.containsKey(s)) {
                    tags.get(s).add(allPapers.getInt(idIndex));
                } else {
                    HashSet<Integer> set = new HashSet<Integer>();
                    set.add(allPapers.getInt(idIndex));
                    tags.put(s, set);
                }
            }
        }

        ContentValues cv = new ContentValues();
        for (String s : tags.keySet()) {
            cv.clear();
            cv.put("tag", s);
            cv.put("appearance_count", tags.get(s).size());
            long tid = db.insert("tag", null, cv);

            cv.clear();
            cv.put("tag_id", tid);
            for (Integer pid : tags.get(s)) {
                cv.put("paper_id", pid);
                db.insert("paper_tags", null, cv);
            }
        }

    }

    /**
     * Checks if db.db already exists in the internal database folder.
     * 
     * @return
     */
    private boolean existsDatabase() {
        SQLiteDatabase checkDB = null;
        // Same file that copyDataBase writes, built from DBAdapter's path plus name.
        File dbFile = new File(DBAdapter.DATABASE_PATH + DBAdapter.DATABASE_NAME);

        if (dbFile.exists()) {
            try {
                // A failed open is swallowed; the open attempt does not change the returned value.
                checkDB = SQLiteDatabase.openDatabase(DBAdapter.DATABASE_PATH
                        + DBAdapter.DATABASE_NAME, null, SQLiteDatabase.OPEN_READWRITE);
                if (checkDB != null) {
                    checkDB.close();
                }
            } catch (SQLiteException e) {
            }
        }
        // True whenever the file exists, even if it could not be opened above.
        return dbFile.exists();
    }

    /**
     * Copies database db.db from assets folder to internal database folder.
     * 
     * @throws IOException
     */
    private void copyDataBase() throws IOException {
        InputStream myInput = context.getAssets().open(DBAdapter.DATABASE_NAME);
        String outFileName = DBAdapter.DATABASE_PATH + DBAdapter.DATABASE_NAME;
        OutputStream myOutput = new FileOutputStream(outFileName);

        byte[] buffer = new byte[1024];
        int length;
        // Copies in 1024-byte chunks until read reports no more data (-1).
        while ((length = myInput.read(buffer)) > 0) {
            myOutput.write(buffer, 0, length);
        }

        myOutput.flush();
        myOutput.close();
        myInput.close();

    }

    /**
     * Runs the db_vX_vY.sql scripts from the assets folder, one per version step.
     */
    private void upgradeDatabase(SQLiteDatabase db, int oldVersion, int newVersion) {
        // One script per step, e.g. oldVersion 2 and newVersion 4 run db_v2_v3.sql, then
        // db_v3_v4.sql.
        for (int i = oldVersion; i < newVersion; i++) {
            try {
                String configFileName = String.format("db_v%d_v%d.sql", i, i + 1);
                AssetManager am = context.getResources().getAssets();
                InputStream is = am.open(configFileName);
                BufferedReader br = new BufferedReader(new InputStreamReader(is));

                String line;
                List<String> sqlStatements = new ArrayList<String>();
                while ((line = br.readLine()) != null) {
                    line = line.trim();
                    // Lines that are empty or one character long after trimming are dropped; every
                    // other line is executed as a whole statement, so each statement in a script
                    // must fit on one line.
                    if (line.length() > 1) {
                        sqlStatements.add(line);
                    }
                }
                br.close();
                // Wraps one script; marking success before endTransaction commits that script's
                // statements together.
                db.beginTransaction();
                for (String s : sqlStatements) {
                    db.execSQL(s);
                }
                db.setTransactionSuccessful();
                db.endTransaction();
            } catch (IOException e) {
                Log.e("Database", "could not open: " + e.getLocalizedMessage());
                // A missing script stops the loop, so that step and all later steps are not run.
                break;
            }
        }
    }

}
