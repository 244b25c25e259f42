/*
 * Wraps a per-language prebuilt SQLite database of abbreviations (table ICD) and a separate
 * database of user-added pairs (table OwnAbbrevs). The constructor lets DatabaseHelper copy or
 * refresh the prebuilt file. When that helper reports it overwrote an older installed copy, every
 * stored own pair is replayed into the new main database, so user additions survive a refresh.
 * select returns null until openDB has set the shared mainDatabase field, and
 * addAbbrevExplanationPair needs that field set as well. New pairs are filed under a letter group
 * row, given the next free ID2, and optionally mirrored into OwnAbbrevs with a broadcast.
 */
package eu.ixtetro.NativeMedAbbrev;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public class DatabaseAdapter {
    private DatabaseHelper dbHelper = null;
    private OwnAbbrevsDBHelper ownAbbrevsDBHelper = null;
    /**
     * Held open only while own pairs are being written or replayed; reset to null after each close
     * so the null-or-closed checks reopen it.
     */
    private SQLiteDatabase ownAbbrevsDB = null;
    private SQLiteDatabase mainDatabase = null;
    /**
     * Sentinel meaning no row was read. IDs are built with String.valueOf of an int, so a real ID
     * can never equal it.
     */
    static final String NO_DATA = "no_data";
    /**
     * Language shortcut; any value whose lower-case form contains "ru" switches on the extra
     * Cyrillic-group lookup in addAbbrevExplanationPair.
     */
    private String dbLanguage = null;
    private Context applicationContext;

    public DatabaseAdapter(Context appContext, String langShortcut) {
        this.applicationContext = appContext;
        dbHelper = new DatabaseHelper(applicationContext, langShortcut);
        ownAbbrevsDBHelper = new OwnAbbrevsDBHelper(applicationContext);
        dbLanguage = langShortcut;
        boolean createDatabase;
        try {
            // Per DatabaseHelper.createDatabase, true only when an installed database was older
            // than the asset's version and was overwritten; a first install returns false, so no
            // replay happens then.
            createDatabase = dbHelper.createDatabase();
        } catch (IOException | SQLException ioe) {
            // Any copy or open failure aborts construction, so an adapter is never built without
            // its database file.
            throw new Error("Unable to copy db file to app folder");
        }
        // The own database is always closed afterwards, so later calls that need it must reopen
        // it. The replay writes into the main database, so that one is opened first.
        if (createDatabase) {
            openDB();
            if(ownAbbrevsDB == null || !(ownAbbrevsDB.isOpen())) {
                try {
                    openOwnAbbrevDB();
                    // Replays every OwnAbbrevs row into the freshly copied main database without
                    // writing the rows back to OwnAbbrevs.
                    syncMainDBWithOwnDB();
                } catch(SQLException e) {
                    // Only logged: the adapter stays usable, holding whatever pairs were replayed
                    // before the failure.
                    e.printStackTrace();
                } finally {
                    if(ownAbbrevsDB != null) {
                        ownAbbrevsDB.close();
                        ownAbbrevsDB = null;
                    }
                }
            } else {
                syncMainDBWithOwnDB();
                if(ownAbbrevsDB != null) {
                    ownAbbrevsDB.close();
                    ownAbbrevsDB = null;
                }
            }
        }
    }

    public void openDB() throws SQLException {
        mainDatabase = dbHelper.getWritableDatabase();
    }

    void openOwnAbbrevDB() throws SQLException {
        ownAbbrevsDB = ownAbbrevsDBHelper.getWritableDatabase();
    }

    /**
     * Nulling the field makes select return null afterwards instead of querying a closed handle.
     */
    public void closeDB() {
        if (mainDatabase != null) {
            mainDatabase.close();
            mainDatabase = null;
        }
    }

    /**
     * Runs raw SQL with no bind arguments. Returns null when openDB has not run or the database is
     * closed, so callers must null-check, and the caller must close any cursor returned.
     */
    public Cursor select(String query) {
        Cursor cursor = null;
        if (mainDatabase != null) {
            if (mainDatabase.isOpen()) {
                try {
                    cursor = mainDatabase.rawQuery(query, null);
                } catch (SQLException e) {
                    throw new Error("Database problem");
                }
            }
        }
        return cursor;
    }

    /**
     * Returns 0 when there is no CONFIG table or select yields null, and 3 when CONFIG exists but
     * has no DATABASE VERSION row. Otherwise it returns the stored value parsed as an int, and a
     * non-numeric value throws NumberFormatException.
     */
    public int getInstalledDatabaseVersion() {
        Cursor cursor = null;

        String dbVer = "0";
        cursor = select("select DISTINCT tbl_name from sqlite_master where tbl_name = 'CONFIG'");
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                // The first cursor is closed before being replaced by the second query's cursor;
                // the close below then releases whichever one is current.
                cursor.close();
                cursor = select("select VALUE from CONFIG where KEY = 'DATABASE VERSION'");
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
     * Inserts abbrev|explanation as a leaf row (NODE_TYPE 21) under the group row (NODE_TYPE 20)
     * for the abbreviation's first character, with ID2 one past the current maximum. Synchronized
     * so the read of the largest ID2 and the insert using it are not interleaved between threads
     * on this adapter. Returns false when ICD has no rows, when the ICD insert throws, or, with
     * addToOwnAbbrevs, when OwnAbbrevs cannot be opened or written.
     */
    public synchronized boolean addAbbrevExplanationPair(String abbrev, String explanation, boolean addToOwnAbbrevs) {
        Cursor cursor = null;
        Map<Integer, String> ruDbLatinGroups = new HashMap<Integer, String>();   // Przechowuje identyfikatory i nazwy grup z bazy rosyjskiej
        String ID1 = "";  // ID grupy, do ktorej trafi para skrót - pełna nazwa
        String ID3 = "0";
        String ID4 = "0";
        String ID5 = "0";
        String ID6 = "0";
        String NODE_TYPE = "21";  // Rodzaj "noda" - skrotu / nazwy
        String IS_LEAF = "1";
        String FAVOURITE = "0";
        String NODE_NAME = abbrev + "|" + explanation;  // Wbrew nazwie zawiera skrót | pełna nazwa
        String queryForFirstLetterID;  // Zapytania o ID grupy, do ktorej nalezy pierwsza litera skrotu
        String queryForSpecialSignsGroupID;
        String queryForLastRowID;
        String lastRowID = NO_DATA;
        String columnID = NO_DATA;
        String firstLetterOfAbbrev; // Pierwsza litera skrotu, celem znalezienia grupy, do której zostanie przypisana para skrót-nazwa
        boolean result = false;

        // For Russian databases, maps the ID1 of each group row containing the Cyrillic marker to
        // its name stripped of that marker, spaces, colons and bars, then upper-cased; e.g. marker
        // + ": A|" becomes "A".
        if(dbLanguage.toLowerCase().contains("ru")) {
            String ruQuery = "SELECT ID1, NODE_NAME FROM ICD WHERE NODE_TYPE = 20" +
                    " AND NODE_NAME LIKE '%Латиница%'";
            cursor = mainDatabase.rawQuery(ruQuery, null);
            while(cursor.moveToNext()) {
                String value = cursor.getString(cursor.getColumnIndex("NODE_NAME"));
                int id1 = cursor.getInt(cursor.getColumnIndex("ID1"));
                value = value.replace("Латиница", "")
                        .replace(" ", "")
                        .replace(":", "")
                        .replace("|", "");
                ruDbLatinGroups.put(id1, value.toUpperCase());
            }
            cursor.close();
        }

        // Only the first character picks the group; an empty abbrev throws
        // StringIndexOutOfBoundsException here.
        firstLetterOfAbbrev = String.valueOf(abbrev.charAt(0));  // Dostajemy skrót - ustalamy pierwszą literę
        // A leading digit files the pair under the group named "0-9|".
        if(TextUtils.isDigitsOnly(firstLetterOfAbbrev)) {     // i szukamy dopasowania w tabeli
            queryForFirstLetterID = "SELECT ID1 FROM ICD WHERE NODE_TYPE = 20" +
                    " AND NODE_NAME = '0-9|'";
            cursor = mainDatabase.rawQuery(queryForFirstLetterID, null);
            while (cursor.moveToNext()) {
                columnID = String.valueOf(cursor.getInt(cursor.getColumnIndex("ID1")));
            }
            cursor.close();
            ID1 = columnID;
        } else {
            queryForFirstLetterID = "SELECT ID1 FROM ICD WHERE NODE_TYPE = 20" +
                    " AND NODE_NAME = ?";
            // Group rows are named by the upper-case letter plus a bar, e.g. abbrev "ekg" looks up
            // "E|"; the name is passed as a bound argument.
            cursor = mainDatabase.rawQuery(queryForFirstLetterID, new String[]{firstLetterOfAbbrev.toUpperCase() + "|"});
            while (cursor.moveToNext()) {
                columnID = String.valueOf(cursor.getInt(cursor.getColumnIndex("ID1")));
            }
            cursor.close();

            // No group for the original letter. Russian databases first try the Latin-group map
            // with the letter itself. If that fails, or for other languages, the letter is
            // transliterated and tried again, with "Signs|" as the last fallback.
            if (columnID.equals(NO_DATA)) {

                boolean goOn = true;

                if(dbLanguage.toLowerCase().contains("ru")) {
                    if(ruDbLatinGroups.containsValue(firstLetterOfAbbrev.toUpperCase())) {
                        goOn = false;

                        loop:
                        for(Map.Entry<Integer, String> entry : ruDbLatinGroups.entrySet()) {
                            if(entry.getValue().equals(firstLetterOfAbbrev.toUpperCase())) {
                                ID1 = String.valueOf(entry.getKey());
                                break loop;
                            }
                        }
                    }
                }

                if(goOn) {
                    // localCharsToLatin can return more than one character, so only its first is
                    // kept for the lookup.
                    firstLetterOfAbbrev = LangUtils.localCharsToLatin(firstLetterOfAbbrev);
                    if(firstLetterOfAbbrev.length() > 1) {
                        firstLetterOfAbbrev = String.valueOf(firstLetterOfAbbrev.charAt(0));
                    }

                    if (dbLanguage.toLowerCase().contains("ru")) {
                        if (ruDbLatinGroups.containsValue(firstLetterOfAbbrev.toUpperCase())) {
                            loop:
                            for (Map.Entry<Integer, String> entry : ruDbLatinGroups.entrySet()) {
                                if (entry.getValue().equals(firstLetterOfAbbrev.toUpperCase())) {
                                    ID1 = String.valueOf(entry.getKey());
                                    break loop;
                                }
                            }
                        } else {
                            // In a Russian database, a transliterated letter that still has no
                            // Latin group goes straight to "Signs|" without querying the letter
                            // groups again.
                            queryForSpecialSignsGroupID = "SELECT ID1 FROM ICD WHERE NODE_TYPE = 20" +
                                    " AND NODE_NAME = 'Signs|'";
                            cursor = mainDatabase.rawQuery(queryForSpecialSignsGroupID, null);
                            while (cursor.moveToNext()) {
                                columnID = String.valueOf(cursor.getInt(cursor.getColumnIndex("ID1")));
                            }
                            cursor.close();
                            ID1 = columnID;
                        }
                    } else {
                        queryForFirstLetterID = "SELECT ID1 FROM ICD WHERE NODE_TYPE = 20" +
                                " AND NODE_NAME = ?";
                        cursor = mainDatabase.rawQuery(queryForFirstLetterID, new String[]{firstLetterOfAbbrev.toUpperCase() + "|"});
                        while (cursor.moveToNext()) {
                            columnID = String.valueOf(cursor.getInt(cursor.getColumnIndex("ID1")));
                        }
                        cursor.close();

                        if (columnID.equals(NO_DATA)) {
                            queryForSpecialSignsGroupID = "SELECT ID1 FROM ICD WHERE NODE_TYPE = 20" +
                                    " AND NODE_NAME = 'Signs|'";
                            cursor = mainDatabase.rawQuery(queryForSpecialSignsGroupID, null);
                            while (cursor.moveToNext()) {
                                columnID = String.valueOf(cursor.getInt(cursor.getColumnIndex("ID1")));
                            }
                            cursor.close();
                            ID1 = columnID;
                        } else {
                            ID1 = columnID;   // ID grupy, do ktorej trafi nowa para
                        }
                    }
                }
            } else {
                ID1 = columnID;
            }
        }

        // The next ID2 is one past the largest existing one, e.g. a maximum of 5000 gives 5001;
        // values are read with getInt.
        queryForLastRowID = "SELECT ID2 FROM ICD ORDER BY ID2 DESC LIMIT 1";
        cursor = mainDatabase.rawQuery(queryForLastRowID, null);     // Ustalamy ostatnie ID2 w tabeli
        while (cursor.moveToNext()) {
            lastRowID = String.valueOf(cursor.getInt(cursor.getColumnIndex("ID2")));
        }
        cursor.close();
        if (!(lastRowID.equals(NO_DATA))) {            // Jesli tabela jest pusta,
                                                       // to nie ma wartości do inkrementacji
            String ID2 = String.valueOf(Integer.valueOf(lastRowID) + 1); // Kolejne ID2
            ContentValues cv = new ContentValues();
            cv.put("ID1", ID1);
            cv.put("ID2", ID2);
            cv.put("ID3", ID3);
            cv.put("ID4", ID4);
            cv.put("ID5", ID5);
            cv.put("ID6", ID6);
            cv.put("NODE_TYPE", NODE_TYPE);
            cv.put("NODE_NAME", NODE_NAME);
            cv.put("IS_LEAF", IS_LEAF);
            cv.put("FAVOURITE", FAVOURITE);
            // URL is stored as SQL NULL, not as an empty string.
            cv.putNull("URL");
            try {
                mainDatabase.insert("ICD", null, cv);
                result = true;
                // The replay path passes false so replayed pairs are not stored again in
                // OwnAbbrevs.
                if(!addToOwnAbbrevs) {
                    return true;       // Bez dopisywania pary do tabeli własnych skrótów
                }
            } catch (SQLException e) {
                e.printStackTrace();
                return false;
            }
            try {  // ... a jeśli musimy dodawać ją do lokalnej tabeli dodanych przez użytkownika (własnych skrótów)
                 // Reopened on demand, because it is closed after every use.
                 if(ownAbbrevsDB == null || !(ownAbbrevsDB.isOpen()))  {
                 openOwnAbbrevDB();
                 }

                 ContentValues cv1 = new ContentValues();
                 cv1.put("Abbrev", abbrev);
                 cv1.put("Explanation", explanation);

                 try {
                     ownAbbrevsDB.insert("OwnAbbrevs", null, cv1);
                     result = true;
                 } catch (SQLException e) {
                     e.printStackTrace();
                     return false;
                 }

                 ownAbbrevsDB.close();
                 ownAbbrevsDB = null;

                 // Reached only after a successful OwnAbbrevs insert, so FirstParam is always true
                 // here; nothing is sent when no context was given.
                 Intent broadcastIntent = new Intent("eu.ixtetro.NativeMedAbbrev.BBAReceiver");
                 broadcastIntent.putExtra("MethodName", "OnOwnPairLocalAdded");
                 broadcastIntent.putExtra("FirstParam", result);
                 if(applicationContext != null) {
                     applicationContext.sendBroadcast(broadcastIntent);
                 }

            } catch (SQLException e) {
                e.printStackTrace();
                result = false;
            }

        }
        return result;
    }


    /**
     * Needs both ownAbbrevsDB and mainDatabase open. Each call appends every OwnAbbrevs pair to
     * ICD with new ID2 values and does not check for existing pairs.
     */
    private void syncMainDBWithOwnDB() {
        String queryForAllOwn = "SELECT * FROM OwnAbbrevs";
        Cursor cursor = ownAbbrevsDB.rawQuery(queryForAllOwn, null);
        while (cursor.moveToNext()) {
            String abbrev = cursor.getString(cursor.getColumnIndex("Abbrev"));
            String explanation = cursor.getString(cursor.getColumnIndex("Explanation"));
            addAbbrevExplanationPair(abbrev, explanation, false);
        }
        cursor.close();
    }

    /**
     * Copies the OwnAbbrevs file from a data folder whose package name carries the upper-cased
     * language, e.g. "pl" reads /data/data/eu.ixtetro.NativeMedAbbrevPL/databases/OwnAbbrevsDB.db.
     * It writes medabbrev_pl.db in the public Downloads directory, overwriting any earlier file,
     * and any failure is only logged.
     */
    public void exportDB() {
        try {
            String inFileName = "/data/data/eu.ixtetro.NativeMedAbbrev" + dbLanguage.toUpperCase()
                    + "/databases/OwnAbbrevsDB.db";
            File dbFile = new File(inFileName);
            FileInputStream fis = new FileInputStream(dbFile);
            String outFileName = Environment.getExternalStorageDirectory() + "/medabbrev_" + dbLanguage.toLowerCase() + ".db";

            File backupDB = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                    "medabbrev_" + dbLanguage.toLowerCase() + ".db");
            OutputStream output = new FileOutputStream(backupDB);

            // Transfer bytes from the input file to the output file
            byte[] buffer = new byte[1024];
            int length;
            // read returns -1 at the end of the stream, ending the loop, and each write copies
            // only the bytes actually read.
            while ((length = fis.read(buffer)) > 0) {
                output.write(buffer, 0, length);
            }

            // Close the streams
            output.flush();
            output.close();
            fis.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
