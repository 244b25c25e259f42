package eu.ixtetro.NativeMedAbbrev;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.support.v4.app.LoaderManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import eu.ixtetro.Animations.FakeItemSwipeAnimation;
import eu.ixtetro.ListItem.BaseItem;
import eu.ixtetro.NativeMedAbbrevLib.R;
import eu.ixtetro.UnknownAbbrevs.IFirebaseDBHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseBrowserActivity extends AppCompatActivity
        implements IFirebaseDBHelper, NativeMedAbbrevInterface, ActivityReceiverInterface,
        LoaderManager.LoaderCallbacks<List<BaseItem>>
{

    //region Admob Variables

    RewardedVideoAd mRewardedAd;
    CustomRewardedAdListener rewardedAdListener;
    boolean rewardedAboutToStart = false;
    public enum AdNetworkType {antAdmob, antTapForTap, antAdWhirl};

    //endregion Admob Variables

    TextView firebaseKeyHiddenTV;
    View firebaseKeyHiddenBtn;

    FakeItemSwipeAnimation animation;
    ImageView btnVoiceSearch;


    EditText titleBarSearchET;
    ImageButton btn_SearchMode;
    boolean searchCursorVisible;
    CustomViewPager viewPager;

    String remoteJSONString = "";
/**
 * Counts elapsed time in 100 ms steps until stopped or until one minute passes. When stopped
 * through killWithTimeCheck, it then shows either the stored key or the button again on the UI
 * thread.
 */
public static class ShowFirebaseKeyThread extends Thread {
    private static final int SHOW_THRESHOLD = 7 * 1000;
    /**
     * Static, so every new ShowFirebaseKeyThread repoints this one reference for all instances; a
     * run only ever reaches the most recently constructed activity.
     */
    private static WeakReference<BaseBrowserActivity> parentActivityRef = null;
    public static final Object RunningFlagGuard = new Object();
    volatile boolean checkTimeOrder = false;
    int timeElapsed = 0;
    volatile boolean isThreadRunning = true;

    public ShowFirebaseKeyThread(BaseBrowserActivity parentActivity) {
        super();
        checkTimeOrder = false;
        timeElapsed = 0;
        parentActivityRef = new WeakReference<BaseBrowserActivity>(parentActivity);
    }

    /**
     * The button is hidden at once on the UI thread. The run loop then picks the outcome from the
     * elapsed time.
     */
    public synchronized void killWithTimeCheck() {
        final BaseBrowserActivity parent = parentActivityRef.get();
        if (parent != null) {
            parent.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    parent.firebaseKeyHiddenBtn.setVisibility(View.GONE);
                }
            });
        }

        checkTimeOrder = true;
        synchronized (RunningFlagGuard) {
            isThreadRunning = false;
        }
    }

    /**
     * Stops the loop without setting checkTimeOrder, so run() ends without showing the key or the
     * button.
     */
    public synchronized void killNoTimeCheck() {
        synchronized (RunningFlagGuard) {
            isThreadRunning = false;
        }
    }

    public void run() {
        boolean localThreadRunningFlag = true;
        while (localThreadRunningFlag) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Ticks are counted, not clock time, so time spent in sleep beyond 100 ms or in
            // scheduling makes the real wait longer than timeElapsed shows. After 600 ticks the
            // loop stops itself.
            if (timeElapsed < 60 * 1000) { //1 min
                timeElapsed += 100;
            } else {
                synchronized (RunningFlagGuard) {
                    isThreadRunning = false;
                }
            }
            // The flag is copied under the same lock the kill methods use, and the loop tests only
            // the copy, so a kill takes effect after at most one more 100 ms tick.
            synchronized (RunningFlagGuard) {
                localThreadRunningFlag = isThreadRunning;
            }
        }

        // checkTimeOrder is set only by killWithTimeCheck, so a thread stopped by killNoTimeCheck
        // or by the one-minute limit changes no views.
        if (checkTimeOrder) {
            // The kill came at least 7 seconds (70 ticks of 100 ms) after start. The stored key is
            // shown only if it differs from the "null" default.
            if (timeElapsed >= 7 * 1000) //7 sec
            {
                final BaseBrowserActivity parent = parentActivityRef.get();
                if (parent != null) {
                    parent.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            String dbKey = parent.getSharedPreferences("options", Context.MODE_PRIVATE).getString("firebasekey", "null");
                            if (!dbKey.equals("null")) {
                                parent.firebaseKeyHiddenTV.setText(dbKey);
                                parent.firebaseKeyHiddenTV.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                }
            } else //clicked
            {
                final BaseBrowserActivity parent = parentActivityRef.get();
                if (parent != null) {
                    parent.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            parent.firebaseKeyHiddenBtn.setVisibility(View.VISIBLE);
                        }
                    });
                }
            }
        }
        // Written without RunningFlagGuard; the flag is volatile, and here it only marks that
        // run() has returned.
        isThreadRunning = false;
    }
}

//region StartsThread
public static class ShowStartsCounterThread extends Thread {
    /**
     * Static, like in ShowFirebaseKeyThread: the latest constructor call replaces the activity
     * seen by every instance.
     */
    private static WeakReference<BaseBrowserActivity> parentActivityRef = null;
    public volatile boolean isThreadRunning = true;

    boolean tapSensitive = true;
    public int tapNumber = 0;
    int downCounterValue = 1500;

    public ShowStartsCounterThread(BaseBrowserActivity parentActivity) {
        super();
        parentActivityRef = new WeakReference<BaseBrowserActivity>(parentActivity);
    }

    /**
     * Restarts the 1500-tick tap window. This has no effect once three taps have made the thread
     * tap-insensitive.
     */
    public void resetDownCounterValue() {
        if (tapSensitive) downCounterValue = 1500;
    }

    @Override
    public void run() {
        // Each pass sleeps about 1 ms, so 1500 passes give a tap window of at least 1.5 s. Three
        // or more taps end the window early and switch to the show phase.
        while (downCounterValue > 0 && isThreadRunning) {
            if (tapNumber >= 3) {
                downCounterValue = 0;
                tapSensitive = false;
            }
            --downCounterValue;
            try {
                sleep(1);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if (!tapSensitive) //tapped at least three times: show the counter for a while
        {
            BaseBrowserActivity activity = parentActivityRef.get();
            if (activity != null) activity.showStartCounterValue();
            // The counter stays visible for about 4000 one-ms ticks, at least 4 s. The activity
            // was fetched once before this phase, so a null there skips both show and hide.
            downCounterValue = 4000;
            while (downCounterValue > 0 && !tapSensitive) {
                --downCounterValue;
                try {
                    sleep(1);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            if (activity != null) activity.hideStartsCounterValue();
        }
        isThreadRunning = false;
    }
}

//endregion StartsThread

//region RemoteConfigJSONAsyncTask
public static class RemoteConfigJSONAsyncTask extends AsyncTask<Void, Void, Void> {

    String versionNumber = "";
    String thisAppVersionNumber = "";
    List<String> whatsNewArray = null;
    JSONObject messageObject = null;
    JSONObject whatsNewJSON = null;
    String localeLanguage = "";

    private static WeakReference<Context> applicationContextRef = null;
    /**
     * A WeakReference to a String the caller still holds. If nothing else keeps the string alive,
     * it can be collected before doInBackground runs and the task then does nothing.
     */
    private static WeakReference<String> remoteJSONStringRef = null;

    boolean showPopup = false;

    public RemoteConfigJSONAsyncTask (Context appContext, String remJSON){
        super();
        whatsNewArray = new ArrayList<>();
        applicationContextRef = new WeakReference<Context>(appContext);
        remoteJSONStringRef = new WeakReference<String>(remJSON);

    }

    @Override
    protected Void doInBackground(Void... voids) {
        Context applicationContext = applicationContextRef.get();
        String remoteJSONString = remoteJSONStringRef.get();
        if (applicationContext != null){
            if ((remoteJSONString != null)){
                try {
                    messageObject = new JSONObject(remoteJSONString);
                    if (messageObject.has("whatsNew")) {
                        whatsNewJSON = messageObject.getJSONObject("whatsNew");
                        versionNumber = whatsNewJSON.getString("version");
                        PackageInfo versionInfo = applicationContext.getPackageManager().getPackageInfo(applicationContext.getPackageName(), 0);
                        thisAppVersionNumber = versionInfo.versionName;
                        // Goes on only when the remote version compares greater than the installed
                        // versionName.
                        if (Utils.compareAppVersions(versionNumber, thisAppVersionNumber) > 0) {
                            // Skipped when the saved rem_con_whatsnew text equals this whatsNew
                            // object, so identical content is never offered twice.
                            if (!applicationContext.getSharedPreferences("options", Context.MODE_PRIVATE).getString("rem_con_whatsnew", "null").equals((whatsNewJSON.toString()))) {
                                localeLanguage = Locale.getDefault().getLanguage().toUpperCase();
                                // Prefers content plus the upper-cased default language, for
                                // example "contentDE", and falls back to contentEN. A missing
                                // contentEN throws JSONException, which is caught, and showPopup
                                // stays false.
                                if (whatsNewJSON.has("content" + localeLanguage)) {
                                    for (int i = 0; i < whatsNewJSON.getJSONArray("content" + localeLanguage).length(); ++i)
                                        whatsNewArray.add(whatsNewJSON.getJSONArray("content" + localeLanguage).getString(i));
                                    showPopup = true;
                                } else {
                                    for (int i = 0; i < whatsNewJSON.getJSONArray("contentEN").length(); ++i)
                                        whatsNewArray.add(whatsNewJSON.getJSONArray("contentEN").getString(i));
                                    showPopup = true;
                                }
                            }
                        }
                    }
                } catch (JSONException | PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        // The broadcast is sent only once per process, guarded by Storage.wasNewVersionPopupShown.
        // The receiver is reached by action name, and MethodName picks the dialog.
        if (showPopup)
            if (!Storage.getInstance().wasNewVersionPopupShown) {
                Intent broadcastIntent = new Intent("eu.ixtetro.NativeMedAbbrev.BBAReceiver");
                broadcastIntent.putExtra("MethodName","NewVersionDlg");
                broadcastIntent.putExtra("VersionNumber",versionNumber);
                broadcastIntent.putExtra("WhatsNewArray",whatsNewArray.toArray(new String[0]));
                broadcastIntent.putExtra("WhatsNewJSON",whatsNewJSON.toString());
                Context applicationContext = applicationContextRef.get();
                if (applicationContext != null) applicationContext.sendBroadcast(broadcastIntent);
            }
    }
}

//endregion RemoteConfigJSONAsyncTask

public static class AopSearchAsyncTaskCallback implements SearchAsyncTaskCallback {
    enum ViewType {VIEW_PAGER, TOP_VIEW}

    /**
     * Static: constructing any AopSearchAsyncTaskCallback retargets all live instances to the
     * newest activity.
     */
    private static WeakReference<BaseBrowserActivity> parentRef =null;
    private ViewType type = ViewType.TOP_VIEW;

    public AopSearchAsyncTaskCallback(BaseBrowserActivity bba, ViewType t)
    {
        parentRef = new WeakReference<BaseBrowserActivity>(bba);
        type = t;
    }

    @Override
    public void onSearchFinished() {
        BaseBrowserActivity bba = parentRef.get();
        if (bba != null) {
            // The callback removes itself from the observer list before touching views. This
            // assumes searchAsyncTaskObservers is no longer null by then.
            bba.searchAsyncTaskObservers.remove(this);
            bba.titleBarSearchET.setCursorVisible(false);
            bba.searchCursorVisible = false;
            bba.titleBarSearchET.setHintTextColor(bba.getResources().getColor(R.color.hintColorWhite));
            bba.btn_SearchMode.setVisibility(View.GONE);
            bba.btnVoiceSearch.setVisibility(View.GONE);

            if (type == ViewType.TOP_VIEW) {
                bba.animation = new FakeItemSwipeAnimation(bba.getContext());
                bba.animation.browserToAddPair(0);
            } else {
                bba.viewPager.setCurrentItem(1, true);
            }
        }
    }
}

public static class AuSearchAsyncTaskCallback implements SearchAsyncTaskCallback {
    enum ViewType {VIEW_PAGER, TOP_VIEW, VIEW_PAGER_WITH_REWARDED, TOP_VIEW_WITH_REWARDED}

    /**
     * Static and shared, so the newest constructor call decides which activity every instance
     * updates.
     */
    private static WeakReference<BaseBrowserActivity> parentRef = null;
    private ViewType type = ViewType.TOP_VIEW;
    private String abbrevToAsk = null;

    public AuSearchAsyncTaskCallback(BaseBrowserActivity bba, ViewType t) {
        parentRef = new WeakReference<BaseBrowserActivity>(bba);
        type = t;
        abbrevToAsk = null;
    }

    public AuSearchAsyncTaskCallback(BaseBrowserActivity bba, ViewType t, String abbrev) {
        parentRef = new WeakReference<BaseBrowserActivity>(bba);
        type = t;
        abbrevToAsk = abbrev;
    }

    @Override
    public void onSearchFinished() {
        BaseBrowserActivity bba = parentRef.get();
        if (bba != null) {
            bba.searchAsyncTaskObservers.remove(this);
            bba.titleBarSearchET.setCursorVisible(false);
            bba.searchCursorVisible = false;
            bba.titleBarSearchET.setHintTextColor(bba.getResources().getColor(R.color.hintColorWhite));
            bba.btn_SearchMode.setVisibility(View.GONE);
            bba.btnVoiceSearch.setVisibility(View.GONE);


            if (type == ViewType.TOP_VIEW) {
                bba.animation = new FakeItemSwipeAnimation(bba.getContext());
                bba.animation.browserToAskUsers(0);
            } else {
                if (type == ViewType.VIEW_PAGER) {
                    bba.viewPager.setCurrentItem(1, true);
                } else {
                    // In the rewarded variants, the abbreviation and the target view are stored on
                    // the listener before show(). This lets the listener act once the ad ends, and
                    // rewardedAboutToStart marks that the ad is in progress.
                    if (type == ViewType.TOP_VIEW_WITH_REWARDED || type == ViewType.VIEW_PAGER_WITH_REWARDED) {
                        bba.rewardedAdListener.setAbbrevToSend(abbrevToAsk);
                        if (type == ViewType.TOP_VIEW_WITH_REWARDED)
                            bba.rewardedAdListener.setViewType(CustomRewardedAdListener.ViewType.TOP_VIEW);
                        else
                            bba.rewardedAdListener.setViewType(CustomRewardedAdListener.ViewType.VIEW_PAGER);
                        bba.rewardedAboutToStart = true;
                        bba.mRewardedAd.show();
                    }
                }
            }
        }
    }
}


  List<SearchAsyncTaskCallback> searchAsyncTaskObservers = null;
}
