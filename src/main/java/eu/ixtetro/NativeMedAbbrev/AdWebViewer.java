/*
 * Activity that loads a URL from its launch extras into a JavaScript-enabled WebView, showing a
 * preloader until the page finishes. A Firebase message receiver is registered from onCreate to
 * onDestroy, and it opens the products dialog only while Storage marks this activity as running. A
 * second receiver, registered from onResume to onPause, passes snackbar requests to
 * onReceivedBroadcast. There the snackbar is shown and, once visible, reported back to
 * SnackService. The running/paused status lives in the Storage singleton and is read and written
 * only under its AdWebViewerActivityStatusGuard lock.
 */
package eu.ixtetro.NativeMedAbbrev;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.design.widget.BaseTransientBottomBar;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import eu.ixtetro.NativeMedAbbrevLib.R;
import eu.ixtetro.SnackbarHandling.CustomSnackbar;
import eu.ixtetro.SnackbarHandling.SnackService;

import java.lang.ref.WeakReference;

public class AdWebViewer extends AppCompatActivity implements ActivityReceiverInterface {

    Toolbar toolbar;		// action bar support add
    ImageButton btnWebViewArrowBack;
    TextView webViewLabel;

    AdWrapper adWrapper = null;
    LinearLayout llWikiPreloader;

    FirebaseMessageReceiver firebaseMessageReceiver = null;
    AWVReceiver awvReceiver = null;

    /**
     * Holds the activity only through a WeakReference, so a WebView callback cannot keep a
     * finished activity reachable.
     */
    public static class MyWebViewClient extends WebViewClient {
        /**
         * Held per client, so each client uses the activity that created it.
         */
        private WeakReference<AdWebViewer> parentActivityRef;

        public MyWebViewClient(AdWebViewer parentActivity) {
            parentActivityRef = new WeakReference<>(parentActivity);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            // The reference is null once the activity has been collected, and the finish event is
            // then ignored.
            AdWebViewer parentActivity = parentActivityRef.get();
            if (parentActivity != null) {
                // Swaps the preloader for the page; onCreate hides the WebView and shows the
                // preloader before the load starts.
                parentActivity.findViewById(R.id.llWikiPreloader).setVisibility(View.GONE);

                view.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean bIabEnabled = true;

        super.onCreate(savedInstanceState);

        // Must run before setContentView, because Android rejects window features requested after
        // content is added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.webviewer);

        Intent sender = getIntent();
        // Requires the launch intent to carry extras, at least "URL" and "TOOLBAR_LABEL";
        // "IAB_ENABLED" may be left out.
        Bundle bundle = sender.getExtras();
        String url = bundle.getString("URL");
        bundle.getString("APPID_ADMOB");

        // Without the extra, the default of 1 keeps the flag true.
        if(1 == bundle.getInt("IAB_ENABLED", 1))
        {
            bIabEnabled = true;
        }
        else
            bIabEnabled = false;

        toolbar = (Toolbar) findViewById(R.id.webViewToolbar);
        // Title and navigation icon are cleared so that only the custom back button and label from
        // the layout appear in the bar.
        toolbar.setTitle(null);
        toolbar.setNavigationIcon(null);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowCustomEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setTitle(null);
        actionBar.setIcon(null);

        // Registered here and unregistered only in onDestroy, so messages also arrive while
        // paused; the receiver itself drops them unless the status is running.
        firebaseMessageReceiver = new FirebaseMessageReceiver(this);
        registerReceiver(firebaseMessageReceiver, new IntentFilter(FirebaseMessageReceiver.ACTION));

        btnWebViewArrowBack = (ImageButton) findViewById(R.id.btnWebViewArrowBack);
        btnWebViewArrowBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        webViewLabel = (TextView) findViewById(R.id.webViewlabel);
        webViewLabel.setText(bundle.getString("TOOLBAR_LABEL"));

        WebView webView = (WebView) findViewById(R.id.webView);

        // The client reveals the WebView and hides the preloader when the page has finished
        // loading.
        webView.setWebViewClient(new MyWebViewClient(this));


        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setUseWideViewPort(true);

        llWikiPreloader = (LinearLayout) findViewById(R.id.llWikiPreloader);

        // Preloader stays visible until the page has finished loading
        webView.setVisibility(View.GONE);
        // Preloader stays shown until MyWebViewClient.onPageFinished.
        llWikiPreloader.setVisibility(View.VISIBLE);

        webView.loadUrl(url);

    }

    @Override
    protected void onResume() {
        // Status is set before the receivers are registered, so a products message arriving during
        // resume already sees the activity as running.
        synchronized (Storage.getInstance().AdWebViewerActivityStatusGuard) {
            Storage.getInstance().adWebViewerActivityStatus = StorageEnum.ACTIVITY_RUNNING;
        }

        super.onResume();

        // A new receiver is made on each resume and unregistered in onPause, so at most one is
        // registered at a time.
        awvReceiver = new AWVReceiver();
        IntentFilter intentFilter = new IntentFilter("eu.ixtetro.NativeMedAbbrev.AWVReceiver");
        registerReceiver(awvReceiver, intentFilter);
        awvReceiver.setReceiverInterface(this);
    }

    //region Snackbar explicit handling

    @Override
    protected void onPostResume() {
        super.onPostResume();

        // Runs after onResume, so the AWVReceiver is already registered when the service is asked,
        // with order key 2, to act.
        Intent snackServiceIntent = new Intent(getApplicationContext(),SnackService.class);
        snackServiceIntent.putExtra("ServiceOrderKey",2);
        startService(snackServiceIntent);

    }

    //endregion

    @Override
    protected void onPause() {
        // Marking the status as paused first stops the Firebase receiver from opening the dialog
        // while the activity pauses.
        synchronized (Storage.getInstance().AdWebViewerActivityStatusGuard) {
            Storage.getInstance().adWebViewerActivityStatus = StorageEnum.ACTIVITY_PAUSED;
        }

        // The field is null until the first onResume; clearing the interface first keeps a late
        // delivery from calling back into the pausing activity.
        if(awvReceiver != null) {
            awvReceiver.setReceiverInterface(null);
            unregisterReceiver(awvReceiver);
        }

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate; leaving it registered would leak the receiver
        // past the activity.
        if(firebaseMessageReceiver != null) {
            unregisterReceiver(firebaseMessageReceiver);
        }

        super.onDestroy();
    }

    /**
     * Removes any dialog already shown under the same tag before showing a new one, so at most one
     * products dialog is open; the message extras become its arguments.
     */
    private void showProductsDialog(Bundle bundle) {
        FragmentManager fm = getSupportFragmentManager();
        Fragment dialog = fm.findFragmentByTag("products_dialog_fragment");
        if(dialog != null) {
            fm.beginTransaction().remove(dialog).commit();
        }

        ProductsDlg prodDlg = new ProductsDlg();
        prodDlg.setArguments(bundle);
        prodDlg.show(fm, "products_dialog_fragment");
    }

    @Override
    public void onReceivedBroadcast(Intent intent) {
        //region Snackbar explicit handling

        if((intent != null) && (intent.hasExtra("MethodName"))){
            // Only the "ShowSnack" request is handled; other method names and intents without
            // "MethodName" are ignored.
            if(intent.getStringExtra("MethodName").equals("ShowSnack")){
                // The intent must carry a CustomSnackbar parcelable, since its message and
                // duration are read without a null check.
                final CustomSnackbar cs = (CustomSnackbar) intent.getParcelableExtra("CustomSnackbar");
                // The WebView is the anchor view; LENGTH_LONG is only a starting value that the
                // next line replaces with the snackbar's own duration.
                Snackbar snack = Snackbar.make(findViewById(R.id.webView),cs.getMessage(),Snackbar.LENGTH_LONG); // Duration values: Snackbar.LENGTH_[SHORT|LONG|INDEFINITE]
                snack.setDuration(cs.getDuration());

                // Order key 3 sends the same CustomSnackbar back to SnackService, but only once
                // onShown fires.
                final Intent backIntent = new Intent(getApplicationContext(),SnackService.class);
                backIntent.putExtra("ServiceOrderKey",3);
                backIntent.putExtra("CustSnackEx",cs);
                snack.addCallback(new BaseTransientBottomBar.BaseCallback<Snackbar>() {
                    @Override
                    public void onShown(Snackbar transientBottomBar) {
                        startService(backIntent);
                    }
                });

                snack.show();

            }
        }

        //endregion
    }

    /**
     * Static with a weak activity reference, so the registration does not keep the activity alive
     * by itself.
     */
    public static class FirebaseMessageReceiver extends BroadcastReceiver {
        public static final String ACTION = "eu.ixtetro.NativeMedAbbrev.FIREBASE_MESSAGE_RECEIVER";

        /**
         * Held per receiver, so each receiver uses the activity that created it.
         */
        private WeakReference<AdWebViewer> parentActivityRef;

        public FirebaseMessageReceiver(AdWebViewer parentActivity) {
            parentActivityRef = new WeakReference<>(parentActivity);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(ACTION)) {
                AdWebViewer parent = parentActivityRef.get();
                if (parent != null) {
                    boolean showDlg = false;
                    // The status is read under the shared lock and the dialog is shown outside it,
                    // so the lock is never held during fragment work.
                    synchronized(Storage.getInstance().AdWebViewerActivityStatusGuard){
                        if(Storage.getInstance().adWebViewerActivityStatus == StorageEnum.ACTIVITY_RUNNING){
                            showDlg = true;
                        }
                    }
                    // Messages without extras, or those arriving while the status is paused, are
                    // dropped, not queued.
                    if(showDlg && intent.getExtras() != null) {
                        parent.showProductsDialog(intent.getExtras());
                    }
                }
            }
        }
    }
}
