package eu.ixtetro.UnknownAbbrevs;

/**
 * Observer of FirebaseDBHelper, registered with addObserver under a name ("BaseBrowserActivity",
 * "AskingDialog", "CheckDBService"). The methods may be called on any thread, the main thread
 * included, so they must not block.
 */
public interface IFirebaseDBHelper {
    /**
     * The abbreviation the user wanted to ask about is already in the database.
     */
    void abbrevAlreadyInDB();

    /**
     * The user's question about an abbreviation was stored (true) or not (false).
     */
    void abbrevAddedToDB(boolean isSuccess);

    /**
     * An answer to the user's own question arrived and is in UnknownAbbrevsStorage.answerToNotify.
     */
    void onNewAnswerPresent();

    /**
     * A vote for an answer was stored (true) or not (false).
     */
    void onVotedFor(boolean isSuccess);

    /**
     * A vote against an answer was stored (true) or not (false).
     */
    void onVotedAgainst(boolean isSuccess);

    /**
     * A sync candidate was accepted (true) or the operation failed (false).
     */
    void onSyncCandAccepted(boolean isSuccess);

    /**
     * A sync candidate was rejected (true) or the operation failed (false).
     */
    void onSyncCandRejected(boolean isSuccess);

    /**
     * The data for the asking popup should be loaded again.
     */
    void onAskingDataLoadRequest();

    /**
     * The user's explanation of an abbreviation was stored (true) or not (false).
     */
    void onNewExplanationAdded(boolean isSuccess);
}
