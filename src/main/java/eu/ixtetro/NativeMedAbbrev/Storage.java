package eu.ixtetro.NativeMedAbbrev;

import android.support.v4.util.Pair;

import java.util.List;

/**
 * The type Storage not static class used to storing persistent data - data that survive orientation change.
 * The only instance can be especially useful if public fields are only filled and watched randomly with
 * proper use of synchronization blocks during whole life of the application.
 * <p>
 * When the only instance persists the lifetime of an activity but not longer, so it is needful to also
 * store persistent application data values to globals (e.g. shared preferences).
 */
public class Storage {

	/**
	 * getInstance is not synchronized; the instance is created lazily on first access, and
	 * clearInstance makes the next call build a fresh Storage with all the defaults below.
	 */
	private static Storage instance = null;

	/**
	 * Gets instance of this class or creates such object if there is none.
	 *
	 * @return the instance
	 */
	public static Storage getInstance() {

		Storage storageInstance;

		if (instance != null) {
			storageInstance = instance;
		} else {
			storageInstance = new Storage();
			instance = storageInstance;
		}
		return storageInstance;
	}

	/**
	 * Clears the reference to instance if there is any.
	 */
	public void clearInstance() {
		instance = null;
	}

	public AppState appState;

	public int screenSize;
	public boolean isAdHidden;

	public float deviceHeightDp;
	public float deviceWidthDp;
	public StorageEnum internetConnectionStatus;

	public String searchEditTextContent;

	/**
	 * Each params array starts with three empty strings.
	 */
	public String[] lastOnPauseParams;
	public String[] lastOnSaveInstanceParams;
	public String[] lastOnDestroyParams;

	public StorageEnum baseBrowserActivityStatus;
	public StorageEnum adWebViewerActivityStatus;

	/**
	 * Lock objects for guarding the status fields from different threads; they are final so every
	 * thread locks on the same object.
	 */
	public final Object BaseBrowserActivityStatusGuard = new Object();
	public final Object AdWebViewerActivityStatusGuard = new Object();

	public boolean excludeSoonestOnPause;
	public boolean excludeSoonestOnSave;

	public StorageEnum FBLikeStatus;

	public StorageEnum viewShown;
	public StorageEnum pageShown;

	public int fakeItemSwipeDirection;

	public String layoutAbbrevET;
	public String layoutExplanET;
	public int layoutAbbrevETCursorIndex;
	public Boolean addNewAbbrevPendingSnackbars;

	public boolean wasRemoteConfigFetched;
	public boolean wasNewVersionPopupShown;

	public BaseBrowserActivity.CustomRewardedAdListener.ViewType rewardedListenerViewType;
	public String rewardedListenerAbbrev;

	public boolean disclaimerDialogPack;

	public NewAppVersionDialogPack newAppVersionDialogPack;

	public Pair<String, String> abbrevShownOnTop;
	public List<Pair<String, String>> listOfShownAbbrevs;
	/**
	 * The lock for abbrevShownOnTop and listOfShownAbbrevs.
	 */
	public final Object abbrevShownOnTopGuard = new Object();

	public Pair<String, String> itemToFocusOnBeforeQueryRemove;

	public LayoutState layoutState;

	{

		screenSize = 0;

		// -1 marks that the device size in dp has not been measured yet.
		deviceHeightDp = -1;
		deviceWidthDp = -1;
		internetConnectionStatus = StorageEnum.INTERNET_CONNECTION_UNKNOWN;

		searchEditTextContent = null;

		lastOnPauseParams = new String[]{"", "", ""};
		lastOnSaveInstanceParams = new String[]{"", "", ""};
		lastOnDestroyParams = new String[]{"", "", ""};

		baseBrowserActivityStatus = null;
		adWebViewerActivityStatus = null;

		excludeSoonestOnPause = false;
		excludeSoonestOnSave = false;

		FBLikeStatus = StorageEnum.FB_LIKE_STATUS_UNKNOWN;

		viewShown = StorageEnum.UNDEFINED;

		pageShown = StorageEnum.UNDEFINED;

		fakeItemSwipeDirection = 1;

		layoutAbbrevET = null;
		layoutExplanET = null;
		// -1 means no cursor position has been saved.
		layoutAbbrevETCursorIndex = -1;
		addNewAbbrevPendingSnackbars = null;

		wasRemoteConfigFetched = false;

		wasNewVersionPopupShown = false;

		rewardedListenerViewType = null;
		rewardedListenerAbbrev = null;
		disclaimerDialogPack = false;
		newAppVersionDialogPack = null;

		abbrevShownOnTop = null;
		listOfShownAbbrevs = null;

		layoutState = LayoutState.LAYOUT_ACTIVE;

		appState = null;
	}

	//region AppState class

	/**
	 * The class for capturing changes in app state to possibly recreate them after screen changes. This
	 * form of storing variables replace creating each variable inside Storage separately.
	 */
	public static class AppState {
		/**
		 * Every field starts as null and is reset to null by clear(), so null means "nothing to
		 * restore".
		 */
		CursorVisibility cursorVisibility;
		HamburgerState hamburgerState;
		LeavingParameter leavingParameter;
		String searchETContent;

		{
			cursorVisibility = null;
			hamburgerState = null;
			leavingParameter = null;
			searchETContent = null;
		}

		/**
		 * Gets CursorVisibility
		 *
		 * @return CursorVisibility enum value
		 */
		public CursorVisibility getCursorVisibility() {
			return cursorVisibility;
		}

		/**
		 * Sets CursorVisibility
		 *
		 * @param cursorVisibility the CursorVisibility enum value
		 */
		public void setCursorVisibility(CursorVisibility cursorVisibility) {
			this.cursorVisibility = cursorVisibility;
		}

		/**
		 * Gets HamburgerState
		 *
		 * @return HamburgerState enum value
		 */
		public HamburgerState getHamburgerState() {
			return hamburgerState;
		}

		/**
		 * Sets HamburgerState
		 *
		 * @param hamburgerState the HamburgerState enum value
		 */
		public void setHamburgerState(HamburgerState hamburgerState) {
			this.hamburgerState = hamburgerState;
		}

		/**
		 * Gets LeavingParameter
		 *
		 * @return LeavingParameter enum value
		 */
		public LeavingParameter getLeavingParameter() {
			return leavingParameter;
		}

		/**
		 * Sets LeavingParameter
		 *
		 * @param leavingParameter the LeavingParameter enum value
		 */
		public void setLeavingParameter(LeavingParameter leavingParameter) {
			this.leavingParameter = leavingParameter;
		}

		/**
		 * Gets the content of SearchEditText if still there
		 *
		 * @return the String representation of content
		 */
		public String getSearchETContent() {
			return searchETContent;
		}

		/**
		 * Sets the content of SearchEditText if still there
		 *
		 * @param searchETContent the String representation of content
		 */
		public void setSearchETContent(String searchETContent) {
			this.searchETContent = searchETContent;
		}

		/**
		 * Reset the enum fields and the content of SearchEditText to null value. Called in case there is
		 * no need to store any of these fields anymore.
		 */
		public void clear() {
			cursorVisibility = null;
			hamburgerState = null;
			leavingParameter = null;
			searchETContent = null;
		}
	}
	//endregion
}
