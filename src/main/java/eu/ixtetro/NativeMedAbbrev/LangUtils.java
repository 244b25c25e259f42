package eu.ixtetro.NativeMedAbbrev;

/**
 * Language helpers for the dictionary's letter groups and searches.
 */
public class LangUtils {

    /**
     * The two strings are parallel: a letter here is replaced by the letter at the same index
     * below, so both must keep the same length and order.
     */
    private static final String LOCAL_CHARS = "ąćęłńóśźżĄĆĘŁŃÓŚŹŻ";
    private static final String LATIN_CHARS = "acelnoszzACELNOSZZ";

    /**
     * Replaces each Polish letter with its Latin base letter, e.g. "Łódź" becomes "Lodz". Other
     * characters stay as they are.
     */
    public static String localCharsToLatin(String text) {
        // One char out for each char in, so the output always has the same length as the input;
        // fold relies on this.
        StringBuilder latin = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            int index = LOCAL_CHARS.indexOf(c);
            latin.append(index < 0 ? c : LATIN_CHARS.charAt(index));
        }
        return latin.toString();
    }
}
