/*
 * String and int constants for notification extras, shared-preference keys, remote configuration
 * keys and like-check states. All members are public static finals and the class holds no state.
 */
package eu.ixtetro.Consts;

public class FirebaseConsts
// Firebase notification service constants
{
    public static final String NOTIFICATION_KEY = "eu.ixtetro.NotifID";
    public static final String PRODUCTS_NOTIFICATION_HEADER = "Pr";
    /**
     * Anchored pattern that matches any text beginning with the products header, e.g. "Pr" or
     * "Products", and nothing that starts otherwise.
     */
    public static final String PRODUCTS_NOTIFICATION_REGEXP = "^" + PRODUCTS_NOTIFICATION_HEADER + ".*$";



    // Shared preferences constants
    public static final String SHAREDPREFS_NOTIF_ID_SENT = "notifidsent";
    /**
     * These are key names only; whatever reads and writes the preferences supplies the values and
     * their types.
     */
    public static final String SHAREDPREFS_RECENT_FOR_USERS_TIMESTAMP = "recforuststamp";
    public static final String SHAREDPREFS_RECENT_FOR_USERS_SERVICE_START = "recforusservstart";
    public static final String SHAREDPREFS_LIKE_BUTTON_CLICK_STATUS = "like_btn_clicked";
    public static final String SHAREDPREFS_REMOTE_CONFIG_JSON = "rem_con_json";
    public static final String SHAREDPREFS_LAST_WHATSNEW_NODE = "rem_con_whatsnew";
    public static final String SHAREDPREFS_LAST_NEW_VERSION = "last_new_version";
    public static final String SHAREDPREFS_SECRET_SEARCH = "secret_search";
    public static final String SHAREDPREFS_LAST_SECRET_SEARCH_CONTENT = "secret_search_content";



    // Remote configuration keys
    public static final String KEY_CONTENT = "content";
    /**
     * Key names looked up in the remote configuration JSON, whose text is stored under
     * SHAREDPREFS_REMOTE_CONFIG_JSON.
     */
    public static final String KEY_VERSION = "version";
    public static final String KEY_WHATS_NEW = "whatsNew";
    public static final String KEY_CONTENT_EN = "contentEN";


    // Like check states
    public static final int FB_LIKE_CHECK_STATE_UNKNOWN = -1;
    public static final int FB_LIKE_CHECK_IS_LIKER = 1;
    public static final int FB_LIKE_CHECK_IS_NOT_LIKER = 0;
    /**
     * Has the same value, -1, as FB_LIKE_CHECK_STATE_UNKNOWN, so a compare against either constant
     * matches both states.
     */
    public static final int FB_LIKE_CHECK_CANNOT_CONNECT = -1;


}
