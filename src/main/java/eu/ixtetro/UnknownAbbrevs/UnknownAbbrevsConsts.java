/*
 * Gathers the shared constants of the unknown-abbreviations feature: cache and per-session counts,
 * remote node names, sentinel strings, state codes, retry counts, shared-preference keys and
 * character lists used for input checks. Every member is public static final, so code reads them
 * without an instance. A few values are built from others, such as HAS_ACTIVE_QUESTION and
 * NO_ACTIVE_QUESTION, which reuse the user flag values.
 */
package eu.ixtetro.UnknownAbbrevs;

public class UnknownAbbrevsConsts
{

    //###################################################
    // globally valid parameters                        #
    //###################################################

    //Abbrevs/Answers/SyncCandidates numbers

    public static final int MIN_ABBREVS_IN_CACHE = 3;

    public static final int ABBREVS_PER_SESSION = 7;

    public static final int MIN_ANSWERS_IN_CACHE = 2;

    public static final int MIN_SYNC_CANDS_IN_CACHE = 2;

    public static final int SYNC_CANDS_PER_SESSION = 3;

    public static final int ANSWERS_PER_SESSION = 3;

    //maximum values for sync numbers

    public static final int ABBREVS_SYNC_CYCLES_LIMIT = 4;


    //unknown answer length

    public static final int UNKNOWN_MIN_ANSWER_LENGTH = 3;


    //###################################################
    // node names                                       #
    //###################################################

    public static final String NODE_USERS = "Users";
    /**
     * Node names are path segments in the remote database, so renaming one makes the code read and
     * write a different node and leaves data under the old name unreachable.
     */
    public static final String NODE_SERVICE_AVAILABILITY = "ServiceAvailable";
    public static final String NODE_ABBREVS = "Abbrevs";
    public static final String NODE_TIMESTAMP = "Timestamp";
    public static final String NODE_ANSWERS = "Answers";
    public static final String NODE_ANSWER_CONTENT = "AnswerContent";
    public static final String NODE_ANSWER_NAME = "AnswerName";
    public static final String NODE_SYNC_ABBREVS = "SyncAbbrevs";
    public static final String NODE_SYNC_CANDIDATES = "SyncCandidates";
    public static final String NODE_ANSWER_AUTHOR = "AnswerAuthor";
    public static final String NODE_AUTHOR = "Author";
    public static final String NODE_CREDITS = "Credits";
    public static final String NODE_CREATED = "Created";
    public static final String NODE_UNKNOWN_ABBREV_CHECK = "UnknownAbbrevCheck";
    public static final String NODE_NOTIFY = "Notify";
    public static final String NODE_AD_FREQ = "AdFreq";

    public static final String NODE_VOTES_FOR = "VotesFor";
    public static final String NODE_VOTES_AGAINST = "VotesAgainst";
    public static final String NODE_OLD_STYLE = "OldStyle";
    public static final String NODE_NEW_STYLE = "NewStyle";
    public static final String NODE_HAS_QUESTION = "HasQuestion";
    public static final String NODE_QUERY_AUTHOR = "QueryAuthor";
    public static final String NODE_ANSWER_RATE_CHECK = "AnswerRateCheck";
    public static final String NODE_DATA_CHECK = "DataCheck";
    public static final String NODE_SYNC_CAND_RATE_CHECK = "SyncCandRateCheck";
    public static final String NODE_WRITER_ID = "WriterID";
    public static final String NODE_CREATOR_ID = "CreatorID";
    public static final String NODE_NOTIFY_ANSWER_CHECK = "NotifyAnswerCheck";
    public static final String NODE_OWN_EXPLANATIONS = "OwnExplanations";
    public static final String NODE_LAST_CHANGE = "LastChange";
    public static final String NODE_EXPIRATION_STAMP = "ExpirationStamp";
    public static final String NODE_BUSY_FLAG = "BusyFlag";
    public static final String NODE_REFUSALS_COUNTER = "RefusalsCounter";
    public static final String NODE_REFUSALS_COUNT = "RefusalsCount";
    public static final String NODE_REFUSALS_TOTAL_COUNT = "RefusalsTotalCount";
    public static final String NODE_ABBREV_NAME = "AbbrevName";
    public static final String NODE_EXCLUDE_OWN = "ExcludeOwn";
    public static final String NODE_INCLUDE_OWN = "IncludeOwn";
    public static final String NODE_EXPLANATION = "Explanation";
    public static final String NODE_RANKING = "Ranking";
    public static final String NODE_ABBREVS_TIMESTAMPS = "AbbrevsTimestamps";
    public static final String NODE_ANSWERS_TIMESTAMPS = "AnswersTimestamps";
    public static final String NODE_SYNC_CANDIDATES_TIMESTAMPS = "SyncCandidatesTimestamps";
    public static final String NODE_SYNC_ABBREVS_TIMESTAMPS = "SyncAbbrevsTimestamps";
    public static final String NODE_ABBREV_KEY_MAP = "AbbrevKeyMap";

    /**
     * Evaluates to 10000.
     */
    public static final long FIREBASE_LISTENER_TIMEOUT = 1000 * 10;


    //###################################################
    // magic values                                     #
    //###################################################

    public static final int STATE_UNKNOWN = -1;

    /**
     * The unknown code -1 is the same value as STATE_UNKNOWN, CREDITS_STATE_UNKNOWN and
     * ACTIVE_QUESTION_STATE_UNKNOWN.
     */
    public static final int UNKNOWN_ABBREVS_SERVICE_AVAILABLE = 1;
    public static final int UNKNOWN_ABBREVS_SERVICE_UNAVAILABLE = 0;
    public static final int UNKNOWN_ABBREVS_SERVICE_AVAILABILITY_UNKNOWN = -1;

    public static final int NOT_IPIX_USER = 0;
    public static final int IPIX_USER = 1;

    /**
     * NO_DATA, ERROR and LOCAL_EMPTY are distinct marker strings compared against real content, so
     * a stored value equal to one of them would be taken for that marker.
     */
    public static final String NO_DATA = "efha7^K#cjD$S*6";
    public static final String ERROR = "qr$we8&83#7@8";
    public static final String BUSY_FLAG_OCCUPIED = "busyFlagOccupied";
    public static final String LOCAL_EMPTY = "kfj&64H83)8&32#*,9*7";

    public static final int QUERY_REMOVED = 1;
    public static final int WIKIPEDIA_RETURN = 2;

    public static final String TIME_EXPIRED = "timExpir";


    public static final int CREDITS_STATE_UNKNOWN = -1;

    /**
     * Defined through the user flags, so HAS_ACTIVE_QUESTION is 1 and NO_ACTIVE_QUESTION is 0;
     * changing IPIX_USER or NOT_IPIX_USER changes these too.
     */
    public static final int HAS_ACTIVE_QUESTION = IPIX_USER;

    public static final int NO_ACTIVE_QUESTION = NOT_IPIX_USER;

    public static final int ACTIVE_QUESTION_STATE_UNKNOWN = -1;

    public static final int GET_TIMESTAMP_CONNECTION_RETRIES = 3;

    public static final int SEND_DATA_CONNECTION_RETRIES = 5;

    /**
     * Keys into SharedPreferences; renaming one leaves the value stored under the old key behind,
     * and the next read falls back to its default.
     */
    public static final String SHARED_PREFS_UNKNOWN_ABBREVS_SERVICE_AVAILABILITY = "unknown_abbrevs_avail";

    public static final String SHARED_PREFS_ASK_DONT_KNOW_COUNTER = "ask_dtknow";

    public static final String SHARED_PREFS_WRONG_FORMAT_ANSWERS_COUNTER = "wr_answ_count";

    public static final String SHARED_PREFS_WRONG_FORMAT_OWN_ANSWERS_COUNTER = "ownwr_answ_count";

    public static final String SHARED_PREFS_DONT_SHOW_ABBREVS = "abbr_not_show";

    public static final int ACCEPTED_NUM_OF_WRONG_FORMAT_ANSWERS = 3;

    /**
     * WriteInFirebaseCallback re-exports this value and WRITE_FORBIDDEN under the same names, so
     * the two places always hold equal strings.
     */
    public static final String INTERNET_CONNECTION_ERROR = "noInternet";

    public static final String VALUE_DONT_SHOW = "dontShow";

    public static final String WRITE_FORBIDDEN = "writeForbid";


    //###################################################
    // input validation                                 #
    //###################################################

    // two hours, in seconds
    public static final int FOR_USERS_NODE_SYNC_MEANTIME = 60 * 60 * 2;

    public static final String[] UNKNOWN_FORBIDDEN_ANSWER_WORDS = {"good", "perfect"};

    /**
     * Compared with UNKNOWN_ALL_SPECIAL_SIGNS, this list leaves out # ( ) - , . and the
     * apostrophe.
     */
    public static final String[] UNKNOWN_FORBIDDEN_SPECIAL_SIGNS = {"!", "@", "$", "%", "^", "&", "*", "_", "+", "=", "<", ">", "?", "/", "\\", "{", "}", "[", "]", "\"", ":", ";", "|", "`", "~"};

    /**
     * Unlike the answer list, this one includes ( ) and the comma, but leaves out ! $ % ^ & _ = <
     * > ? and /.
     */
    public static final String[] UNKNOWN_FORBIDDEN_SPECIAL_SIGNS_FOR_ABBREVS = {"@", "*", "+", "\\", "{", "}", "[", "]", "\"", ":", ";", "|", "`", "~", "(", ")", ","};

    public static final String[] UNKNOWN_ALLOWED_SPECIAL_SIGNS_FOR_ABBREVS = {};

    /**
     * Holds 32 signs, and contains every entry of both forbidden lists above.
     */
    public static final String[] UNKNOWN_ALL_SPECIAL_SIGNS = {"!", "@", "#", "$", "%", "^", "&", "*", "(", ")", "-", "_", "+", "=", "<", ">", ",", ".", "?", "/", "\\", "{", "}", "[", "]", "\"", "'", ":", ";", "|", "`", "~"};

    /**
     * The Realtime Database does not accept these characters in keys, so text used as a node key
     * must not contain them.
     */
    public static final String[] FIREBASE_FORBIDDEN_SIGNS = {".", "#", "$", "[", "]"};


    /**
     * A notification posted with this fixed ID replaces an earlier one that has the same ID
     * instead of adding a second one.
     */
    public static final int NEW_ANSWER_NOTIFICATION_ID = 28556;

    /**
     * Also a SharedPreferences key, so the renaming rule above applies.
     */
    public static final String SHARED_PREFS_UNKNOWN_ABBREVS_INTERSTITIAL_FREQUENCY = "un_ab_ad_freq";
}
