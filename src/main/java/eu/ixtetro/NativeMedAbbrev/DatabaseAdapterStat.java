package eu.ixtetro.NativeMedAbbrev;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * Holds the one DatabaseAdapter that the screens, the loader and FirebaseDBHelper share. Callers
 * synchronize on DatabaseAdapterGuard.
 */
public class DatabaseAdapterStat {

    /**
     * Shared by every user of the adapter; Init and reads through getDbHelper are meant to run
     * while holding it.
     */
    public static final Object DatabaseAdapterGuard = new Object();

    private static DatabaseAdapterStat instance = null;

    private final Context appContext;
    private final DatabaseAdapter dbAdapter;
    private final OwnAbbrevsDBHelper ownAbbrevsDBHelper;

    private DatabaseAdapterStat(Context appContext, String langShortcut) {
        this.appContext = appContext;
        dbAdapter = new DatabaseAdapter(appContext, langShortcut);
        ownAbbrevsDBHelper = new OwnAbbrevsDBHelper(appContext);
    }

    /**
     * Creates the adapter on the first call for an application; this copies the database from the
     * assets when needed.
     */
    public static void Init(Context appContext, String langShortcut) {
        // Only the context is compared: a call with another langShortcut and the same context
        // keeps the old adapter.
        if (instance == null || instance.appContext != appContext)
            instance = new DatabaseAdapterStat(appContext, langShortcut);
    }

    public static DatabaseAdapterStat Instance() {
        return instance;
    }

    public static DatabaseAdapter getDbHelper() {
        // Callers check Instance() for null first; before Init this throws NullPointerException.
        return instance.dbAdapter;
    }

    public void Open() {
        dbAdapter.openDB();
    }

    /**
     * Stores the pair in the main database and in OwnAbbrevs, then attaches its Firebase key.
     */
    public boolean addAbbrevExplanationPair(String abbrev, String explanation, String firebaseKey) {
        boolean added = dbAdapter.addAbbrevExplanationPair(abbrev, explanation, true);
        // The key is attached only when the pair was actually added.
        if (added && firebaseKey != null)
            addFirebaseKeyToAbbrevExplanationPair(abbrev, explanation, firebaseKey);
        return added;
    }

    /**
     * Sets the Firebase key of an own pair that was stored before its key was known.
     */
    public void addFirebaseKeyToAbbrevExplanationPair(String abbrev, String explanation, String firebaseKey) {
        SQLiteDatabase ownAbbrevsDB = ownAbbrevsDBHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("FirebaseKey", firebaseKey);
        // Rows are matched by both texts, so every duplicate row of the pair gets the key.
        ownAbbrevsDB.update("OwnAbbrevs", cv, "Abbrev = ? AND Explanation = ?", new String[]{abbrev, explanation});
        ownAbbrevsDB.close();
    }
}
