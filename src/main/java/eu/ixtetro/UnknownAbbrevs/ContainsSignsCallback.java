package eu.ixtetro.UnknownAbbrevs;

/**
 * Result of FirebaseDBHelper.containsSigns.
 */
public interface ContainsSignsCallback {
    /**
     * @param containsSigns true if the abbreviation contains one of
     *                      UnknownAbbrevsConsts.FIREBASE_FORBIDDEN_SIGNS, i.e. is "new style"
     */
    void onComplete(boolean containsSigns);
}
