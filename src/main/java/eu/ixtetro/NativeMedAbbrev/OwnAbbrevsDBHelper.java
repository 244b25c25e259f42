package eu.ixtetro.NativeMedAbbrev;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The user's own abbreviation/explanation pairs (OwnAbbrevsDB.db). They survive a recopy of the
 * main database and are replayed into it; FirebaseKey is the key of the pair in OwnExplanations.
 */
public class OwnAbbrevsDBHelper extends SQLiteOpenHelper {

    static final String DB_NAME = "OwnAbbrevsDB.db";

    public OwnAbbrevsDBHelper(Context context) {
        // Version 1. Raising it runs onUpgrade, which leaves the table as it is.
        super(context, DB_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // No key or constraints: duplicate and NULL values are allowed, and updates match rows by
        // Abbrev and Explanation.
        db.execSQL("CREATE TABLE OwnAbbrevs (Abbrev TEXT, Explanation TEXT, FirebaseKey TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
