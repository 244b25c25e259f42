/*
 * Keeps a local SQLite store for three name lists (abbreviations, answers and sync candidates),
 * the checked [Begin, End] ranges kept for each list, a queue of method calls with their
 * parameters, and the IDs of handled notifications. open() has to be called first. Methods that
 * use the database field check that it is non-null and open, and otherwise skip their work and
 * return a fallback such as 0, null, false or a fixed marker string. Lookups that find nothing
 * return that marker string instead of null, and the area-merging and sync-order code compare
 * against it to tell found from not found. Each database call runs inside
 * synchronized(databaseGuard), a lock shared by all instances, and most public methods are also
 * synchronized on the instance.
 */
package eu.ixtetro.UnknownAbbrevs;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class FirebaseLocalDAO {


    /**
     * Callers reading the cursor from getLast15HandledNotifs can use this name to find its only
     * column.
     */
    public static final String COLUMN_NOTIFICATION_ID = "NotifID";

    /**
     * Each area table holds rows of ID, Begin and End. The save...CheckedArea methods merge a new
     * range into the matching table, and the getEnd... methods read its largest End. The two
     * ...UncheckedArea methods expect one of these names as their table argument.
     */
    public static final String TABLE_ABBREVS_AREAS = "AbbrevsAreas";
    public static final String TABLE_ANSWERS_AREAS = "AnswersAreas";
    public static final String TABLE_SYNC_CANDIDATES_AREAS = "SyncCandidatesAreas";

    /**
     * A queued sync order is one Methods row (ID, Name) plus Params rows that point back to it
     * through MethodID. addSyncOrder writes both parts, getFirstSyncOrder reads the lowest ID, and
     * removeSyncOrder deletes both parts.
     */
    public static final String TABLE_METHODS = "Methods";
    public static final String TABLE_PARAMS = "Params";
    /**
     * Holds one NotifID per handled notification; storeHandledNotification skips IDs that are
     * already present.
     */
    public static final String TABLE_NOTIFICATIONS_HANDLED = "NotifHandled";

    /**
     * Item tables have rows with Name, Created and NodeKey, and Abbrevs and SyncCandidates also
     * fill Locrefnum. The addNew... methods delete any row with the same name before inserting.
     */
    static final String TABLE_ABBREVS = "Abbrevs";
    static final String TABLE_ANSWERS = "Answers";
    static final String TABLE_SYNC_CANDIDATES = "SyncCandidates";

    static final String COLUMN_ID = "ID";
    static final String COLUMN_NAME = "Name";
    static final String COLUMN_CREATED = "Created";
    /**
     * Per-row refusal count, written as a decimal string. addNewAbbrev and addNewSyncCand set it
     * to "0" and the increment methods add one. countNotSeenAbbrevs counts rows still at "0", and
     * the ask-candidate methods start from the lowest value.
     */
    static final String COLUMN_LOCAL_REFUSALS = "Locrefnum";
    static final String COLUMN_FIREBASE_NODE_KEY = "NodeKey";

    /**
     * Range bounds in the area tables; the containment queries in the save...CheckedArea methods
     * treat both ends as inclusive.
     */
    static final String COLUMN_BEGIN = "Begin";
    static final String COLUMN_END = "End";

    /**
     * Params columns hold the argument type, value and position, plus MethodID, the ID of the
     * Methods row they belong to.
     */
    static final String COLUMN_TYPE = "Type";
    static final String COLUMN_VALUE = "Value";
    static final String COLUMN_PLACE = "Place";
    static final String COLUMN_METHOD_ID = "MethodID";

    /**
     * exportDB builds the path of the file it copies from this name.
     */
    static final String DATABASE_NAME = "FirebaseLocalDB.db";
    static final int DATABASE_VERSION = 1;

    /**
     * Null until open() runs. Methods that use it check both non-null and isOpen() inside the
     * databaseGuard lock before each call.
     */
    SQLiteDatabase database;
    FirebaseLocalHelper dbHelper;

    /**
     * Static, so every instance shares it: database calls made through two different instances are
     * serialized against each other, which the per-instance synchronized methods alone would not
     * do.
     */
    static final Object databaseGuard = new Object();

    /**
     * Only builds the helper; the database stays unopened until open() is called.
     */
    public FirebaseLocalDAO(Context context) {
        dbHelper = new FirebaseLocalHelper(context);
    }

    /**
     * Assigns the shared database field under databaseGuard, the lock the other methods take
     * before using that field.
     */
    public void open() throws SQLException {
        synchronized (databaseGuard)
        {
            database = dbHelper.getWritableDatabase();
        }
    }

    /**
     * Closes through the helper without taking either lock and without clearing the database
     * field, so later calls depend on that field's isOpen() check.
     */
    public void close() {
        dbHelper.close();
    }

    /**
     * Replaces by name: it finds rows whose Name equals toAdd, deletes them through deleteAbbrev
     * if any exist, then inserts a fresh row. The new row's refusal count restarts at "0", so
     * re-adding a name drops its old count. Example: adding "ABC" while an "ABC" row with
     * Locrefnum "3" exists leaves one "ABC" row with Locrefnum "0" and the new Created and
     * NodeKey.
     */
    public synchronized void addNewAbbrev(String toAdd, String toAddCreation, String toAddKey)
    {

        Cursor cursor = null;
        String[] columns = new String[] { COLUMN_NAME };
        String where = COLUMN_NAME + " = ?";
        String[] whereArgs = new String[] {toAdd};
        String found = "";
        boolean foundSth = false;

        synchronized (databaseGuard)
        {
            if(database != null && database.isOpen())
            {
                // When the database is null or closed, cursor stays null and found keeps its
                // initial value, so no delete happens and the insert below is skipped as well.
                cursor = database.query(TABLE_ABBREVS, columns, where, whereArgs, null, null, null);
            }
        }

        if(cursor != null)
        {
            // Every returned row has Name equal to toAdd, so keeping only the last one read is
            // enough.
            while(cursor.moveToNext())
            {
                found = cursor.getString(cursor.getColumnIndex(COLUMN_NAME));
            }
            cursor.close();
        }
        // The query filters on Name, so any returned row already makes found equal toAdd; these
        // checks only confirm that a row was read.
        if(found != null && !found.equals(""))
            if(found.equals(toAdd))
                foundSth = true;
        // deleteAbbrev is synchronized on this same object, and Java monitors are reentrant, so
        // the call does not block here.
        if(foundSth)
            deleteAbbrev(toAdd);
        //ewidentnie robimy override, kasuje starą wersję przed dodaniem nowej

        ContentValues values = new ContentValues();
        values.put(COLUMN_NAME, toAdd);
        values.put(COLUMN_CREATED, toAddCreation);
        values.put(COLUMN_LOCAL_REFUSALS, "0");
        // Created and NodeKey are stored exactly as passed. The newest-timestamp and ask-candidate
        // queries sort on the Created column.
        values.put(COLUMN_FIREBASE_NODE_KEY, toAddKey);

        synchronized (databaseGuard)
        {
            if(database != null && database.isOpen())
            {
                // The insert runs in its own databaseGuard block, separate from the query and the
                // delete, so the lock is released and taken again between the steps.
                database.insert(TABLE_ABBREVS, null, values);
            }
        }


    }

    /**
     * Same replace-by-name flow as addNewAbbrev, on Answers. Answers carry no refusal count, so no
     * Locrefnum value is written.
     */
    public synchronized void addNewAnswer(String toAdd, String toAddCreation, String toAddKey)
    {

        Cursor cursor = null;
        String[] columns = new String[] { COLUMN_NAME };
        String where = COLUMN_NAME + " = ?";
        String[] whereArgs = new String[] {toAdd};
        String found = "";
        boolean foundSth = false;

        synchronized (databaseGuard)
        {
            if(database != null && database.isOpen())
            {
                cursor = database.query(TABLE_ANSWERS, columns, where, whereArgs, null, null, null);
            }
        }

        if(cursor != null)
        {
            while(cursor.moveToNext())
            {
                found = cursor.getString(cursor.getColumnIndex(COLUMN_NAME));
            }
            cursor.close();
        }
        if(found != null && !found.equals(""))
            if(found.equals(toAdd))
                foundSth = true;
        // deleteAnswer is synchronized on this same object; the reentrant monitor lets this nested
        // call proceed.
        if(foundSth)
            deleteAnswer(toAdd);
        //ewidentnie robimy override, kasuje starą wersję przed dodaniem nowej

        ContentValues values = new ContentValues();
        values.put(COLUMN_NAME, toAdd);
        values.put(COLUMN_CREATED, toAddCreation);
        values.put(COLUMN_FIREBASE_NODE_KEY, toAddKey);

        synchronized (databaseGuard)
        {
            if(database != null && database.isOpen())
            {
                database.insert(TABLE_ANSWERS, null, values);
            }
        }


    }

    /**
     * Same replace-by-name flow as addNewAbbrev, on SyncCandidates, and it also resets the refusal
     * count to "0".
     */
    public synchronized void addNewSyncCand(String toAdd, String toAddCreation, String toAddKey)
    {

        Cursor cursor = null;
        String[] columns = new String[] { COLUMN_NAME };
        String where = COLUMN_NAME + " = ?";
        String[] whereArgs = new String[] {toAdd};
        String found = "";
        boolean foundSth = false;

        synchronized (databaseGuard)
        {
            if(database != null && database.isOpen())
            {
                cursor = database.query(TABLE_SYNC_CANDIDATES, columns, where, whereArgs, null, null, null);
            }
        }

        if(cursor != null)
        {
            while(cursor.moveToNext())
            {
                found = cursor.getString(cursor.getColumnIndex(COLUMN_NAME));
            }
            cursor.close();
        }
        if(found != null && !found.equals(""))
            if(found.equals(toAdd))
                foundSth = true;
        if(foundSth)
            deleteSyncCand(toAdd);
        //ewidentnie robimy override, kasuje starą wersję przed dodaniem nowej

        ContentValues values = new ContentValues();
        values.put(COLUMN_NAME, toAdd);
        values.put(COLUMN_CREATED, toAddCreation);
        values.put(COLUMN_LOCAL_REFUSALS, "0");
        values.put(COLUMN_FIREBASE_NODE_KEY, toAddKey);

        synchronized (databaseGuard)
        {
            if(database != null && database.isOpen())
            {
                database.insert(TABLE_SYNC_CANDIDATES, null, values);
            }
        }


    }


    /**
     * Removes every Abbrevs row whose Name equals toDelete. Nothing happens when no row matches or
     * the database is null or closed. addNewAbbrev calls it before it inserts again.
     */
    public synchronized void deleteAbbrev(String toDelete)
    {
        String where = COLUMN_NAME + " = ?";
        String[] whereArgs = new String[] { toDelete };


        synchronized (databaseGuard)
        {
            if(database != null && database.isOpen())
            {
                database.delete(TABLE_ABBREVS, where, whereArgs);
            }
        }

    }

    /**
     * Same as deleteAbbrev, on Answers; addNewAnswer calls it before inserting.
     */
    public synchronized void deleteAnswer(String toDelete)
    {
        String where = COLUMN_NAME + " = ?";
        String[] whereArgs = new String[] { toDelete };


        synchronized (databaseGuard)
        {
            if(database != null && database.isOpen())
            {
                database.delete(TABLE_ANSWERS, where, whereArgs);
            }
        }

    }

    /**
     * Same as deleteAbbrev, on SyncCandidates; addNewSyncCand calls it before inserting.
     */
    public synchronized void deleteSyncCand(String toDelete)
    {
        String where = COLUMN_NAME + " = ?";
        String[] whereArgs = new String[] { toDelete };


        synchronized (databaseGuard)
        {
            if(database != null && database.isOpen())
            {
                database.delete(TABLE_SYNC_CANDIDATES, where, whereArgs);
            }
        }

    }

    /**
     * Adds one to the stored refusal count of the named abbreviation. It reads the count of the
     * last matching row, parses it, and writes the result back to every row with that name. A
     * stored value that is not a decimal integer makes Integer.valueOf throw
     * NumberFormatException.
     */
    public synchronized void incrementAbbrevRefusals(String updated)
    {
        Cursor cursor = null;
        String[] columns = new String[] { COLUMN_LOCAL_REFUSALS };
        String where = COLUMN_NAME + " = ?";
        String[] whereArgs = new String[] {updated};
        String got = "";


        synchronized (databaseGuard)
        {
            if(database != null && database.isOpen())
            {
                cursor = database.query(TABLE_ABBREVS, columns, where, whereArgs, null, null, null);
            }
        }

        if(cursor != null)
        {
            while (cursor.moveToNext()) {
                // addNewAbbrev keeps one row per name, so the loop normally sees a single row.
                got = cursor.getString(cursor.getColumnIndex(COLUMN_LOCAL_REFUSALS));
            }
            cursor.close();
        }

        // With no match got stays "" and there is no row to update.
        if("".equals(got))
            return;

        ContentValues values = new ContentValues();
        // got is whatever string the last matching row held. Example: "3" is stored back as "4".
        values.put(COLUMN_LOCAL_REFUSALS, String.valueOf(Integer.valueOf(got) + 1));

        // Uses the same name filter as the read, so the rows updated are the ones the count came
        // from.
        String where1 = COLUMN_NAME + " = ?";
        String[] whereArgs1 = new String[] { updated };

        synchronized (databaseGuard)
        {
            if(database != null && database.isOpen())
            {
                database.update(TABLE_ABBREVS, values, where1, whereArgs1);
            }
        }

    }

    /**
     * Same read, increment and write as incrementAbbrevRefusals, against SyncCandidates.
     */
    public synchronized void incrementSyncCandRefusals(String updated)
    {
        Cursor cursor = null;
        String[] columns = new String[] { COLUMN_LOCAL_REFUSALS };
        String where = COLUMN_NAME + " = ?";
        String[] whereArgs = new String[] {updated};
        String got = "";


        synchronized (databaseGuard)
        {
            if(database != null && database.isOpen())
            {
                cursor = database.query(TABLE_SYNC_CANDIDATES, columns, where, whereArgs, null, null, null);
            }
        }

        if(cursor != null)
        {
            while (cursor.moveToNext()) {
                got = cursor.getString(cursor.getColumnIndex(COLUMN_LOCAL_REFUSALS));
            }
            cursor.close();
        }

        if("".equals(got))
            return;

        ContentValues values = new ContentValues();
        // This increments the stored count in the same way as for abbreviations, and nothing is
        // updated when no row matches.
        values.put(COLUMN_LOCAL_REFUSALS, String.valueOf(Integer.valueOf(got) + 1));

        String where1 = COLUMN_NAME + " = ?";
        String[] whereArgs1 = new String[] { updated };

        synchronized (databaseGuard)
        {
            if(database != null && database.isOpen())
            {
                database.update(TABLE_SYNC_CANDIDATES, values, where1, whereArgs1);
            }
        }

    }

    public synchronized void updateTimestamp(String update, String timestamp, String newKey)
    {
    }

    /**
     * Counts all Answers rows with DatabaseUtils.queryNumEntries, which returns a long; the count
     * goes through a string and back to an int. The marker survives only when the database was
     * null or closed, and that case gives 0. Example: 7 rows give "7", which is returned as 7. A
     * count above Integer.MAX_VALUE would make Integer.valueOf throw.
     */
    public synchronized int getAnswersCount()
    {
        String toReturn = "kfj&64H83)8&32#*,9*7";

        synchronized (databaseGuard)
        {
            if(database != null && database.isOpen())
            {
                toReturn = String.valueOf(DatabaseUtils.queryNumEntries(database, TABLE_ANSWERS));
            }
        }


        if(!toReturn.equals("kfj&64H83)8&32#*,9*7"))
            return Integer.valueOf(toReturn);
        else
            return 0;

    }

    /**
     * Same as getAnswersCount, on SyncCandidates: a row count, or 0 when the database is null or
     * closed.
     */
    public synchronized int getSyncCandCount()
    {
        String toReturn = "kfj&64H83)8&32#*,9*7";

        synchronized (databaseGuard)
        {
            if(database != null && database.isOpen())
            {
                toReturn = String.valueOf(DatabaseUtils.queryNumEntries(database, TABLE_SYNC_CANDIDATES));
            }
        }


        if(!toReturn.equals("kfj&64H83)8&32#*,9*7"))
            return Integer.valueOf(toReturn);
        else
            return 0;

    }


    /**
     * Counts Abbrevs rows whose refusal count equals "0", which are rows not incremented since
     * they were added. It returns 0 when the database is null or closed.
     */
    public synchronized int countNotSeenAbbrevs()
    {
        String toReturn = "qr$we8&83#7@8";
        String where = COLUMN_LOCAL_REFUSALS + " = ?";
        String[] whereArgs = new String[] {"0"};


        synchronized (databaseGuard)
        {
            if(database != null && database.isOpen())
            {
                toReturn = String.valueOf(DatabaseUtils.queryNumEntries(database, TABLE_ABBREVS, where, whereArgs));
            }
        }


        if(!toReturn.equals("qr$we8&83#7@8") && !toReturn.equals("kfj&64H83)8&32#*,9*7"))
            return Integer.valueOf(toReturn);
        else
            return 0;

    }

    /**
     * Picks the abbreviation to ask about next in two queries. The first finds the lowest refusal
     * count in the table; the second finds, among rows with exactly that count, the one with the
     * highest Created. Example: rows A (2, created 100), B (0, 50) and C (0, 80) give a min of 0,
     * rows B and C match, and C is returned. An empty table or a closed database leaves min at -1
     * and returns the marker string.
     */
    public synchronized String getAbbrevAskCandidate()
    {
        String toReturn = "kfj&64H83)8&32#*,9*7";
        Cursor cursor = null;
        int min = -1;
        String query = "SELECT " + COLUMN_LOCAL_REFUSALS + " FROM " + TABLE_ABBREVS + " ORDER BY " + COLUMN_LOCAL_REFUSALS + " ASC";

        synchronized (databaseGuard)
        {
            if(database != null && database.isOpen())
            {
                cursor = database.rawQuery(query, null);
            }
        }
        // counter is never changed, so the check in the loop always breaks after the first row.
        // This loop and the others like it read only the first row of their sorted result.
        int counter = 0;
        if(cursor != null)
        {
            while (cursor.moveToNext()) {
                min = cursor.getInt(cursor.getColumnIndex(COLUMN_LOCAL_REFUSALS));
                //uwaga, to jest od najmniejszej liczby
                //czyli taką z najmniejszą liczbą odrzuceń od lokalnego usera
                if(counter == 0)
                    break; //wychodze, znalazlem najmniejszą
            }
            cursor.close();
        }
        // Logs the minimum, which is -1 when no row was read.
        Log.d("Problem44", "Najmniejsza ustalona liczba odrzucen " +min);
        if(min >= 0)
        {
            synchronized (databaseGuard)
            {
                if(database != null && database.isOpen())
                {
                    // min is an int, so it is pasted into the SQL text directly rather than bound
                    // as an argument.
                    query = "SELECT " + COLUMN_NAME + " FROM " + TABLE_ABBREVS + " WHERE " + COLUMN_LOCAL_REFUSALS + " = " + String.valueOf(min) + " ORDER BY " + COLUMN_CREATED + " DESC";
                    // This cursor replaces the first one, which was already closed above.
                    cursor = database.rawQuery(query, null);
                }
            }

            counter = 0;
            if(cursor != null)
            {
                while (cursor.moveToNext()) {
                    toReturn = cursor.getString(cursor.getColumnIndex(COLUMN_NAME)); //bierzemy najswiezsze
                    if(counter == 0)
                        break; //wychodze, znalazlem najswiezszy najmniejszy
                }
                cursor.close();
            }
        }
        else
        {
            toReturn = "kfj&64H83)8&32#*,9*7";
        }


        return toReturn;
    }


    /**
     * Returns the Name of the Answers row with the highest Created, with no refusal step because
     * answers have no count. The marker string comes back for an empty table or a closed database.
     */
    public synchronized String getAnswerAskCandidate()
    {
        String toReturn = "kfj&64H83)8&32#*,9*7";
        Cursor cursor = null;
        String query = "SELECT " + COLUMN_NAME + " FROM " + TABLE_ANSWERS + " ORDER BY " + COLUMN_CREATED + " DESC";

        synchronized (databaseGuard)
        {
            if(database != null && database.isOpen())
            {
                cursor = database.rawQuery(query, null);
            }
        }
        int counter = 0;
        if(cursor != null)
        {
            while (cursor.moveToNext()) {
                toReturn = cursor.getString(cursor.getColumnIndex(COLUMN_NAME)); //bierzemy najswiezsze
                if(counter == 0)
                    break; //wychodze, znalazlem najswiezszy
            }
            cursor.close();
        }

        return toReturn;
    }

    /**
     * Same two-step pick as getAbbrevAskCandidate, on SyncCandidates: lowest refusal count first,
     * then the highest Created among rows with that count, or the marker when nothing is found.
     * Unlike the abbreviation version, it does not log the minimum.
     */
    public synchronized String getSyncCandAskCandidate()
    {
        String toReturn = "kfj&64H83)8&32#*,9*7";
        Cursor cursor = null;
        int min = -1;
        String query = "SELECT " + COLUMN_LOCAL_REFUSALS + " FROM " + TABLE_SYNC_CANDIDATES + " ORDER BY " + COLUMN_LOCAL_REFUSALS + " ASC";

        synchronized (databaseGuard)
        {
            if(database != null && database.isOpen())
            {
                cursor = database.rawQuery(query, null);
            }
        }
        int counter = 0;
        if(cursor != null)
        {
            while (cursor.moveToNext()) {
                min = cursor.getInt(cursor.getColumnIndex(COLUMN_LOCAL_REFUSALS));
                //uwaga, to jest od najmniejszej liczby
                //czyli taką z najmniejszą liczbą odrzuceń od lokalnego usera
                if(counter == 0)
                    break; //wychodze, znalazlem najmniejszą
            }
            cursor.close();
        }

        // min stays -1 only when the first query read no row, so entering this branch means the
        // table had at least one row.
        if(min >= 0)
        {
            synchronized (databaseGuard)
            {
                if(database != null && database.isOpen())
                {
                    query = "SELECT " + COLUMN_NAME + " FROM " + TABLE_SYNC_CANDIDATES + " WHERE " + COLUMN_LOCAL_REFUSALS + " = " + String.valueOf(min) + " ORDER BY " + COLUMN_CREATED + " DESC";
                    cursor = database.rawQuery(query, null);
                }
            }

            counter = 0;
            if(cursor != null)
            {
                while (cursor.moveToNext()) {
                    toReturn = cursor.getString(cursor.getColumnIndex(COLUMN_NAME)); //bierzemy najswiezsze
                    if(counter == 0)
                        break; //wychodze, znalazlem najswiezszy najmniejszy
                }
                cursor.close();
            }
        }
        else
        {
            toReturn = "kfj&64H83)8&32#*,9*7";
        }


        return toReturn;
    }



    /**
     * Returns the NodeKey stored with the named abbreviation. It returns the marker string when no
     * row matches or the database is null or closed. With several matching rows, the last one read
     * wins.
     */
    public synchronized String getAbbrevNodeKey(String name)
    {
        Cursor cursor = null;

        String[] columns = new String[] { COLUMN_FIREBASE_NODE_KEY };
        String where = COLUMN_NAME + " = ?";
        String[] whereArgs = new String[] { name };
        String toReturn = "kfj&64H83)8&32#*,9*7";

        synchronized (databaseGuard)
        {
            if(database != null && database.isOpen())
            {
                cursor = database.query(TABLE_ABBREVS, columns, where, whereArgs, null, null, null);
            }
        }

        if(cursor != null)
        {
            while (cursor.moveToNext()) {
                toReturn = cursor.getString(cursor.getColumnIndex(COLUMN_FIREBASE_NODE_KEY));
            }
            cursor.close();
        }


        return toReturn;
    }


    /**
     * Same lookup as getAbbrevNodeKey, on Answers: the NodeKey of the named row, or the marker
     * string.
     */
    public synchronized String getAnswerNodeKey(String name)
    {
        Cursor cursor = null;

        String[] columns = new String[] { COLUMN_FIREBASE_NODE_KEY };
        String where = COLUMN_NAME + " = ?";
        String[] whereArgs = new String[] { name };
        String toReturn = "kfj&64H83)8&32#*,9*7";

        synchronized (databaseGuard)
        {
            if(database != null && database.isOpen())
            {
                cursor = database.query(TABLE_ANSWERS, columns, where, whereArgs, null, null, null);
            }
        }

        if(cursor != null)
        {
            while (cursor.moveToNext()) {
                toReturn = cursor.getString(cursor.getColumnIndex(COLUMN_FIREBASE_NODE_KEY));
            }
            cursor.close();
        }


        return toReturn;
    }


    /**
     * Same lookup as getAbbrevNodeKey, on SyncCandidates: the NodeKey of the named row, or the
     * marker string.
     */
    public synchronized String getSyncCandNodeKey(String name)
    {
        Cursor cursor = null;

        String[] columns = new String[] { COLUMN_FIREBASE_NODE_KEY };
        String where = COLUMN_NAME + " = ?";
        String[] whereArgs = new String[] { name };
        String toReturn = "kfj&64H83)8&32#*,9*7";

        synchronized (databaseGuard)
        {
            if(database != null && database.isOpen())
            {
                cursor = database.query(TABLE_SYNC_CANDIDATES, columns, where, whereArgs, null, null, null);
            }
        }

        if(cursor != null)
        {
            while (cursor.moveToNext()) {
                toReturn = cursor.getString(cursor.getColumnIndex(COLUMN_FIREBASE_NODE_KEY));
            }
            cursor.close();
        }


        return toReturn;
    }


    /**
     * Returns the highest Created value in Abbrevs as stored text. It returns the marker string
     * when the table is empty or the database is null or closed. The query sorts descending and
     * the loop keeps only its first row.
     */
    public synchronized String getNewestAbbrevTimestamp()
    {
        String toReturn = "kfj&64H83)8&32#*,9*7";
        Cursor cursor = null;
        String query = "SELECT " + COLUMN_CREATED + " FROM " + TABLE_ABBREVS + " ORDER BY " + COLUMN_CREATED + " DESC";


        synchronized (databaseGuard)
        {
            if(database != null && database.isOpen())
            {
                cursor = database.rawQuery(query, null);
            }
        }
        int counter = 0;
        if(cursor != null)
        {
            while (cursor.moveToNext()) {
                toReturn = cursor.getString(cursor.getColumnIndex(COLUMN_CREATED));
                if(counter == 0)
                    break; //wychodze z petli, znalazlem najnowszy created
            }
            cursor.close();
        }

        return toReturn;

    }


    /**
     * Same as getNewestAbbrevTimestamp, on Answers: the highest Created value, or the marker
     * string for an empty table or closed database.
     */
    public synchronized String getNewestAnswerTimestamp()
    {
        String toReturn = "kfj&64H83)8&32#*,9*7";
        Cursor cursor = null;
        String query = "SELECT " + COLUMN_CREATED + " FROM " + TABLE_ANSWERS + " ORDER BY " + COLUMN_CREATED + " DESC";


        synchronized (databaseGuard)
        {
            if(database != null && database.isOpen())
            {
                cursor = database.rawQuery(query, null);
            }
        }
        int counter = 0;
        if(cursor != null)
        {
            while (cursor.moveToNext()) {
                toReturn = cursor.getString(cursor.getColumnIndex(COLUMN_CREATED));
                if(counter == 0)
                    break; //wychodze z petli, znalazlem najnowszy created
            }
            cursor.close();
        }

        return toReturn;

    }


    /**
     * Same as getNewestAbbrevTimestamp, on SyncCandidates: the highest Created value, or the
     * marker string for an empty table or closed database.
     */
    public synchronized String getNewestSyncCandTimestamp()
    {
        String toReturn = "kfj&64H83)8&32#*,9*7";
        Cursor cursor = null;
        String query = "SELECT " + COLUMN_CREATED + " FROM " + TABLE_SYNC_CANDIDATES + " ORDER BY " + COLUMN_CREATED + " DESC";


        synchronized (databaseGuard)
        {
            if(database != null && database.isOpen())
            {
                cursor = database.rawQuery(query, null);
            }
        }
        int counter = 0;
        if(cursor != null)
        {
            while (cursor.moveToNext()) {
                toReturn = cursor.getString(cursor.getColumnIndex(COLUMN_CREATED));
                if(counter == 0)
                    break; //wychodze z petli, znalazlem najnowszy created
            }
            cursor.close();
        }

        return toReturn;

    }

    /**
     * The End value comes back as stored text. The marker string means AbbrevsAreas has no rows or
     * the database is null or closed.
     */
    public synchronized String getEndOfAbbrevsCheckedArea() //jaki jest najnowszy (<=> największy) koniec ze wszystkich zapisanych
    {
        Cursor cursor = null;
        String toReturn = "kfj&64H83)8&32#*,9*7";
        String query = "SELECT " + COLUMN_END + " FROM " + TABLE_ABBREVS_AREAS + " ORDER BY " + COLUMN_END + " DESC";

        synchronized (databaseGuard)
        {
            if(database != null && database.isOpen())
            {
                cursor = database.rawQuery(query, null);
            }
        }

        int counter = 0;
        if(cursor != null)
        {
            while (cursor.moveToNext()) {
                toReturn = cursor.getString(cursor.getColumnIndex(COLUMN_END));
                if(counter == 0)
                    break; //wychodze z petli, znalazlem najwiekszą wartość End
            }
            cursor.close();
        }

        return toReturn;
    }

    /**
     * Same as getEndOfAbbrevsCheckedArea, on AnswersAreas; the marker string means no rows or a
     * closed database.
     */
    public synchronized String getEndOfAnswersCheckedArea() //jaki jest najnowszy (<=> największy) koniec ze wszystkich zapisanych
    {
        Cursor cursor = null;
        String toReturn = "kfj&64H83)8&32#*,9*7";
        String query = "SELECT " + COLUMN_END + " FROM " + TABLE_ANSWERS_AREAS + " ORDER BY " + COLUMN_END + " DESC";

        synchronized (databaseGuard)
        {
            if(database != null && database.isOpen())
            {
                cursor = database.rawQuery(query, null);
            }
        }

        int counter = 0;
        if(cursor != null)
        {
            while (cursor.moveToNext()) {
                toReturn = cursor.getString(cursor.getColumnIndex(COLUMN_END));
                if(counter == 0)
                    break; //wychodze z petli, znalazlem najwiekszą wartość End
            }
            cursor.close();
        }

        return toReturn;
    }


    /**
     * Same as getEndOfAbbrevsCheckedArea, on SyncCandidatesAreas; the marker string means no rows
     * or a closed database.
     */
    public synchronized String getEndOfSyncCandCheckedArea() //jaki jest najnowszy (<=> największy) koniec ze wszystkich zapisanych
    {
        Cursor cursor = null;
        String toReturn = "kfj&64H83)8&32#*,9*7";
        String query = "SELECT " + COLUMN_END + " FROM " + TABLE_SYNC_CANDIDATES_AREAS + " ORDER BY " + COLUMN_END + " DESC";

        synchronized (databaseGuard)
        {
            if(database != null && database.isOpen())
            {
                cursor = database.rawQuery(query, null);
            }
        }

        int counter = 0;
        if(cursor != null)
        {
            while (cursor.moveToNext()) {
                toReturn = cursor.getString(cursor.getColumnIndex(COLUMN_END));
                if(counter == 0)
                    break; //wychodze z petli, znalazlem najwiekszą wartość End
            }
            cursor.close();
        }

        return toReturn;
    }


    /**
     * Finds the lower edge of the gap just below the latest area. It takes the latest Begin, then
     * the largest End among areas that end before that Begin. Example: areas [10,20], [30,40] and
     * [60,70] give a latest Begin of 60; areas [10,20] and [30,40] end before it, and the result
     * is "40". table is pasted into the SQL, so it must be an area table name. The marker comes
     * back for an empty table, a closed database, or no area ending before the latest Begin.
     */
    public synchronized String getOldestTimestampOfNewestUncheckedArea(String table)
    {
        Cursor cursor = null;
        String toReturn1 = "kfj&64H83)8&32#*,9*7";
        String toReturn2 = "kfj&64H83)8&32#*,9*7";
        // Rows are sorted by Begin ascending, and the loop keeps the Begin of the last row
        // read. So toReturn1 is the latest Begin of all stored areas.
        String query = "SELECT " + COLUMN_ID + ", " + COLUMN_BEGIN + " FROM " + table + " ORDER BY " + COLUMN_BEGIN + " ASC";

        synchronized (databaseGuard)
        {
            if(database != null && database.isOpen())
            {
                cursor = database.rawQuery(query, null);
            }
        }
        if(cursor != null)
        {
            while (cursor.moveToNext()) {
                toReturn1 = cursor.getString(cursor.getColumnIndex(COLUMN_BEGIN));
            }
            cursor.close();
        }

        // Only runs when at least one Begin was read.
        if(!toReturn1.equals("kfj&64H83)8&32#*,9*7"))
        {
            //sposrod obszarow konczacych sie przed najpozniejszym poczatkiem szukamy najwiekszego End
            String query2 = "SELECT " + COLUMN_ID + " FROM " + table + " WHERE " + COLUMN_END + " < " + toReturn1;
            String query3 = "SELECT MAX(" + COLUMN_END + ") AS " + COLUMN_END + " FROM " + table + " WHERE " + COLUMN_ID + " IN (" + query2 + ")" + " GROUP BY " + COLUMN_ID;
            // query2 is rebuilt around its own earlier text, so the subquery that selects IDs of
            // areas with End below the latest Begin stays inside the new query. toReturn1 is
            // inserted without quotes, so Begin values must read as SQL numeric literals for the
            // comparison to parse.
            query2 = "SELECT " + COLUMN_END + " FROM " + table + " WHERE " + COLUMN_ID + " IN (" + query2 + ")" + " ORDER BY " + COLUMN_END + " DESC";
            synchronized (databaseGuard)
            {
                if(database != null && database.isOpen())
                {
                    cursor = database.rawQuery(query2, null);
                }
            }
            if(cursor != null)
            {
                int counter = 0;
                while (cursor.moveToNext()) {
                    // Rows are sorted descending, so the first row is the largest End below the
                    // latest Begin.
                    toReturn2 = cursor.getString(cursor.getColumnIndex(COLUMN_END));
                    if(counter == 0)
                        break; //potrzebny tylko najwyzszy
                }
                cursor.close();
            }
        }


        return toReturn2;

    }


    /**
     * Returns the latest Begin among all areas in table, which is the upper edge of the newest
     * unchecked stretch. With areas [10,20], [30,40] and [60,70] it returns "60". It returns the
     * marker string when the table is empty or the database is null or closed. table goes straight
     * into the SQL text, so it must be an area table name.
     */
    public synchronized String getNewestTimestampOfNewestUncheckedArea(String table)
    {
        Cursor cursor = null;
        String toReturn1 = "kfj&64H83)8&32#*,9*7";
        String toReturn2 = "kfj&64H83)8&32#*,9*7";
        String query = "SELECT " + COLUMN_ID + ", " + COLUMN_BEGIN + " FROM " + table + " ORDER BY " + COLUMN_BEGIN + " ASC";

        synchronized (databaseGuard)
        {
            if(database != null && database.isOpen())
            {
                cursor = database.rawQuery(query, null);
            }
        }
        if(cursor != null)
        {
            while (cursor.moveToNext()) {
                // Rows come in ascending Begin order and each one overwrites toReturn1, so the
                // largest Begin, read last, remains.
                toReturn1 = cursor.getString(cursor.getColumnIndex(COLUMN_BEGIN));
            }
            cursor.close();
        }

        if(!toReturn1.equals("kfj&64H83)8&32#*,9*7"))
        {
            //sposrod obszarow konczacych sie przed najpozniejszym poczatkiem szukamy najwiekszego End
            String query2 = "SELECT " + COLUMN_ID + " FROM " + table + " WHERE " + COLUMN_END + " < " + toReturn1;
            String query3 = "SELECT MAX(" + COLUMN_END + ") AS " + COLUMN_END + " FROM " + table + " WHERE " + COLUMN_ID + " IN (" + query2 + ")" + " GROUP BY " + COLUMN_ID;
            query2 = "SELECT " + COLUMN_END + " FROM " + table + " WHERE " + COLUMN_ID + " IN (" + query2 + ")" + " ORDER BY " + COLUMN_END + " DESC";
            synchronized (databaseGuard)
            {
                if(database != null && database.isOpen())
                {
                    cursor = database.rawQuery(query2, null);
                }
            }
            if(cursor != null)
            {
                int counter = 0;
                while (cursor.moveToNext()) {
                    toReturn2 = cursor.getString(cursor.getColumnIndex(COLUMN_END));
                    if(counter == 0)
                        break; //potrzebny tylko najwyzszy
                }
                cursor.close();
            }
        }


        return toReturn1;

    }

    //scala nowy obszar [begin, end] z obszarami, w ktorych leza jego poczatek i koniec
    public synchronized void saveAbbrevsCheckedArea(String begin, String end)
    {
        // Merges the range [begin, end] into AbbrevsAreas. When a stored area already contains the
        // range whole, nothing changes. Otherwise it finds the areas holding begin and end,
        // deletes every area inside [begin, end] along with those two outer areas, and inserts one
        // row from the outer Begin (or begin) to the outer End (or end). Example: stored [10,20],
        // [30,40] and [50,60] with new [15,55]: [30,40] lies inside, [10,20] holds 15 and [50,60]
        // holds 55, so all three are replaced by [10,60].
        boolean ifContainedFully = false;
        Cursor cursor = null;


        String[] columns = new String[] { COLUMN_ID, COLUMN_BEGIN };
        // With begin bound to the first placeholder and end to the second, a row matches when
        // Begin <= begin and end <= End, so the stored area covers the whole new range.
        String selection = "(? >= "+ COLUMN_BEGIN + ") AND (? <= " + COLUMN_END + ")";
        String[] selectionArgs = new String[] {begin, end};
        //kolejnosc argumentow wazna
        String endOuterID = "kfj&64H83)8&32#*,9*7";
        String beginOuterID = "kfj&64H83)8&32#*,9*7";
        String endOuterEnd = "kfj&64H83)8&32#*,9*7";
        String beginOuterBegin = "kfj&64H83)8&32#*,9*7";

        synchronized (databaseGuard)
        {
            if(database != null && database.isOpen())
            {
                cursor = database.query(TABLE_ABBREVS_AREAS, columns, selection, selectionArgs, null, null, null);
            }
        }

        if(cursor != null)
        {
            // Any returned row is enough; its columns are not read.
            while(cursor.moveToNext())
            {
                ifContainedFully = true;
            }
            cursor.close();
        }

        if(!ifContainedFully) //nowy obszar nie jest w calosci zawarty w zadnym zapisanym
        {
            columns = new String[] { COLUMN_ID, COLUMN_BEGIN }; //beginOuterID
            selection = "(? >= "+ COLUMN_BEGIN + ") AND (? <= " + COLUMN_END + ")";
            // Binding begin to both placeholders finds areas with Begin <= begin <= End, which is
            // the area the new range starts in.
            selectionArgs = new String[] {begin, begin};

            synchronized (databaseGuard)
            {
                if(database != null && database.isOpen())
                {
                    cursor = database.query(TABLE_ABBREVS_AREAS, columns, selection, selectionArgs, null, null, null);
                }
            }

            if(cursor != null)
            {
                // If several stored areas hold begin, the last row read is used.
                while(cursor.moveToNext())
                {
                    beginOuterID = cursor.getString(cursor.getColumnIndex(COLUMN_ID));
                    beginOuterBegin = cursor.getString(cursor.getColumnIndex(COLUMN_BEGIN));
                }
                cursor.close();
            }

            columns = new String[] { COLUMN_ID, COLUMN_END }; //endOuterID
            selection = "(? >= "+ COLUMN_BEGIN + ") AND (? <= " + COLUMN_END + ")";
            // The same point test for end; the matching area supplies the End that the merged row
            // may extend to.
            selectionArgs = new String[] {end, end};

            synchronized (databaseGuard)
            {
                if(database != null && database.isOpen())
                {
                    cursor = database.query(TABLE_ABBREVS_AREAS, columns, selection, selectionArgs, null, null, null);
                }
            }

            if(cursor != null)
            {
                while(cursor.moveToNext())
                {
                    endOuterID = cursor.getString(cursor.getColumnIndex(COLUMN_ID));
                    endOuterEnd = cursor.getString(cursor.getColumnIndex(COLUMN_END));
                }
                cursor.close();
            }



            if(!endOuterEnd.equals("kfj&64H83)8&32#*,9*7") && !endOuterID.equals("kfj&64H83)8&32#*,9*7"))
            {
            }

            //usuwamy obszary calkowicie zawarte w nowym
            selection = "(? <= "+ COLUMN_BEGIN + ") AND (" + COLUMN_END + " <= ?)";
            // This delete must run before the insert below, because a new row spanning exactly
            // [begin, end] would match this condition itself and be removed. Areas that hold begin
            // or end but extend past the new range are not matched here; the next delete handles
            // them.
            selectionArgs = new String[] {begin, end};

            synchronized (databaseGuard)
            {
                if(database != null && database.isOpen())
                {
                    database.delete(TABLE_ABBREVS_AREAS, selection, selectionArgs);
                }
            }

            // The two IDs are equal only when both still hold the marker string. An area holding
            // both begin and end would have covered the whole range and ended the method at the
            // containment check.
            if(!beginOuterID.equals(endOuterID))
            {
                selection = "(" + COLUMN_ID + " = ?) OR (" + COLUMN_ID + " = ?)";
                selectionArgs = new String[] {beginOuterID, endOuterID};

                synchronized (databaseGuard)
                {
                    if(database != null && database.isOpen())
                    {
                        database.delete(TABLE_ABBREVS_AREAS, selection, selectionArgs);
                    }
                }
            }

            ContentValues values = new ContentValues();

            // With no area holding end, the merged row ends at end; otherwise it extends to that
            // area's End. Example: new [15,55] with [50,60] holding 55 gives an End of 60.
            if(endOuterEnd.equals("kfj&64H83)8&32#*,9*7") || endOuterID.equals("kfj&64H83)8&32#*,9*7"))
                values.put(COLUMN_END, end);
            else
                values.put(COLUMN_END, endOuterEnd);

            // In the same way, the merged row starts at the Begin of the area holding begin, or at
            // begin itself; [10,20] holding 15 gives a Begin of 10.
            if(beginOuterBegin.equals("kfj&64H83)8&32#*,9*7") || beginOuterID.equals("kfj&64H83)8&32#*,9*7"))
                values.put(COLUMN_BEGIN, begin);
            else
                values.put(COLUMN_BEGIN, beginOuterBegin);


            // The insert comes last, so none of the deletes above can remove the merged row.
            synchronized (databaseGuard)
            {
                if(database != null && database.isOpen())
                {
                    database.insert(TABLE_ABBREVS_AREAS, null, values);
                }
            }
        }


    }

    /**
     * Same merge as saveAbbrevsCheckedArea, on AnswersAreas. It does nothing when an area covers
     * [begin, end]. Otherwise it deletes the areas inside the range and the areas holding begin
     * and end, then inserts one row from the outer Begin or begin to the outer End or end.
     */
    public synchronized void saveAnswersCheckedArea(String begin, String end)
    {
        boolean ifContainedFully = false;
        Cursor cursor = null;


        String[] columns = new String[] { COLUMN_ID, COLUMN_BEGIN };
        String selection = "(? >= "+ COLUMN_BEGIN + ") AND (? <= " + COLUMN_END + ")";
        // begin goes to the Begin comparison and end to the End comparison, so a match means a
        // stored area covers the whole range.
        String[] selectionArgs = new String[] {begin, end};
        //kolejnosc argumentow wazna
        String endOuterID = "kfj&64H83)8&32#*,9*7";
        String beginOuterID = "kfj&64H83)8&32#*,9*7";
        String endOuterEnd = "kfj&64H83)8&32#*,9*7";
        String beginOuterBegin = "kfj&64H83)8&32#*,9*7";

        synchronized (databaseGuard)
        {
            if(database != null && database.isOpen())
            {
                cursor = database.query(TABLE_ANSWERS_AREAS, columns, selection, selectionArgs, null, null, null);
            }
        }

        if(cursor != null)
        {
            while(cursor.moveToNext())
            {
                ifContainedFully = true;
            }
            cursor.close();
        }

        if(!ifContainedFully) //nowy obszar nie jest w calosci zawarty w zadnym zapisanym
        {
            columns = new String[] { COLUMN_ID, COLUMN_BEGIN }; //beginOuterID
            selection = "(? >= "+ COLUMN_BEGIN + ") AND (? <= " + COLUMN_END + ")";
            // A point test for begin: it finds an area with Begin <= begin <= End, and the last
            // match read wins.
            selectionArgs = new String[] {begin, begin};

            synchronized (databaseGuard)
            {
                if(database != null && database.isOpen())
                {
                    cursor = database.query(TABLE_ANSWERS_AREAS, columns, selection, selectionArgs, null, null, null);
                }
            }

            if(cursor != null)
            {
                while(cursor.moveToNext())
                {
                    beginOuterID = cursor.getString(cursor.getColumnIndex(COLUMN_ID));
                    beginOuterBegin = cursor.getString(cursor.getColumnIndex(COLUMN_BEGIN));
                }
                cursor.close();
            }

            columns = new String[] { COLUMN_ID, COLUMN_END }; //endOuterID
            selection = "(? >= "+ COLUMN_BEGIN + ") AND (? <= " + COLUMN_END + ")";
            // A point test for end: the matching area's End becomes the merged row's End.
            selectionArgs = new String[] {end, end};

            synchronized (databaseGuard)
            {
                if(database != null && database.isOpen())
                {
                    cursor = database.query(TABLE_ANSWERS_AREAS, columns, selection, selectionArgs, null, null, null);
                }
            }

            if(cursor != null)
            {
                while(cursor.moveToNext())
                {
                    endOuterID = cursor.getString(cursor.getColumnIndex(COLUMN_ID));
                    endOuterEnd = cursor.getString(cursor.getColumnIndex(COLUMN_END));
                }
                cursor.close();
            }



            if(!endOuterEnd.equals("kfj&64H83)8&32#*,9*7") && !endOuterID.equals("kfj&64H83)8&32#*,9*7"))
            {
            }

            //usuwamy obszary calkowicie zawarte w nowym
            selection = "(? <= "+ COLUMN_BEGIN + ") AND (" + COLUMN_END + " <= ?)";
            // Runs before the insert, so the merged row cannot match this condition and be
            // removed.
            selectionArgs = new String[] {begin, end};

            synchronized (databaseGuard)
            {
                if(database != null && database.isOpen())
                {
                    database.delete(TABLE_ANSWERS_AREAS, selection, selectionArgs);
                }
            }

            // Equal IDs mean neither outer area was found, because one area holding both points
            // would have stopped the method at the containment check.
            if(!beginOuterID.equals(endOuterID))
            {
                selection = "(" + COLUMN_ID + " = ?) OR (" + COLUMN_ID + " = ?)";
                selectionArgs = new String[] {beginOuterID, endOuterID};

                synchronized (databaseGuard)
                {
                    if(database != null && database.isOpen())
                    {
                        database.delete(TABLE_ANSWERS_AREAS, selection, selectionArgs);
                    }
                }
            }

            ContentValues values = new ContentValues();

            if(endOuterEnd.equals("kfj&64H83)8&32#*,9*7") || endOuterID.equals("kfj&64H83)8&32#*,9*7"))
                values.put(COLUMN_END, end);
            else
                values.put(COLUMN_END, endOuterEnd);

            if(beginOuterBegin.equals("kfj&64H83)8&32#*,9*7") || beginOuterID.equals("kfj&64H83)8&32#*,9*7"))
                values.put(COLUMN_BEGIN, begin);
            else
                values.put(COLUMN_BEGIN, beginOuterBegin);


            // The merged row goes in after all deletes.
            synchronized (databaseGuard)
            {
                if(database != null && database.isOpen())
                {
                    database.insert(TABLE_ANSWERS_AREAS, null, values);
                }
            }
        }


    }



    /**
     * Same merge as saveAbbrevsCheckedArea, on SyncCandidatesAreas. Example: stored [10,20] alone
     * and new [15,30]: no area covers it, [10,20] holds 15, nothing holds 30, and [10,20] is
     * replaced by [10,30].
     */
    public synchronized void saveSyncCandidatesCheckedArea(String begin, String end)
    {
        boolean ifContainedFully = false;
        Cursor cursor = null;


        String[] columns = new String[] { COLUMN_ID, COLUMN_BEGIN };
        String selection = "(? >= "+ COLUMN_BEGIN + ") AND (? <= " + COLUMN_END + ")";
        // The first placeholder takes begin and the second end; a match means the new range lies
        // inside a stored area and nothing is written.
        String[] selectionArgs = new String[] {begin, end};
        //kolejnosc argumentow wazna
        String endOuterID = "kfj&64H83)8&32#*,9*7";
        String beginOuterID = "kfj&64H83)8&32#*,9*7";
        String endOuterEnd = "kfj&64H83)8&32#*,9*7";
        String beginOuterBegin = "kfj&64H83)8&32#*,9*7";

        synchronized (databaseGuard)
        {
            if(database != null && database.isOpen())
            {
                cursor = database.query(TABLE_SYNC_CANDIDATES_AREAS, columns, selection, selectionArgs, null, null, null);
            }
        }

        if(cursor != null)
        {
            while(cursor.moveToNext())
            {
                ifContainedFully = true;
            }
            cursor.close();
        }

        if(!ifContainedFully) //nowy obszar nie jest w calosci zawarty w zadnym zapisanym
        {
            columns = new String[] { COLUMN_ID, COLUMN_BEGIN }; //beginOuterID
            selection = "(? >= "+ COLUMN_BEGIN + ") AND (? <= " + COLUMN_END + ")";
            // A point test for begin; its match supplies the merged row's Begin and an ID to
            // delete.
            selectionArgs = new String[] {begin, begin};

            synchronized (databaseGuard)
            {
                if(database != null && database.isOpen())
                {
                    cursor = database.query(TABLE_SYNC_CANDIDATES_AREAS, columns, selection, selectionArgs, null, null, null);
                }
            }

            if(cursor != null)
            {
                while(cursor.moveToNext())
                {
                    beginOuterID = cursor.getString(cursor.getColumnIndex(COLUMN_ID));
                    beginOuterBegin = cursor.getString(cursor.getColumnIndex(COLUMN_BEGIN));
                }
                cursor.close();
            }

            columns = new String[] { COLUMN_ID, COLUMN_END }; //endOuterID
            selection = "(? >= "+ COLUMN_BEGIN + ") AND (? <= " + COLUMN_END + ")";
            // A point test for end; its match supplies the merged row's End and an ID to delete.
            selectionArgs = new String[] {end, end};

            synchronized (databaseGuard)
            {
                if(database != null && database.isOpen())
                {
                    cursor = database.query(TABLE_SYNC_CANDIDATES_AREAS, columns, selection, selectionArgs, null, null, null);
                }
            }

            if(cursor != null)
            {
                while(cursor.moveToNext())
                {
                    endOuterID = cursor.getString(cursor.getColumnIndex(COLUMN_ID));
                    endOuterEnd = cursor.getString(cursor.getColumnIndex(COLUMN_END));
                }
                cursor.close();
            }



            if(!endOuterEnd.equals("kfj&64H83)8&32#*,9*7") && !endOuterID.equals("kfj&64H83)8&32#*,9*7"))
            {
            }

            //usuwamy obszary calkowicie zawarte w nowym
            selection = "(? <= "+ COLUMN_BEGIN + ") AND (" + COLUMN_END + " <= ?)";
            // Areas lying wholly inside [begin, end] are removed before the insert, so the
            // inserted row is not caught by this condition.
            selectionArgs = new String[] {begin, end};

            synchronized (databaseGuard)
            {
                if(database != null && database.isOpen())
                {
                    database.delete(TABLE_SYNC_CANDIDATES_AREAS, selection, selectionArgs);
                }
            }

            // Equal IDs mean both are still the marker string, because an area holding both points
            // would have ended the method earlier.
            if(!beginOuterID.equals(endOuterID))
            {
                selection = "(" + COLUMN_ID + " = ?) OR (" + COLUMN_ID + " = ?)";
                selectionArgs = new String[] {beginOuterID, endOuterID};

                synchronized (databaseGuard)
                {
                    if(database != null && database.isOpen())
                    {
                        database.delete(TABLE_SYNC_CANDIDATES_AREAS, selection, selectionArgs);
                    }
                }
            }

            ContentValues values = new ContentValues();

            if(endOuterEnd.equals("kfj&64H83)8&32#*,9*7") || endOuterID.equals("kfj&64H83)8&32#*,9*7"))
                values.put(COLUMN_END, end);
            else
                values.put(COLUMN_END, endOuterEnd);

            if(beginOuterBegin.equals("kfj&64H83)8&32#*,9*7") || beginOuterID.equals("kfj&64H83)8&32#*,9*7"))
                values.put(COLUMN_BEGIN, begin);
            else
                values.put(COLUMN_BEGIN, beginOuterBegin);


            // Inserted last, after every delete above.
            synchronized (databaseGuard)
            {
                if(database != null && database.isOpen())
                {
                    database.insert(TABLE_SYNC_CANDIDATES_AREAS, null, values);
                }
            }
        }


    }


    /**
     * Inserts [begin, end] into AbbrevsAreas exactly as given, with no containment check or
     * merging, unlike saveAbbrevsCheckedArea. Overlapping rows can result, and the point lookups
     * in the merge then use the last matching row.
     */
    public synchronized void saveAbbrevsAreas(String begin, String end)
    {
        ContentValues values = new ContentValues();

        values.put(COLUMN_END, end);

        values.put(COLUMN_BEGIN, begin);
        synchronized (databaseGuard)
        {
            if(database != null && database.isOpen())
            {
                database.insert(TABLE_ABBREVS_AREAS, null, values);
            }
        }

    }



    /**
     * Writes every Abbrevs row, ordered by ID, to the debug log under tag Problem43. A header line
     * says whether the table is empty, and a separator line follows the rows.
     */
    public synchronized void readAbbrevsTable() //do debuga
    {
        Cursor cursor = null;
        String[] columns = new String[] { COLUMN_ID, COLUMN_NAME, COLUMN_CREATED, COLUMN_LOCAL_REFUSALS, COLUMN_FIREBASE_NODE_KEY };
        String query = "SELECT " + COLUMN_ID + ", " + COLUMN_NAME + ", " + COLUMN_CREATED + ", " + COLUMN_LOCAL_REFUSALS + ", " + COLUMN_FIREBASE_NODE_KEY+ " FROM " + TABLE_ABBREVS + " ORDER BY " + COLUMN_ID;

        synchronized (databaseGuard)
        {
            if(database != null && database.isOpen())
            {
                cursor = database.rawQuery(query, null);
            }
        }

        if(cursor != null)
        {
            if(cursor.getCount() <= 0)
                Log.d("Problem43", "Tabela " + TABLE_ABBREVS + " jest pusta");
            else
                Log.d("Problem43", "Zawartosc tabeli " + TABLE_ABBREVS + ":\n");

            while(cursor.moveToNext())
            {
                // Created is read with getLong and the refusal count with getInt before being
                // logged.
                Log.d("Problem43", COLUMN_ID + ": " + cursor.getInt(cursor.getColumnIndex(COLUMN_ID)) + ", " + COLUMN_NAME + ": " + cursor.getString(cursor.getColumnIndex(COLUMN_NAME)) + ", " + COLUMN_CREATED + ": " + cursor.getLong(cursor.getColumnIndex(COLUMN_CREATED)) + ", RefNum: " + cursor.getInt(cursor.getColumnIndex(COLUMN_LOCAL_REFUSALS)) +
                        ", " + COLUMN_FIREBASE_NODE_KEY + ": " + cursor.getString(cursor.getColumnIndex(COLUMN_FIREBASE_NODE_KEY)) + "\n");
            }
            Log.d("Problem43", "==============================================\n");
            cursor.close();
        }

    }


    /**
     * Same debug dump as readAbbrevsTable, for Answers, without a refusal column.
     */
    public synchronized void readAnswersTable() //do debuga
    {
        Cursor cursor = null;
        String query = "SELECT " + COLUMN_ID + ", " + COLUMN_NAME + ", " + COLUMN_CREATED + ", " + COLUMN_FIREBASE_NODE_KEY + " FROM " + TABLE_ANSWERS + " ORDER BY " + COLUMN_ID;

        synchronized (databaseGuard)
        {
            if(database != null && database.isOpen())
            {
                cursor = database.rawQuery(query, null);
            }
        }

        if(cursor != null)
        {
            if(cursor.getCount() <= 0)
                Log.d("Problem43", "Tabela " + TABLE_ANSWERS + " jest pusta");
            else
                Log.d("Problem43", "Zawartosc tabeli " + TABLE_ANSWERS + ":\n");

            while(cursor.moveToNext())
            {
                Log.d("Problem43", COLUMN_ID + ": " + cursor.getInt(cursor.getColumnIndex(COLUMN_ID)) + ", " + COLUMN_NAME + ": " + cursor.getString(cursor.getColumnIndex(COLUMN_NAME)) + ", " + COLUMN_CREATED + ": " + cursor.getLong(cursor.getColumnIndex(COLUMN_CREATED)) +
                        ", " + COLUMN_FIREBASE_NODE_KEY + ": " + cursor.getString(cursor.getColumnIndex(COLUMN_FIREBASE_NODE_KEY)) + "\n");
            }
            Log.d("Problem43", "==============================================\n");
            cursor.close();
        }

    }


    /**
     * Same debug dump as readAbbrevsTable, for SyncCandidates, including the refusal count.
     */
    public synchronized void readSyncCandidatesTable() //do debuga
    {
        Cursor cursor = null;
        String query = "SELECT " + COLUMN_ID + ", " + COLUMN_NAME + ", " + COLUMN_CREATED + ", " + COLUMN_LOCAL_REFUSALS + ", " + COLUMN_FIREBASE_NODE_KEY+ " FROM " + TABLE_SYNC_CANDIDATES + " ORDER BY " + COLUMN_ID;

        synchronized (databaseGuard)
        {
            if(database != null && database.isOpen())
            {
                cursor = database.rawQuery(query, null);
            }
        }

        if(cursor != null)
        {
            if(cursor.getCount() <= 0)
                Log.d("Problem43", "Tabela " + TABLE_SYNC_CANDIDATES + " jest pusta");
            else
                Log.d("Problem43", "Zawartosc tabeli " + TABLE_SYNC_CANDIDATES + ":\n");

            while(cursor.moveToNext())
            {
                Log.d("Problem43", COLUMN_ID + ": " + cursor.getInt(cursor.getColumnIndex(COLUMN_ID)) + ", " + COLUMN_NAME + ": " + cursor.getString(cursor.getColumnIndex(COLUMN_NAME)) + ", " + COLUMN_CREATED + ": " + cursor.getLong(cursor.getColumnIndex(COLUMN_CREATED)) + ", RefNum: " + cursor.getInt(cursor.getColumnIndex(COLUMN_LOCAL_REFUSALS)) +
                        ", " + COLUMN_FIREBASE_NODE_KEY + ": " + cursor.getString(cursor.getColumnIndex(COLUMN_FIREBASE_NODE_KEY)) + "\n");
            }
            Log.d("Problem43", "==============================================\n");
            cursor.close();
        }

    }



    /**
     * Logs every AbbrevsAreas row in ascending Begin order; Begin is printed as a string and End
     * is read through getLong.
     */
    public synchronized void readAbbrevsAreasTable() //do debuga
    {
        Cursor cursor = null;
        String query = "SELECT " + COLUMN_ID + ", " + COLUMN_BEGIN + ", " + COLUMN_END + " FROM " + TABLE_ABBREVS_AREAS + " ORDER BY " + COLUMN_BEGIN;

        synchronized (databaseGuard)
        {
            if(database != null && database.isOpen())
            {
                cursor = database.rawQuery(query, null);
            }
        }

        if(cursor != null)
        {
            if(cursor.getCount() <= 0)
                Log.d("Problem43", "Tabela " + TABLE_ABBREVS_AREAS + " jest pusta");
            else
                Log.d("Problem43", "Zawartosc tabeli " + TABLE_ABBREVS_AREAS + ":\n");

            while(cursor.moveToNext())
            {
                Log.d("Problem43", COLUMN_ID + ": " + cursor.getInt(cursor.getColumnIndex(COLUMN_ID)) + ", " + COLUMN_BEGIN + ": " + cursor.getString(cursor.getColumnIndex(COLUMN_BEGIN)) + ", " + COLUMN_END + ": " + cursor.getLong(cursor.getColumnIndex(COLUMN_END)) + "\n");
            }
            Log.d("Problem43", "==============================================\n");
            cursor.close();
        }

    }


    /**
     * Same area dump as readAbbrevsAreasTable, for AnswersAreas.
     */
    public synchronized void readAnswersAreasTable() //do debuga
    {
        Cursor cursor = null;
        String query = "SELECT " + COLUMN_ID + ", " + COLUMN_BEGIN + ", " + COLUMN_END + " FROM " + TABLE_ANSWERS_AREAS + " ORDER BY " + COLUMN_BEGIN;

        synchronized (databaseGuard)
        {
            if(database != null && database.isOpen())
            {
                cursor = database.rawQuery(query, null);
            }
        }

        if(cursor != null)
        {
            if(cursor.getCount() <= 0)
                Log.d("Problem43", "Tabela " + TABLE_ANSWERS_AREAS + " jest pusta");
            else
                Log.d("Problem43", "Zawartosc tabeli " + TABLE_ANSWERS_AREAS + ":\n");

            while(cursor.moveToNext())
            {
                Log.d("Problem43", COLUMN_ID + ": " + cursor.getInt(cursor.getColumnIndex(COLUMN_ID)) + ", " + COLUMN_BEGIN + ": " + cursor.getString(cursor.getColumnIndex(COLUMN_BEGIN)) + ", " + COLUMN_END + ": " + cursor.getLong(cursor.getColumnIndex(COLUMN_END)) + "\n");
            }
            Log.d("Problem43", "==============================================\n");
            cursor.close();
        }

    }


    /**
     * Same area dump as readAbbrevsAreasTable, for SyncCandidatesAreas.
     */
    public synchronized void readSyncCandidatesAreasTable() //do debuga
    {
        Cursor cursor = null;
        String query = "SELECT " + COLUMN_ID + ", " + COLUMN_BEGIN + ", " + COLUMN_END + " FROM " + TABLE_SYNC_CANDIDATES_AREAS + " ORDER BY " + COLUMN_BEGIN;

        synchronized (databaseGuard)
        {
            if(database != null && database.isOpen())
            {
                cursor = database.rawQuery(query, null);
            }
        }

        if(cursor != null)
        {
            if(cursor.getCount() <= 0)
                Log.d("Problem43", "Tabela " + TABLE_SYNC_CANDIDATES_AREAS + " jest pusta");
            else
                Log.d("Problem43", "Zawartosc tabeli " + TABLE_SYNC_CANDIDATES_AREAS + ":\n");

            while(cursor.moveToNext())
            {
                Log.d("Problem43", COLUMN_ID + ": " + cursor.getInt(cursor.getColumnIndex(COLUMN_ID)) + ", " + COLUMN_BEGIN + ": " + cursor.getString(cursor.getColumnIndex(COLUMN_BEGIN)) + ", " + COLUMN_END + ": " + cursor.getLong(cursor.getColumnIndex(COLUMN_END)) + "\n");
            }
            Log.d("Problem43", "==============================================\n");
            cursor.close();
        }

    }




    /**
     * Queues one sync order. It inserts a Methods row holding the method name, then one Params row
     * per argument, each tied to the new row ID through MethodID. SQLiteDatabase.insert returns -1
     * on failure, and methodsRowID also stays -1 when the database is null or closed; in both
     * cases no argument rows are written.
     */
    public synchronized void addSyncOrder(SyncOrder order)
    {
        long methodsRowID = -1;

        ContentValues values = new ContentValues();
        values.put(COLUMN_NAME, order.getMethodName());

        synchronized (databaseGuard)
        {
            if(database != null && database.isOpen())
            {
                methodsRowID = database.insert(TABLE_METHODS, null, values);
            }
        }

        if(methodsRowID >= 0) {
            //metoda dodana, teraz dodajemy jej argumenty powiazane przez id wiersza
            for (SyncOrder.Argument arg : order.getArguments()) {
                ContentValues values2 = new ContentValues();
                values2.put(COLUMN_TYPE, arg.getType());
                values2.put(COLUMN_VALUE, arg.getValue());
                values2.put(COLUMN_PLACE, arg.getPlace());
                // MethodID is the row ID returned above; getFirstSyncOrder and removeSyncOrder
                // find the arguments through it.
                values2.put(COLUMN_METHOD_ID, methodsRowID);

                synchronized (databaseGuard) {
                    if (database != null && database.isOpen()) {
                        database.insert(TABLE_PARAMS, null, values2);
                    }
                }
            }
        }

    }

    /**
     * Reads the oldest queued order, the Methods row with the lowest ID. It rebuilds a SyncOrder
     * from that row's name and ID and from every Params row whose MethodID matches. It returns
     * null when the queue is empty or the database is null or closed. The same order keeps coming
     * back until removeSyncOrder is called with its row ID, so callers process it and then remove
     * it to advance the queue.
     */
    public synchronized SyncOrder getFirstSyncOrder()
    {
        SyncOrder toReturn = null;
        Cursor cursor = null;
        String query = "SELECT " + COLUMN_ID + ", " + COLUMN_NAME + " FROM " + TABLE_METHODS + " ORDER BY " + COLUMN_ID + " ASC";

        long methodID = -1;
        String methodName = "kfj&64H83)8&32#*,9*7";
        synchronized (databaseGuard)
        {
            if(database != null && database.isOpen())
            {
                cursor = database.rawQuery(query, null);
            }
        }
        if(cursor != null)
        {
            int counter = 0;
            while (cursor.moveToNext()) {
                methodName = cursor.getString(cursor.getColumnIndex(COLUMN_NAME));
                methodID = cursor.getLong(cursor.getColumnIndex(COLUMN_ID));
                if(counter == 0)
                    break; //wychodze, znalazlem pierwszy
            }
            cursor.close();
        }

        // Both checks pass only when the first query read a row.
        if(methodID >= 0 && !methodName.equals("kfj&64H83)8&32#*,9*7"))
        {
            toReturn = new SyncOrder();
            toReturn.setMethodName(methodName);
            toReturn.setMethodsRowID(methodID);

            // methodID is a long pasted into the SQL text. There is no ORDER BY, so arguments come
            // back in whatever order the query yields them, and each keeps its Place value.
            query = "SELECT " + COLUMN_TYPE + ", " + COLUMN_VALUE + ", " + COLUMN_PLACE + " FROM " + TABLE_PARAMS + " WHERE " + COLUMN_METHOD_ID + " = " + String.valueOf(methodID);

            synchronized (databaseGuard)
            {
                if(database != null && database.isOpen())
                {
                    cursor = database.rawQuery(query, null);
                }
            }

            if(cursor != null)
            {
                String type, value, place;
                while (cursor.moveToNext())
                {
                    type = cursor.getString(cursor.getColumnIndex(COLUMN_TYPE));
                    value = cursor.getString(cursor.getColumnIndex(COLUMN_VALUE));
                    place = cursor.getString(cursor.getColumnIndex(COLUMN_PLACE));
                    toReturn.addArgument(new SyncOrder.Argument(type, value, place));
                }
                cursor.close();
            }

        }

        return toReturn;
    }

    /**
     * Deletes the order's Params rows first and then its Methods row, both within one
     * databaseGuard block. The ID is the one getFirstSyncOrder stored with setMethodsRowID.
     */
    public synchronized void removeSyncOrder(long methodID)
    {
        synchronized (databaseGuard)
        {
            if (database != null && database.isOpen()) {
                database.delete(TABLE_PARAMS, COLUMN_METHOD_ID + " = ?",
                        new String[] {String.valueOf(methodID)});

                database.delete(TABLE_METHODS, COLUMN_ID + " = ?",
                        new String[] {String.valueOf(methodID)});
            }
        }
    }


    /**
     * Returns true when at least one NotifHandled row has this NotifID. It returns false when no
     * row has it or the database is null or closed.
     */
    public synchronized boolean checkIfNotificationHandled(String notifID)
    {
        Cursor cursor = null;
        String[] columns = new String[] { COLUMN_ID, COLUMN_NOTIFICATION_ID };
        String selection = COLUMN_NOTIFICATION_ID + " = ?";
        String[] selectionArgs = new String[] {notifID};

        synchronized (databaseGuard)
        {
            if(database != null && database.isOpen())
            {
                cursor = database.query(TABLE_NOTIFICATIONS_HANDLED, columns, selection, selectionArgs, null, null, null);
            }
        }

        if(cursor != null)
        {
            int count = cursor.getCount();
            cursor.close();
            if(count > 0)
            {
                //mamy juz takowe
                return true;
            }
        }

        return false;
    }

    /**
     * Inserts notifID unless it is already stored. The lookup and the insert share one
     * databaseGuard block, so another call made through this class cannot insert the same ID
     * between them.
     */
    public synchronized void storeHandledNotification(String notifID)
    {
        ContentValues values = new ContentValues();
        values.put(COLUMN_NOTIFICATION_ID, notifID);

        synchronized (databaseGuard)
        {
            if(database != null && database.isOpen())
            {
                Cursor cursor = database.query(TABLE_NOTIFICATIONS_HANDLED, new String[] {COLUMN_NOTIFICATION_ID}, "" + COLUMN_NOTIFICATION_ID + "=?", new String[] {notifID}, null, null, null, null);
                if(cursor != null && cursor.getCount() > 0)
                    Log.d("Problem10", "Nie dodaje bo ID jest juz w bazie");
                else
                    database.insert(TABLE_NOTIFICATIONS_HANDLED, null, values);
                if(cursor != null)
                    cursor.close();
            }
        }

    }

    /**
     * Returns a cursor over the NotifID column of at most 15 rows, highest ID first, or null when
     * the database is null or closed. The caller owns the cursor and has to close it.
     */
    public synchronized Cursor getLast15HandledNotifs()
    {
        Cursor cursor = null;
        synchronized (databaseGuard)
        {
            if(database != null && database.isOpen())
            {
                cursor = database.query(TABLE_NOTIFICATIONS_HANDLED, new String[] {COLUMN_NOTIFICATION_ID}, null, null, null, null, COLUMN_ID + " DESC", "15");
            }
        }
        return cursor;
    }



    /**
     * Builds one text line per Abbrevs row, listing the Name, Created, Updated and Refusals values
     * separated by semicolons. It returns an empty string when there are no rows or the database
     * is null or closed. It takes neither the instance lock nor databaseGuard.
     */
    public String readBase() {

        Cursor cursor = null;

        String rewriteToReturn = "";

        String[] columns = new String[] { COLUMN_NAME, COLUMN_CREATED, "Updated", "Refusals" };

        if(database != null && database.isOpen())
        {
            cursor = database.query(TABLE_ABBREVS, columns, null, null, null, null, null);
        }

        if(cursor != null)
        {
            while(cursor.moveToNext())
            {
                rewriteToReturn += " " + COLUMN_NAME + ": " + cursor.getString(cursor.getColumnIndex(COLUMN_NAME)) + ";";

                rewriteToReturn += " " + COLUMN_CREATED + ": " + cursor.getString(cursor.getColumnIndex(COLUMN_CREATED)) + ";";

                rewriteToReturn += " Updated: " + cursor.getString(cursor.getColumnIndex("Updated")) + ";";

                rewriteToReturn += " RefNum: " + cursor.getString(cursor.getColumnIndex("Refusals")) + ";";

                rewriteToReturn += "\n";
            }
            cursor.close();
        }

        return rewriteToReturn;
    }

    /**
     * Copies the database file byte for byte to localDB.db in the public Downloads directory. The
     * source path is built from a fixed package-name string and DATABASE_NAME, not taken from the
     * open database. Any exception, such as a missing file or denied storage access, is caught and
     * only its stack trace is printed.
     */
    public static void exportDB() {

        try {
            String inFileName = "/data/data/" + "eu.ixtetro.NativeMedAbbrevEN" + "/databases/" + DATABASE_NAME;
            File dbFile = new File(inFileName);
            FileInputStream fis = new FileInputStream(dbFile);

            String outFileName = Environment.getExternalStorageDirectory() + "/localDB.db";

            File backupDB = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "localDB.db");
            OutputStream output = new FileOutputStream(backupDB);

            // Transfer bytes from the input file to the output file
            byte[] buffer = new byte[1024];
            int length;
            // read returns -1 at end of file, which ends the loop; each pass writes exactly the
            // bytes just read, up to 1024.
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
