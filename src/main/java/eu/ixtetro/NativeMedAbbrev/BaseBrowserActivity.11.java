package eu.ixtetro.NativeMedAbbrev;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import eu.ixtetro.ListItem.BaseItem;
import eu.ixtetro.NativeMedAbbrevLib.R;
import eu.ixtetro.UnknownAbbrevs.IFirebaseDBHelper;
import eu.ixtetro.UnknownAbbrevs.NotificationHandleService;
import eu.ixtetro.UnknownAbbrevs.UnknownAbbrevsStorage;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseBrowserActivity extends AppCompatActivity implements IFirebaseDBHelper, NativeMedAbbrevInterface, ActivityReceiverInterface, LoaderManager.LoaderCallbacks<List<BaseItem>>
{
    CustomViewPager viewPager;          ///< obiekt ViewPagera
    EditText titleBarSearchET;          ///< obiekt edit tekstu w ActionBarze do szukania
    public Toolbar toolbar;             ///< pasek narzedzi
    public View browserPageView;        ///< macierzysta karta przegladarki skrotow
    public View askUsersViewOnTop;             ///< widok pytania innych uzytkownikow wyswietlany na wierzchu
    boolean areAdsDisabled = false;          ///< zmienna mowi czy reklamy sa wylaczone
    FirebaseDBHelper firebaseDBHelper = null; // obiekt pomocniczy do komunikacji z firebase
    CountDownLatch appReadyLatch = null; // latch oczekujacy na odpalenie sie watku odpalajacego aplikacje
    public AdWrapper adWrapper = null;


    // ---------------------------------------------------------------------------------------------
    static class CustomRewardedAdListener implements RewardedVideoAdListener
    {
        enum ViewType
        {
            TOP_VIEW,
            VIEW_PAGER
        }
        /**
         * This field is static, so every new listener replaces the parent seen by all instances.
         * viewType and abbrevToSend are per instance.
         */
        private static WeakReference<BaseBrowserActivity> parentActivityRef;                            // referencja na rodzica
        public CustomRewardedAdListener(BaseBrowserActivity bba)
        {
            parentActivityRef = new WeakReference<>(bba);
        }

        private ViewType viewType = null;                       ///< typ widoku, z ktorego wystartowalo wyswietlenie reklamy
        private String abbrevToSend = null;                     ///< skrot do wyslania

        @Override
        public void onRewardedVideoAdLoaded()
        {

        }

        @Override
        public void onRewardedVideoAdOpened()
        {
            BaseBrowserActivity parent = parentActivityRef.get();
            if(parent != null)
            {
                // Leaving the top view resets the toolbar and ad layout translations, and makes
                // the browser page visible. That way a normal screen is shown behind the ad. A
                // null viewType does nothing.
                if((viewType != null) && (viewType == ViewType.TOP_VIEW)) // reklama wystartowala z widoku na wierzchu
                {
                    parent.askUsersViewOnTop.setVisibility(View.GONE);
                    parent.browserPageView.setVisibility(View.VISIBLE); // zeby bylo cos w razie gdyby nie chcialo wyjsc z reklamy
                    parent.toolbar.setTranslationY(0);
                    parent.adWrapper.layout.setTranslationY(0);
                }
                else if((viewType != null) && (viewType == ViewType.VIEW_PAGER)) // reklama wystartowala z karty w ViewPagerze
                {
                    // Page 1 is the browser card in ScreenSlidePagerAdapter.
                    parent.viewPager.setCurrentItem(1, true); // wraca na karte przegladarki
                }
            }
        }

        @Override
        public void onRewardedVideoStarted()
        {

        }

        @Override
        public void onRewardedVideoAdClosed()
        {
            BaseBrowserActivity parent = parentActivityRef.get();
            if(parent != null)
            {
                // A new rewarded ad is requested after each close, so the next request has an ad
                // ready.
                parent.requestNewRewardedAd();
            }
        }

        @Override
        public void onRewarded(RewardItem rewardItem)
        {
            // The flag is copied under userInfoGuard, and the lock is released before the Firebase
            // call. The second argument tells initializeNewAbbrevAddition whether the user already
            // has an active question, which is when hasActiveQuestion equals 1.
            boolean localHasActiveQuestion;
            synchronized (UnknownAbbrevsStorage.getInstance().userInfoGuard)
            {
                if (UnknownAbbrevsStorage.getInstance().hasActiveQuestion == 1)
                    localHasActiveQuestion = true;
                else localHasActiveQuestion = false;
            }
            BaseBrowserActivity parent = parentActivityRef.get();
            if(parent != null)
            {
                if (localHasActiveQuestion) // uzytkownik ma juz aktywne pytanie
                {
                    parent.firebaseDBHelper.initializeNewAbbrevAddition(abbrevToSend, true);
                }
                else
                {
                    parent.firebaseDBHelper.initializeNewAbbrevAddition(abbrevToSend, false);
                }
            }
        }

        @Override
        public void onRewardedVideoAdLeftApplication()
        {

        }

        @Override
        public void onRewardedVideoAdFailedToLoad(int i)
        {

        }

        public void setViewType(ViewType type)
        {
            this.viewType = type;
        }
        public void setAbbrevToSend(String abb)
        {
            this.abbrevToSend = abb;
        }
        public ViewType getViewType()
        {
            return this.viewType;
        }
        public String getAbbrevToSend()
        {
            return this.abbrevToSend;
        }
    }

    // ---------------------------------------------------------------------------------------------
    /**
     * klasa pomocnicza przy obsludze eventow zwiazanych z zakladkami w ViewPagerze.
     * Przetwarza je i podmienia w elementach interfejsu itp
     */
    static class CustomViewPagerListener extends ViewPager.SimpleOnPageChangeListener
    {
        /**
         * This is static like the other parent references: the latest constructed instance decides
         * the parent for all instances.
         */
        private static WeakReference<BaseBrowserActivity> parentRef;

        public CustomViewPagerListener(BaseBrowserActivity bba)
        {
            parentRef = new WeakReference<>(bba);
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
        {
            super.onPageScrolled(position, positionOffset, positionOffsetPixels);
            BaseBrowserActivity parent = parentRef.get();
            if(parent != null)
            {
                InputMethodManager imm = (InputMethodManager) parent.getSystemService(Context.INPUT_METHOD_SERVICE);
                // A position of 2 with zero offset means the pager has settled on the ask users
                // card. The keyboard is then forced open on its abbreviation field. Position 0
                // does the same for the add pair card.
                if(position == 2 && positionOffset == 0 && positionOffsetPixels == 0)
                {
                    View inflatedView = parent.findViewById(R.id.askUsersIncludeLayoutInViewPager);
                    EditText aulEditText = (EditText) inflatedView.findViewById(R.id.aulEditText);// abbrev ul
                    if(aulEditText != null)
                    {
                        aulEditText.requestFocus();
                        imm.showSoftInput(aulEditText, InputMethodManager.SHOW_FORCED);
                    }

                }
                else if(position == 0 && positionOffset == 0 && positionOffsetPixels == 0)
                {
                    View inflatedView = parent.findViewById(R.id.addPairIncludeLayoutInViewPager);
                    EditText aoplAbbrevEditText = (EditText) inflatedView.findViewById(R.id.aoplAbbrevEditText);// abbrev addpair
                    if(aoplAbbrevEditText != null)
                    {
                        aoplAbbrevEditText.requestFocus();
                        imm.showSoftInput(aoplAbbrevEditText, InputMethodManager.SHOW_FORCED);
                    }
                }
            }

        }


        // view pager notification
        @Override
        public void onPageSelected(int position)
        {
            super.onPageSelected(position);
            BaseBrowserActivity parent = parentRef.get();
            if(parent != null)
            {
                String searchContent = parent.titleBarSearchET.getText().toString();
                if(searchContent != null)
                {
                    if (position == 2) // ask users
                    {
                        int creditsAvailable;
                        synchronized (UnknownAbbrevsStorage.getInstance().userInfoGuard)
                        {
                            creditsAvailable = UnknownAbbrevsStorage.getInstance().creditsAvailable;
                        }
                        View inflatedView = parent.findViewById(R.id.askUsersIncludeLayoutInViewPager);
                        EditText aulEditText = (EditText) inflatedView.findViewById(R.id.aulEditText);// abbrev ul
                        if(aulEditText != null)
                        {
                            // The field is prefilled from the search bar unless it already starts
                            // with the search text. With search "ab", "abc" is kept, while "x" or
                            // an empty field becomes "ab".
                            if ((aulEditText.getText().toString().length() <= 0) || !aulEditText.getText().toString().startsWith(searchContent)) // nie ma zadnej nazwy albo ma ale nie zaczyna sie od tej co jest w titleBar
                            {
                                aulEditText.setText(searchContent);
                            }
                        }
                        // The ad warning is shown only when the user has no credits left and ads
                        // are not disabled. Credits are read under userInfoGuard.
                        if ((creditsAvailable <= 0) && !parent.areAdsDisabled)
                            parent.findViewById(R.id.askUsersIncludeLayoutInViewPager).findViewById(R.id.aulAdWarning).setVisibility(View.VISIBLE);
                        else
                            parent.findViewById(R.id.askUsersIncludeLayoutInViewPager).findViewById(R.id.aulAdWarning).setVisibility(View.GONE);
                    }
                    else
                    if (position == 0) // add pair
                    {
                        View inflatedView = parent.findViewById(R.id.addPairIncludeLayoutInViewPager);
                        EditText aoplAbbrevEditText = (EditText) inflatedView.findViewById(R.id.aoplAbbrevEditText);// abbrev ul
                        EditText aoplExplanEditText = (EditText) inflatedView.findViewById(R.id.aoplExplanEditText);// explanation ul
                        if(aoplAbbrevEditText != null && aoplExplanEditText != null)
                        {
                            // When the abbreviation is replaced, the explanation is cleared as
                            // well, so a stale explanation is not paired with the new
                            // abbreviation.
                            if ((aoplAbbrevEditText.getText().toString().length() <= 0) || !aoplAbbrevEditText.getText().toString().startsWith(searchContent)) // nie ma zadnej nazwy albo ma ale nie zaczyna sie od tej co jest w titleBar
                            {
                                aoplAbbrevEditText.setText(searchContent);
                                aoplExplanEditText.setText("");
                            }
                        }
                    }
                }
            }

        }
    }

    // ---------------------------------------------------------------------------------------------
    /**
     * klasa od animacji przejsc perspektywicznych na listach itp
     */
    static class DepthPageTransformer implements ViewPager.PageTransformer
    {
        private static WeakReference<BaseBrowserActivity> parentActivityRef;                            // referencja na rodzica
        public DepthPageTransformer(BaseBrowserActivity parent)
        {
            parentActivityRef = new WeakReference<>(parent);
        }

        private static final float MIN_SCALE = 0.75f;

        @Override
        public void transformPage(View view, float position)
        {
            int pageWidth = view.getWidth();
            BaseBrowserActivity parent = parentActivityRef.get();
            View browserPageView = null;
            if(parent != null)
            {
                // The browser card is compared by identity, and it is always drawn untransformed.
                browserPageView = parent.findViewById(R.id.browserIncludeLayoutInViewPager); // nie stosujemy tu animacji dla karty przegladarki
            }

            if (position < -1)
            { // this page is way off-screen to the left.
                view.setAlpha(0);
            }
            else if (position <= 0)
            { // moving from center to left

                // Only the aoplMainRL and aulMainRL content is faded, scaled and shifted. The page
                // itself stays opaque, and the ad frames are reset to identity, so the ads do not
                // animate.
                if(view == browserPageView)
                {
                    view.setAlpha(1);
                    view.setTranslationX(0);
                    view.setScaleX(1);
                    view.setScaleY(1);
                }
                else
                {
                    view.setAlpha(1);

                    View localView = view.findViewById(R.id.aoplMainRL);
                    if(localView != null)
                    {
                        localView.setAlpha(1 + position);
                        // The translation cancels the page's own slide, so the content fades in
                        // place. For example, at position -0.5 the alpha is 0.5, the shift is 0.5
                        // of pageWidth, and the scale is 0.75 + 0.5 * 0.25 = 0.875.
                        localView.setTranslationX(pageWidth * -position);
                        float scaleFactor = MIN_SCALE + (1 - Math.abs(position)) * (1 - MIN_SCALE);
                        localView.setScaleX(scaleFactor);
                        localView.setScaleY(scaleFactor);
                    }

                    localView = view.findViewById(R.id.aulMainRL);
                    if(localView != null)
                    {
                        localView.setAlpha(1 + position);
                        localView.setTranslationX(pageWidth * -position);
                        float scaleFactor = MIN_SCALE + (1 - Math.abs(position)) * (1 - MIN_SCALE);
                        localView.setScaleX(scaleFactor);
                        localView.setScaleY(scaleFactor);
                    }

                    localView = view.findViewById(R.id.aoplFrameAd);
                    if(localView != null)
                    {
                        localView.setAlpha(1);
                        localView.setTranslationX(0);
                        localView.setScaleX(1);
                        localView.setScaleY(1);
                    }

                    localView = view.findViewById(R.id.aulFrameAd);
                    if(localView != null)
                    {
                        localView.setAlpha(1);
                        localView.setTranslationX(0);
                        localView.setScaleX(1);
                        localView.setScaleY(1);
                    }
                }

            }
            else if (position <= 1)
            { // moving from center to right
                if(view == browserPageView)
                {
                    view.setAlpha(1);
                    view.setTranslationX(0);
                    view.setScaleX(1);
                    view.setScaleY(1);
                }
                else {
                    view.setAlpha(1);
                    View localView = view.findViewById(R.id.aoplMainRL);
                    if (localView != null)
                    {
                        // For pages to the right, the alpha is 1 - position. At position 0.25 the
                        // alpha is 0.75, the scale is 0.9375, and the shift is -0.25 of pageWidth.
                        localView.setAlpha(1 - position);
                        localView.setTranslationX(pageWidth * -position);
                        float scaleFactor = MIN_SCALE + (1 - Math.abs(position)) * (1 - MIN_SCALE);
                        localView.setScaleX(scaleFactor);
                        localView.setScaleY(scaleFactor);
                    }

                    localView = view.findViewById(R.id.aulMainRL);
                    if (localView != null)
                    {
                        localView.setAlpha(1 - position);
                        localView.setTranslationX(pageWidth * -position);
                        float scaleFactor = MIN_SCALE + (1 - Math.abs(position)) * (1 - MIN_SCALE);
                        localView.setScaleX(scaleFactor);
                        localView.setScaleY(scaleFactor);
                    }

                    localView = view.findViewById(R.id.aoplFrameAd);
                    if(localView != null)
                    {
                        localView.setAlpha(1);
                        localView.setTranslationX(0);
                        localView.setScaleX(1);
                        localView.setScaleY(1);
                    }

                    localView = view.findViewById(R.id.aulFrameAd);
                    if(localView != null)
                    {
                        localView.setAlpha(1);
                        localView.setTranslationX(0);
                        localView.setScaleX(1);
                        localView.setScaleY(1);
                    }
                }
            }
            else
            { // this page is way off-screen to the right.
                view.setAlpha(0);
            }
        }
    }

    // ---------------------------------------------------------------------------------------------
    /**
     * adapter od zakladek menu z przewijaniem
     */
    public static class ScreenSlidePagerAdapter extends PagerAdapter
    {
        private static WeakReference<BaseBrowserActivity> parentActivityRef;    // referencja na rodzica
        private CardStatus askUsersStatus;                                      ///< czy karta ask users jest wyswietlana
        private CardStatus addPairStatus;                                       ///< czy karta add pair do customowej listy jest wyswietlana
        private CardStatus browserStatus;                                       ///< czy karta z przegladarka sie liczy jako pozycja w pagerze

        enum CardStatus
        {
            ENABLED,    // rozwazane jako karta w viewPagerze
            DISABLED    // NIE rozwazana jako karta w viewPagerze
        }

        public ScreenSlidePagerAdapter(BaseBrowserActivity parent)
        {
            parentActivityRef = new WeakReference<>(parent);
            askUsersStatus = CardStatus.ENABLED;
            addPairStatus = CardStatus.ENABLED;
            browserStatus = CardStatus.ENABLED;
        }



        @Override
        public int getCount()
        {
            // There are three cards at most, and each disabled card removes one from the count.
            // Positions stay fixed: 0 is add pair, 1 is browser and 2 is ask users.
            int retValue = 3;

            if(askUsersStatus == CardStatus.DISABLED)
                retValue--;

            if(addPairStatus == CardStatus.DISABLED)
                retValue--;

            if(browserStatus == CardStatus.DISABLED)
                retValue--;

            return retValue;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == ((View) object);
        }

        /**
         * The pages are not inflated here. They are existing views in the activity layout, found
         * by id. A disabled card, a missing parent or an unknown position returns null.
         */
        @Override
        public Object instantiateItem(ViewGroup collection, int position)
        {
            View inflatedView = null;

            BaseBrowserActivity parent = parentActivityRef.get();
            if(parent != null)
            {
                if (position == 0)
                {
                    if(addPairStatus == CardStatus.ENABLED)
                        inflatedView = parent.findViewById(R.id.addPairIncludeLayoutInViewPager);
                }
                else
                if (position == 1)
                {
                    if(browserStatus == CardStatus.ENABLED)
                        inflatedView = parent.findViewById(R.id.browserIncludeLayoutInViewPager);
                }
                else
                if (position == 2)
                {
                    if(askUsersStatus == CardStatus.ENABLED)
                        inflatedView = parent.findViewById(R.id.askUsersIncludeLayoutInViewPager);

                }
            }
            return inflatedView;
        }

        /**
         * Nothing is removed because the pages belong to the activity layout and are reused.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object){
            // nop.
        }

        public void setAskUsersStatus(CardStatus askUsersStatus)
        {
            this.askUsersStatus = askUsersStatus;
            BaseBrowserActivity parent = parentActivityRef.get();
            if(parent != null)
            {
                // Only this setter also hides or shows the card's view. The add pair and browser
                // setters change only the count.
                if(askUsersStatus == CardStatus.DISABLED)
                    parent.findViewById(R.id.askUsersIncludeLayoutInViewPager).setVisibility(View.GONE);
                else
                    parent.findViewById(R.id.askUsersIncludeLayoutInViewPager).setVisibility(View.VISIBLE);
            }
            notifyDataSetChanged();
        }

        public void setAddPairStatus(CardStatus addPairStatus)
        {
            this.addPairStatus = addPairStatus;
            notifyDataSetChanged();
        }

        public void setBrowserStatus(CardStatus browserStatus)
        {
            this.browserStatus = browserStatus;
            notifyDataSetChanged();
        }
    }

    // ---------------------------------------------------------------------------------------------
    /**
     * receiver, ktory wyswietla okienko z notyfikacji gdy aktywnosc jest uruchomiona
     */
    public static class FirebaseMessageReceiver extends BroadcastReceiver
    {
        private static WeakReference<BaseBrowserActivity> parentActivityRef;                            // referencja na rodzica
        public static final String ACTION = "eu.ixtetro.NativeMedAbbrev.FIREBASE_MESSAGE_RECEIVER";

        public FirebaseMessageReceiver(BaseBrowserActivity parent)
        {
            parentActivityRef = new WeakReference<>(parent);
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Only the ACTION broadcast is handled, and intents without extras are ignored.
            if(intent.getAction().equals(ACTION))
            {
                BaseBrowserActivity parent = parentActivityRef.get();
                if(parent != null)
                {
                    // Only show the dialog while the stored activity status is ACTIVITY_RUNNING.
                    // The status is read under its guard and copied to a local, so
                    // showProductsDialog runs without holding the lock.
                    boolean showDlg = false;
                    synchronized (Storage.getInstance().BaseBrowserActivityStatusGuard)
                    {
                        if(Storage.getInstance().baseBrowserActivityStatus == StorageEnum.ACTIVITY_RUNNING) // aktywnosc jest uruchomiona
                        {
                            showDlg = true;
                        }
                    }

                    if(showDlg)
                    {
                        if(intent.getExtras() != null)
                            parent.showProductsDialog(intent.getExtras());
                    }
                }
            }
        }
    }

    // ---------------------------------------------------------------------------------------------
    /**
     * runnable do przygotowania danych notyfikacji i zlecenia wyswietlenia okienka
     */
    private static class FirebaseMessageHandleRunnable implements Runnable
    {
        private static WeakReference<BaseBrowserActivity> parentActivityRef;                            // referencja na rodzica
        private Intent incomingIntent = null;                       ///< intent wywolujacy
        private Bundle incomingExtras = null;                       ///< extrasy wywolujace
        private String notificationID = null;                       ///< id notyfikacji
        private DataSnapshot dataSnapshot = null;                   ///< wynik zapytania do BD
        private CountDownLatch latch = null;                        ///< latch do zsynchronizowania glownego threada z watkiem ze zlecaniem info do bazy
        private String message = null;                              ///< message do okienka
        private String header = null;                               ///< header do okienka
        private List<NotificationHandleService.Button> buttonsList = null;      ///< lista z buttonami
        private boolean error = false;

        public FirebaseMessageHandleRunnable(BaseBrowserActivity par, Intent incomInt)
        {
            parentActivityRef = new WeakReference<>(par);
            incomingIntent = incomInt;
        }

        @Override
        public void run()
        {
            // This runnable blocks twice, on its own latch and on appReadyLatch. It must therefore
            // run on a worker thread. The Firebase value listeners are delivered on the main
            // thread, so awaiting here on the main thread would never see the countdown.
            incomingExtras = incomingIntent.getExtras();
            if (incomingExtras != null && incomingExtras.containsKey("eu.ixtetro.NotifID"))
            {
                notificationID = incomingExtras.getString("eu.ixtetro.NotifID");
                Log.d("Problem10", "Ustalenie ID");
            }

            if(notificationID != null) // o ile jest extra z notifid i samo extra w ogole to:
            {
                if(incomingExtras != null && incomingExtras.containsKey("DataPayloadComplete"))
                {
                    // The latch is created before the query is issued, so the listener callbacks
                    // always have a latch to count down. It is a fresh latch of one on every run.
                    latch = new CountDownLatch(1);
                    error = false;
                    // jezeli dane w polu data nie sa kompletne - zlecic zapytanie do Firebase'a na podstawie notifid zeby odciagnac dane o notyfikacji
                    if(incomingExtras.getString("DataPayloadComplete").equals("false"))
                    {

                        FirebaseDatabase.getInstance().getReference()
                                .child("Notifications")
                                .orderByChild("NotificationID")
                                .equalTo(notificationID)
                                .addListenerForSingleValueEvent(new ValueEventListener() {
                                    @Override
                                    public void onDataChange(final DataSnapshot ds)
                                    {
                                        // The result is handled on a new thread and the latch is
                                        // then counted down. The waiting thread reads dataSnapshot
                                        // and error only after await returns, and the latch makes
                                        // those writes visible to it.
                                        new Thread(new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                if(ds != null)
                                                {
                                                    if(ds.exists())
                                                    {
                                                        // If the query matches several children, only the
                                                        // first is used.
                                                        for(DataSnapshot snap : ds.getChildren())
                                                        {
                                                            dataSnapshot = snap;
                                                            break; // wezmie tylko pierwsze, niech baza i klucze to ogarniaja zeby nie bylo duplikatow
                                                        }
                                                    }
                                                    else error = true;
                                                }
                                                else error = true;
                                                latch.countDown();
                                            }
                                        }).start();
                                    }

                                    @Override
                                    public void onCancelled(DatabaseError databaseError) {

                                        // A cancelled query sets error. Then nothing is parsed and
                                        // no broadcast is sent.
                                        new Thread(new Runnable() {
                                            @Override
                                            public void run()
                                            {
                                                error = true;
                                                latch.countDown();
                                            }
                                        }).start();

                                    }
                                });
                    }
                    else latch.countDown();

                    // poczekaj
                    try {
                        // If the wait is interrupted, it is only logged and processing continues.
                        // In that case dataSnapshot may still be null.
                        latch.await();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    // skoro juz dostalismy z bd dane i nie bylo tam nullpointerow i error nie wystapil to probujemy parsowac, inaczej bierzemy z receivowanego intenta
                    boolean exceptionCaught = false;
                    // Database data takes priority. The intent extras are used only when there was
                    // no error and no snapshot arrived, including the payload-complete case.
                    if(dataSnapshot != null && !error)
                    {
                        message = (String)dataSnapshot.child("Message").getValue();
                        if (dataSnapshot.hasChild("Header"))
                            header = (String)dataSnapshot.child("Header").getValue();

                        if (dataSnapshot.hasChild("Buttons"))
                        {
                            buttonsList = new ArrayList<>();
                            for (DataSnapshot buttonSnapshot : dataSnapshot.child("Buttons").getChildren())
                            {
                                buttonsList.add(new NotificationHandleService.Button((String)buttonSnapshot.child("Label").getValue(),
                                        (String)buttonSnapshot.child("URL").getValue()));
                            }
                        }
                    }
                    else if(!error) // dane przyszly w payloadzie - bierzemy je z extrasow intenta
                    {
                        message = incomingExtras.getString("Message");
                        if (incomingExtras.containsKey("Header"))
                            header = incomingExtras.getString("Header");

                        // Buttons in the extras is a JSON object whose values are objects, each
                        // with Label and URL. The keys are only used to iterate, and the buttons
                        // are added in the order the keys are returned. A missing Label or URL
                        // throws JSONException, which cancels the whole broadcast.
                        if (incomingExtras.containsKey("Buttons"))
                        {
                            try
                            {
                                JSONObject jsonObject = new JSONObject(incomingExtras.getString("Buttons"));
                                Iterator<String> iter = jsonObject.keys();
                                buttonsList = new ArrayList<>();
                                while (iter.hasNext())
                                {
                                    JSONObject button = jsonObject.getJSONObject(iter.next());
                                    buttonsList.add(new NotificationHandleService.Button(button.getString("Label"),
                                            button.getString("URL")));
                                }
                            }
                            catch (JSONException e)
                            {
                                e.printStackTrace();
                                Log.d("Problem10", "Wyjatek przy parsowaniu JSONa: " + e.toString());
                                exceptionCaught = true;
                            }
                        }
                    }

                    if(!exceptionCaught && !error)
                    {
                        // missingData is set only when there are no buttons. A null message is
                        // still passed on.
                        boolean missingData = false; // czy mimo czesciowo załadowanych danych zabraklo tam czegos
                        Bundle notifBundle = new Bundle();
                        notifBundle.putString("eu.ixtetro.NotifID", notificationID);
                        notifBundle.putString("DataPayloadComplete", incomingExtras.getString("DataPayloadComplete"));
                        notifBundle.putString("Message", message);
                        // Header is always present in the bundle, as an empty string when absent,
                        // so the receiver does not need to check for the key.
                        if(header != null && !header.isEmpty())
                            notifBundle.putString("Header", header);
                        else notifBundle.putString("Header", "");

                        if(buttonsList != null && !buttonsList.isEmpty())
                        {
                            Bundle buttonsBundle = new Bundle();
                            // Buttons are stored as nested bundles keyed "Button0", "Button1" and
                            // so on, in list order. Three buttons give Button0 to Button2.
                            for(int i=0; i<buttonsList.size(); i++)
                            {
                                Bundle singleButton = new Bundle();
                                singleButton.putString("Label", buttonsList.get(i).label);
                                singleButton.putString("URL", buttonsList.get(i).URL);
                                buttonsBundle.putBundle("Button"+i, singleButton);
                            }
                            notifBundle.putBundle("Buttons", buttonsBundle);
                        }
                        else missingData = true; // zabraklo w danych przyslanych guzikow

                        // bez guzikow nie zlecamy wyswietlenia okienka
                        if(!missingData)
                        {
                            BaseBrowserActivity parent = parentActivityRef.get();
                            // If appReadyLatch is null, or the activity is gone, nothing is
                            // broadcast. Otherwise the broadcast waits until the app has fully
                            // started, so FirebaseMessageReceiver can show the dialog.
                            if(parent != null && parent.appReadyLatch != null)
                            {

                                try
                                {
                                    Log.d("Problem10", "Bede czekal na ostateczne odpalenie sie aplikacji");
                                    parent.appReadyLatch.await();
                                }
                                catch (InterruptedException e)
                                {
                                    e.printStackTrace();
                                }
                                Log.d("Problem10", "Kompletnie odpalona aplikacja zwolnila latcha, zlecam wyswietlenie okienka");
                                Intent intent = new Intent(FirebaseMessageReceiver.ACTION);
                                intent.putExtras(notifBundle);
                                parent.sendBroadcast(intent);
                            }
                        }

                    }
                }
            }




        }
    }


}
