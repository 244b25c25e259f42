package eu.ixtetro.NativeMedAbbrev;

/**
 * General use enum for Storage instances.
 */
public enum StorageEnum {

	/**
	 * Fb like status identifiers.
	 */
	FB_LIKE_STATUS_LIKED,
	/**
	 * Fb like status unliked storage enum.
	 */
	FB_LIKE_STATUS_UNLIKED,
	/**
	 * Fb like status unknown storage enum.
	 */
	FB_LIKE_STATUS_UNKNOWN,
	/**
	 * Fb like status cannot connect storage enum.
	 */
	FB_LIKE_STATUS_CANNOT_CONNECT,

	/**
	 * Secret search status enums
	 */
	SECRET_SEARCH_STATUS_UNKNOWN,
	/**
	 * Secret search status typed in storage enum.
	 */
	SECRET_SEARCH_STATUS_TYPED_IN,
	/**
	 * Secret search status not typed in storage enum.
	 */
	SECRET_SEARCH_STATUS_NOT_TYPED_IN,

	/**
	 * Activity status enums
	 */
	ACTIVITY_RUNNING,
	/**
	 * Activity status paused storage enum.
	 */
	ACTIVITY_PAUSED,

	/**
	 * Internet connection enums
	 */
	CONNECTED_TO_INTERNET,
	/**
	 * Not connected to internet storage enum.
	 */
	NOT_CONNECTED_TO_INTERNET,
	/**
	 * Internet connection unknown storage enum.
	 */
	INTERNET_CONNECTION_UNKNOWN,

	/**
	 * View enums
	 */
	BROWSER_VIEW,
	/**
	 * The Ask users view storage enum.
	 */
	ASK_USERS_VIEW,
	/**
	 * The Add pair view storage enum.
	 */
	ADD_PAIR_VIEW,

	/**
	 * Undefined storage enum.
	 */
	UNDEFINED

}
