package eu.ixtetro.NativeMedAbbrev;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Serves a prebuilt database shipped in assets under a .jpg name and copies it into the app's
 * databases folder. The static name fields are overwritten by each new instance.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    //The Android's default system path of your application database.

    private static String DB_PATH = null;
    private static String DB_NAME_SRC = null;

    private static String DB_NAME = null;

    private SQLiteDatabase myDatabase;

    private Context applicationContext;
    String dbVersionFromResources = null;

    private static final int MAIN_DATABASE = 0;
    private static final int OWN_ABBREVS_DATABASE = 1;

    /**
     * Constructor Takes and keeps a reference of the passed context in order to access to the application
     * assets and resources.
     *
     * @param context context used to access the assets and resources
     * @param langShortcut language of the database
     */
    public DatabaseHelper(Context context, String langShortcut) {

        // The SQLiteOpenHelper version stays at 1. Upgrades are driven instead by the CONFIG
        // version compared with the resources version.
        super(context, "medabbrev_" + langShortcut.toLowerCase() + ".db", null, 1);
        DB_NAME = "medabbrev_" + langShortcut.toLowerCase() + ".db";
        DB_NAME_SRC = "medabbrev_" + langShortcut.toLowerCase() + ".jpg";
        DB_PATH = context.getDatabasePath(DB_NAME).getParent() + "/";
        dbVersionFromResources = Utils.getDBVersionFromResources(context);
        applicationContext = context;
    }

    /**
     * Creates a empty database on the system and rewrites it with your own database.
     */
    public boolean createDatabase() throws IOException, SQLException {
        boolean retValue;

        try {
            boolean dbExist = checkDatabaseExistance();

            if (dbExist) {
                openDatabase();

                int installedDbVer = getInstalledDatabaseVersion();
                int actualDbVer = Integer.parseInt(dbVersionFromResources);

                if (installedDbVer < actualDbVer) {
                    copyDatabase();
                    openDatabase();

                    retValue = true;
                } else {
                    retValue = false;
                }
            } else {
                // By calling this method and empty database will be created into the default system path
                // of your application so we are gonna be able to overwrite that database with our database.
                SQLiteDatabase db = this.getReadableDatabase();
                db.close();

                copyDatabase();
                openDatabase();

                retValue = false;
            }

        } catch (SQLException | IOException e) {
            e.printStackTrace();

            // The original exception is replaced by a new one of the same kind, so its message and
            // cause are lost.
            if (e instanceof SQLException)
                throw new SQLException();

            throw new IOException();
        } finally {
            if (myDatabase != null) {
                myDatabase.close();
                myDatabase = null;
                // applicationContext is cleared here, so copyDatabase cannot run again on this
                // instance.
                applicationContext = null;
            }
        }
        return retValue;
    }

    /**
     * Check if the database already exist to avoid re-copying the file each time you open the
     * application.
     * @return true if it exists, false if it doesn't
     */
    private boolean checkDatabaseExistance() {
        SQLiteDatabase db = null;

        try {
            String myPath = DB_PATH + DB_NAME;
            File dbFile = new File(myPath);

            if (dbFile.exists())
                db = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READWRITE);
        } catch (SQLiteException e) {
            //Database doesn't exist yet.
        }

        boolean exists = false;

        if (db != null) {
            db.close();
            exists = true;
        }

        return exists;
    }

    /**
     * Same rules as the adapter version: 0 with no CONFIG table, 3 with no version row.
     */
    private int getInstalledDatabaseVersion() {
        Cursor cursor = null;

        String dbVer = "0";
        cursor = myDatabase.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = 'CONFIG'", null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.close();

                cursor = myDatabase.rawQuery("select VALUE from CONFIG where KEY = 'DATABASE VERSION'", null);
                if (cursor != null) {
                    if (cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        dbVer = cursor.getString(0);
                        Log.d("WersjaBazy", "Udalo sie pobrac wersje zainstalowanej bazy: " + dbVer);
                    } else {
                        dbVer = "3";
                    }
                }
            }

            if (cursor != null) {
                cursor.close();
            }
        }

        return Integer.parseInt(dbVer);
    }

    /**
     * Copies your database from your local assets-folder to the just created empty database in the
     * system folder, from where it can be accessed and handled.
     * This is done by transferring bytestream.
     */
    private void copyDatabase() throws IOException {
        InputStream myInput = applicationContext.getAssets().open(DB_NAME_SRC); // Open your local db as the input stream

        String outFileName = DB_PATH + DB_NAME; // Path to the just created empty static_db

        OutputStream myOutput = new FileOutputStream(outFileName); // Open the empty db as the output stream

        byte[] buffer = new byte[1024]; // transfer bytes from the input file to the output file

        int length;
        while ((length = myInput.read(buffer)) > 0) {
            myOutput.write(buffer, 0, length);
        }

        myOutput.flush(); // Close the streams
        myOutput.close();
        myInput.close();
    }

    private void openDatabase() throws SQLException {
        myDatabase = SQLiteDatabase.openDatabase(DB_PATH + DB_NAME, null, SQLiteDatabase.OPEN_READWRITE);
    }

    /**
     * Called when the class is instantiated for the first time and the database doesn't exist yet.
     *
     * @param db object returned by getReadableDatabase or getWritableDatabase
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // In this case we don't create the db here since we are just copying this prebuilt version.
    }

    @Override
    public synchronized void close() {   //override of the close method to be able to close the streams in case they have been opened.
        if (myDatabase != null)
            myDatabase.close();
        super.close();
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

}
