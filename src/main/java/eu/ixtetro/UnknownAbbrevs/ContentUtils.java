package eu.ixtetro.UnknownAbbrevs;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import java.util.Locale;

/**
 * Checks of typed abbreviations and answers, and of the state that decides how the two fake list
 * items ("ask other users" and "add your explanation") are shown.
 * <p>
 * The two check...Conditions methods return:
 * <ul>
 * <li>0: show the item, enabled;</li>
 * <li>1: show the item disabled, with the R.string.askingDatabaseConnectionProblem text;</li>
 * <li>2: do not show the item;</li>
 * <li>-1: no text or no context given; do not show the item.</li>
 * </ul>
 */
public class ContentUtils {
    private static final int ITEM_SHOW = 0;
    private static final int ITEM_SHOW_DISABLED = 1;
    private static final int ITEM_HIDE = 2;
    private static final int ITEM_INVALID = -1;

    /**
     * The preferences file FirebaseDBHelper and BaseBrowserActivity keep the service state in.
     */
    private static final String PREFS_NAME = "options";

    private ContentUtils() {
    }

    /**
     * An abbreviation may be asked about or explained when it is not blank, has at least one
     * letter or digit, and contains no sign of
     * UnknownAbbrevsConsts.UNKNOWN_FORBIDDEN_SPECIAL_SIGNS_FOR_ABBREVS.
     */
    public static boolean isAbbrevFormAcceptable(String abbrev) {
        // Spaces alone are rejected here, but the later checks run on the untrimmed text.
        if (abbrev == null || abbrev.trim().isEmpty()) {
            return false;
        }
        if (containsAny(abbrev, UnknownAbbrevsConsts.UNKNOWN_FORBIDDEN_SPECIAL_SIGNS_FOR_ABBREVS)) {
            return false;
        }
        return hasLetterOrDigit(abbrev);
    }

    /**
     * An answer is well formed when, trimmed, it has at least
     * UnknownAbbrevsConsts.UNKNOWN_MIN_ANSWER_LENGTH characters and a letter, contains none of
     * UnknownAbbrevsConsts.UNKNOWN_FORBIDDEN_SPECIAL_SIGNS, does not use a word of
     * UnknownAbbrevsConsts.UNKNOWN_FORBIDDEN_ANSWER_WORDS (whole words, any case), and is not just
     * the abbreviation again (any case).
     */
    public static boolean isAnswerFormAcceptable(String answer, String abbrev) {
        if (answer == null) {
            return false;
        }
        // All later checks use the trimmed text, so outer spaces do not count toward the minimum
        // length.
        String trimmed = answer.trim();
        if (trimmed.length() < UnknownAbbrevsConsts.UNKNOWN_MIN_ANSWER_LENGTH) {
            return false;
        }
        if (containsAny(trimmed, UnknownAbbrevsConsts.UNKNOWN_FORBIDDEN_SPECIAL_SIGNS)) {
            return false;
        }
        if (!hasLetter(trimmed)) {
            return false;
        }
        // Splits at every run of characters that are neither letters nor digits, so "no-idea"
        // gives "no" and "idea". Locale.ROOT keeps case folding free of locale rules such as the
        // Turkish dotless i.
        for (String word : trimmed.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")) {
            for (String forbidden : UnknownAbbrevsConsts.UNKNOWN_FORBIDDEN_ANSWER_WORDS) {
                if (word.equals(forbidden.toLowerCase(Locale.ROOT))) {
                    return false;
                }
            }
        }
        // A null abbrev skips this check. Otherwise an answer equal to the abbreviation, ignoring
        // case and outer spaces, is refused.
        return abbrev == null || !trimmed.equalsIgnoreCase(abbrev.trim());
    }

    /**
     * How to show the "ask other users" item for the typed abbreviation: 2 unless the service is
     * on for this user (preference "unknown_abbrevs_avail" is 1); then 1 without a network
     * connection or while credits or the active-question state are unknown; otherwise 0.
     * -1 for a blank text or a null context.
     */
    public static int checkFakeAskItemAddConditions(String abbrev, Context context) {
        if (abbrev == null || abbrev.trim().isEmpty() || context == null) {
            return ITEM_INVALID;
        }
        int availability = getServiceAvailability(context);
        // Only the explicit AVAILABLE value shows the item; an unknown or unavailable service
        // hides it.
        if (availability != UnknownAbbrevsConsts.UNKNOWN_ABBREVS_SERVICE_AVAILABLE) {
            return ITEM_HIDE;
        }
        if (!isConnected(context)) {
            return ITEM_SHOW_DISABLED;
        }
        int credits;
        int hasActiveQuestion;
        // Both values are read under one lock, so they come from the same update.
        synchronized (UnknownAbbrevsStorage.getInstance().userInfoGuard) {
            credits = UnknownAbbrevsStorage.getInstance().creditsAvailable;
            hasActiveQuestion = UnknownAbbrevsStorage.getInstance().hasActiveQuestion;
        }
        // A negative value means the state is not known yet. Zero credits still shows the item
        // enabled.
        if (credits < 0 || hasActiveQuestion < 0) {
            return ITEM_SHOW_DISABLED;
        }
        return ITEM_SHOW;
    }

    /**
     * How to show the "add your explanation" item for the typed abbreviation: 2 when the service
     * is turned off for this user (preference "unknown_abbrevs_avail" is 0), because
     * FirebaseDBHelper.addAbbrevExplanationPair then does nothing; 1 without a network
     * connection; otherwise 0. -1 for a blank text or a null context.
     */
    public static int checkAddExplItemConditions(String abbrev, Context context) {
        if (abbrev == null || abbrev.trim().isEmpty() || context == null) {
            return ITEM_INVALID;
        }
        int availability = getServiceAvailability(context);
        // Only an explicit UNAVAILABLE hides this item; an unknown availability still shows it,
        // unlike the ask item.
        if (availability == UnknownAbbrevsConsts.UNKNOWN_ABBREVS_SERVICE_UNAVAILABLE) {
            return ITEM_HIDE;
        }
        if (!isConnected(context)) {
            return ITEM_SHOW_DISABLED;
        }
        return ITEM_SHOW;
    }

    private static int getServiceAvailability(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // A missing key gives AVAILABILITY_UNKNOWN, which hides the ask item but shows the add
        // item.
        return prefs.getInt(UnknownAbbrevsConsts.SHARED_PREFS_UNKNOWN_ABBREVS_SERVICE_AVAILABILITY,
                UnknownAbbrevsConsts.UNKNOWN_ABBREVS_SERVICE_AVAILABILITY_UNKNOWN);
    }

    /**
     * The same test as BaseBrowserActivity.checkInternetConnection.
     */
    private static boolean isConnected(Context context) {
        ConnectivityManager connMgr =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no ConnectivityManager the device counts as offline.
        if (connMgr == null) {
            return false;
        }
        NetworkInfo activeNetwork = connMgr.getActiveNetworkInfo();
        // A network that is still connecting already counts as connected.
        return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
    }

    private static boolean containsAny(String text, String[] signs) {
        for (String sign : signs) {
            if (text.contains(sign)) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasLetter(String text) {
        for (int i = 0; i < text.length(); i++) {
            if (Character.isLetter(text.charAt(i))) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasLetterOrDigit(String text) {
        for (int i = 0; i < text.length(); i++) {
            if (Character.isLetterOrDigit(text.charAt(i))) {
                return true;
            }
        }
        return false;
    }
}
