/*
 * Holds the feature's mutable state for the whole process through a lazily created singleton.
 * getInstance builds the object on its first call, and clearInstance drops it so the next
 * getInstance starts again from the defaults below. The fields are public, and the class takes no
 * locks itself. It only exposes guard objects that callers can synchronize on for user info,
 * loading flags and the pending question and answer data.
 */
package eu.ixtetro.UnknownAbbrevs;

import java.util.Map;

public class UnknownAbbrevsStorage
{
    private static UnknownAbbrevsStorage instance = null;

    public static UnknownAbbrevsStorage getInstance()
    {
        if(instance != null) return instance;
        instance = new UnknownAbbrevsStorage();
        return instance;
    }

    public static void clearInstance()
    {
        // A reference fetched earlier still works afterwards, but it is no longer the object that
        // getInstance returns.
        instance = null;
    }

    public static boolean isInstanceNull()
    {
        return instance == null;
    }



    //credits-related
    public final Object userInfoGuard = new Object();

    /**
     * Starts at -1, meaning unknown, until a caller stores a count.
     */
    public int creditsAvailable = UnknownAbbrevsConsts.CREDITS_STATE_UNKNOWN;

    public int hasActiveQuestion = UnknownAbbrevsConsts.ACTIVE_QUESTION_STATE_UNKNOWN;

    public String myOwnAbbrev = "(skrót)";

    public int unknownAbbrevsServiceAvailability = UnknownAbbrevsConsts.UNKNOWN_ABBREVS_SERVICE_AVAILABILITY_UNKNOWN;

    public int isIpixUser = UnknownAbbrevsConsts.NOT_IPIX_USER;


    //loading info-related
    public final Object loadingGuard = new Object();

    public boolean currentlyLoadForNewAnswerCheck = false;

    public boolean currentlyLoadingForUnknownAbbrevAsk = false;


    //info if question was asked
    public boolean wasAskingPopupShown = false;

    public boolean newAnswerPopupPending = false;

    public boolean wikiAfterInterstitial = false;

    public String abbrevToAskFor = "";

    /**
     * Both maps stay null until a caller assigns them, so readers must handle null.
     */
    public Map<String, String> answerToAskFor = null;

    public Map<String, String> answerToNotify = null;

    //mutexes
    public final Object answerToNotifyGuard = new Object();

    public final Object abbrevToAskForGuard = new Object();

    public final Object answerToAskForGuard = new Object();

    public AskingDialogPack askingDialogPack = null;
}
