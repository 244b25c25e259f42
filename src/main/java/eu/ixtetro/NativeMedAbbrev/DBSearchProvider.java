package eu.ixtetro.NativeMedAbbrev;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.BaseColumns;

import eu.ixtetro.ListItem.AbbrevItem;
import eu.ixtetro.LocalDB.MyLoader;
import eu.ixtetro.NativeMedAbbrevLib.R;

/**
 * Answers the search-suggestion queries of the system search UI from the dictionary: entries
 * whose abbreviation starts with the typed text, ignoring case and Polish letters, ordered by
 * abbreviation. Read only.
 */
public class DBSearchProvider extends ContentProvider {

    /**
     * The column order must match the order of the values passed to addRow below.
     */
    static final String[] COLUMNS = {
            BaseColumns._ID,
            SearchManager.SUGGEST_COLUMN_TEXT_1,
            SearchManager.SUGGEST_COLUMN_TEXT_2,
            SearchManager.SUGGEST_COLUMN_QUERY
    };

    public DBSearchProvider() {
    }

    /** The dictionary is opened on the first query, not here, to keep app start-up short. */
    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * The typed text is selectionArgs[0] when given, else the last path segment of the uri. An
     * empty text gives no rows; the uri's "limit" parameter, when a number, caps the row count.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String typed = null;
        // selectionArgs takes precedence over the path. A uri that ends in the suggest-query
        // segment itself carries no typed text.
        if (selectionArgs != null && selectionArgs.length > 0)
            typed = selectionArgs[0];
        else if (!SearchManager.SUGGEST_URI_PATH_QUERY.equals(uri.getLastPathSegment()))
            typed = uri.getLastPathSegment();

        MatrixCursor cursor = new MatrixCursor(COLUMNS);
        // Folded like the entries, so "łod" and "LOD" both match an abbreviation that starts with
        // "Lod".
        String prefix = MyLoader.fold(typed == null ? "" : typed.trim());
        if (prefix.isEmpty())
            return cursor;

        // MAX_VALUE means no cap. A limit of 0 or less gives no rows, because the check runs
        // before the first match.
        int limit = Integer.MAX_VALUE;
        String limitParam = uri.getQueryParameter(SearchManager.SUGGEST_PARAMETER_LIMIT);
        if (limitParam != null) {
            try {
                limit = Integer.parseInt(limitParam);
            } catch (NumberFormatException e) {
                // no usable limit: every match is returned
            }
        }

        // Opened first, because readEntries returns an empty list when the adapter was never
        // initialised.
        openDictionary();
        // id counts the rows added, so it is both the row _ID (0, 1, 2...) and the count checked
        // against the limit.
        int id = 0;
        for (AbbrevItem entry : MyLoader.readEntries()) {
            if (id >= limit)
                break;
            if (MyLoader.fold(entry.getAbbrev()).startsWith(prefix)) {
                // The query column is the abbreviation, so choosing a suggestion searches for it.
                cursor.addRow(new Object[]{id, entry.getAbbrev(), entry.getExplanation(), entry.getAbbrev()});
                id++;
            }
        }
        return cursor;
    }

    /** Opens the shared dictionary, copying it from the assets first if needed. */
    private void openDictionary() {
        synchronized (DatabaseAdapterStat.DatabaseAdapterGuard) {
            // The application context is passed, so Init's identity check finds the same context
            // on every query and keeps the existing adapter.
            DatabaseAdapterStat.Init(getContext().getApplicationContext(), getContext().getString(R.string.language));
            DatabaseAdapterStat.Instance().Open();
        }
    }

    @Override
    public String getType(Uri uri) {
        return SearchManager.SUGGEST_MIME_TYPE;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("The dictionary is read only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("The dictionary is read only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("The dictionary is read only");
    }
}
