/*
 * Runs the dictionary DatabaseAdapter against a Robolectric app context and covers three
 * behaviours: the first copy of the asset, the recopy when the stored version is older than the
 * resource version, and the letter group that new pairs are filed under. Tests reach the adapter
 * through DatabaseAdapterStat, whose Init and Open run before getDbHelper hands it out. The recopy
 * test instead closes the adapter, edits the file directly and builds a fresh DatabaseAdapter.
 * Entries are ICD rows of NODE_TYPE 21 named "abbrev|explanation", and groups are NODE_TYPE 20
 * rows sharing their ID1.
 */
package eu.ixtetro.NativeMedAbbrev;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The dictionary database job: the asset copy, the recopy on a newer version with the user's own
 * pairs replayed, and where added pairs land.
 */
@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private DatabaseAdapter openAdapter() {
        DatabaseAdapterStat.Init(context, "pl");
        DatabaseAdapterStat.Instance().Open();
        return DatabaseAdapterStat.getDbHelper();
    }

    private static int count(DatabaseAdapter adapter, String query) {
        // Counts the rows of any query and closes the cursor before returning.
        Cursor cursor = adapter.select(query);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    private static String groupOf(DatabaseAdapter adapter, String nodeName) {
        // Self-join on ICD finds the group row (type 20) with the same ID1 as the entry row (type
        // 21) of that name. The name is spliced into the SQL, so the names used here contain no
        // single quote.
        Cursor cursor = adapter.select("SELECT g.NODE_NAME FROM ICD g, ICD e WHERE g.NODE_TYPE = 20"
                + " AND e.NODE_TYPE = 21 AND g.ID1 = e.ID1 AND e.NODE_NAME = '" + nodeName + "'");
        // Assumes the entry exists; on an empty cursor getString would throw.
        cursor.moveToFirst();
        String group = cursor.getString(0);
        cursor.close();
        return group;
    }

    @Test
    public void firstStartCopiesTheAssetAndSelectsEntries() {
        File dbFile = context.getDatabasePath("medabbrev_pl.db");
        // The file must be absent before the first open, so its presence afterwards shows that
        // opening made the copy.
        assertFalse(dbFile.exists());

        DatabaseAdapter adapter = openAdapter();

        assertTrue(dbFile.exists());
        assertEquals(Integer.parseInt(Utils.getDBVersionFromResources(context)),
                adapter.getInstalledDatabaseVersion());
        // Entry names are "abbrev|explanation", and the shipped asset holds exactly one entry
        // beginning with EKG.
        Cursor cursor = adapter.select("SELECT NODE_NAME FROM ICD WHERE NODE_TYPE = 21 AND NODE_NAME LIKE 'EKG|%'");
        assertEquals(1, cursor.getCount());
        cursor.close();
    }

    @Test
    public void olderInstalledVersionIsCopiedAgainAndOwnPairsComeBack() {
        DatabaseAdapter adapter = openAdapter();
        int entries = count(adapter, "SELECT * FROM ICD WHERE NODE_TYPE = 21");
        // The own pair added here is the one that must come back after the recopy.
        DatabaseAdapterStat.Instance().addAbbrevExplanationPair("XYZ", "własny skrót", "key1");
        adapter.closeDB();

        SQLiteDatabase installed = SQLiteDatabase.openDatabase(context.getDatabasePath("medabbrev_pl.db").getPath(),
                null, SQLiteDatabase.OPEN_READWRITE);
        // Forcing version 1 and deleting every entry makes the next open see an outdated file.
        // Without a recopy, the entry count would stay at zero.
        installed.execSQL("UPDATE CONFIG SET VALUE = '1' WHERE KEY = 'DATABASE VERSION'");
        installed.execSQL("DELETE FROM ICD WHERE NODE_TYPE = 21");
        installed.close();

        DatabaseAdapter recopied = new DatabaseAdapter(context, "pl");
        recopied.openDB();
        assertEquals(Integer.parseInt(Utils.getDBVersionFromResources(context)),
                recopied.getInstalledDatabaseVersion());
        // The asset's entries return plus the replayed own pair: N shipped entries give N + 1.
        assertEquals(entries + 1, count(recopied, "SELECT * FROM ICD WHERE NODE_TYPE = 21"));
        assertEquals(1, count(recopied, "SELECT * FROM ICD WHERE NODE_NAME = 'XYZ|własny skrót'"));
        recopied.closeDB();
    }

    @Test
    public void addedPairsGoUnderTheirLetterGroup() {
        DatabaseAdapter adapter = openAdapter();

        // Each abbrev starts with a different kind of character: a lower-case Latin letter, a
        // digit, a Polish letter and a Greek letter.
        assertTrue(adapter.addAbbrevExplanationPair("kkk", "litera", false));
        assertTrue(adapter.addAbbrevExplanationPair("5-ASA", "cyfra", false));
        assertTrue(adapter.addAbbrevExplanationPair("Śr", "polska litera", false));
        assertTrue(adapter.addAbbrevExplanationPair("Ωx", "bez grupy", false));

        // The lower-case 'k' lands under "K|", the digit under "0-9|", 'Ś' under "S|", and the
        // Greek letter under "Signs|".
        assertEquals("K|", groupOf(adapter, "kkk|litera"));
        assertEquals("0-9|", groupOf(adapter, "5-ASA|cyfra"));
        assertEquals("S|", groupOf(adapter, "Śr|polska litera"));
        assertEquals("Signs|", groupOf(adapter, "Ωx|bez grupy"));
    }

    @Test
    public void ownPairIsStoredWithItsFirebaseKey() {
        openAdapter();

        // The first pair has no key at insert and gets one afterwards; the second gets its key at
        // insert. Both rows must end up holding their key.
        DatabaseAdapterStat.Instance().addAbbrevExplanationPair("ABC", "pierwszy", null);
        DatabaseAdapterStat.Instance().addFirebaseKeyToAbbrevExplanationPair("ABC", "pierwszy", "-Kabc");
        DatabaseAdapterStat.Instance().addAbbrevExplanationPair("DEF", "drugi", "-Kdef");

        SQLiteDatabase own = new OwnAbbrevsDBHelper(context).getReadableDatabase();
        Cursor cursor = own.rawQuery("SELECT Abbrev, FirebaseKey FROM OwnAbbrevs ORDER BY Abbrev", null);
        // ORDER BY Abbrev puts ABC before DEF, so the keys can be checked in that order.
        assertEquals(2, cursor.getCount());
        cursor.moveToFirst();
        assertEquals("-Kabc", cursor.getString(1));
        cursor.moveToNext();
        assertEquals("-Kdef", cursor.getString(1));
        cursor.close();
        own.close();
    }
}
