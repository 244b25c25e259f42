package eu.ixtetro.NativeMedAbbrev;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import eu.ixtetro.BillingTools.Purchase;
import eu.ixtetro.ListItem.AskCommunityItem;
import eu.ixtetro.ListItem.BaseItem;
import eu.ixtetro.LocalDB.MyLoader;
import eu.ixtetro.NativeMedAbbrevLib.R;
import eu.ixtetro.UnknownAbbrevs.CustomBtnAsk;
import eu.ixtetro.UnknownAbbrevs.IFirebaseDBHelper;
import eu.ixtetro.UnknownAbbrevs.UnknownAbbrevsStorage;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public abstract class BaseBrowserActivity extends AppCompatActivity implements IFirebaseDBHelper,
      NativeMedAbbrevInterface, ActivityReceiverInterface,  LoaderManager.LoaderCallbacks<List<BaseItem>>
{

  RewardedVideoAd mRewardedAd = null;

/////////// main views

  public View browserPageView;
  public View addPairViewOnTop;
  public View askUsersViewOnTop;
  public MyRecycler rvItemsGrid;

  CustomBtnAsk btnAddOwnExplanation;
  CustomBtnAsk btnAsk;
  TextView labelVersion;
  EditText titleBarSearchET;

  String installedDatabaseVersion = "";

  FirebaseDBHelper firebaseDBHelper = null;

  List<SearchAsyncTaskCallback> searchAsyncTaskObservers = null;

  /////////////////////////////////////////////////////////////////////////////////////////

  private void initSwipe()
  {
  }

  public abstract String getAdNetworkAppId(AdNetworkType type);

//////////////////////////////////////////////////////////////////////////////////////////////////////////////
  @Override
  public void onConnectedToInternet()
  {
    if (btnAddOwnExplanation == null)
      btnAddOwnExplanation = findViewById(R.id.btnAddOwnExplanation);

    if (btnAsk == null)
      btnAsk = findViewById(R.id.btnAsk);

    if (rvItemsGrid==null)
      rvItemsGrid = findViewById(R.id.rvItemsGrid);

    if (titleBarSearchET == null)
      titleBarSearchET = findViewById(R.id.titleBarSearchET);

    if (btnAddOwnExplanation.getVisibility() == View.VISIBLE)
    {
      if (UnknownAbbrevsStorage.getInstance().creditsAvailable <= 0)
      {
        btnAsk.setEnabled(false);
        btnAddOwnExplanation.setEnabled(true);
      }
      else
      {
        String creditsText = getResources().getString(R.string.askingCreditsInfo);
        int startIndex = creditsText.indexOf("[-value-]");
        int endIndex = startIndex + String.valueOf(UnknownAbbrevsStorage.getInstance().creditsAvailable).length();
        creditsText = creditsText.replace("[-value-]",String.valueOf(UnknownAbbrevsStorage.getInstance().creditsAvailable));

        SpannableString creditsTextSpannable = new SpannableString(creditsText);
        StyleSpan styleBold = new StyleSpan(Typeface.BOLD);

        RelativeSizeSpan styleSize = new RelativeSizeSpan(1.1f);

        creditsTextSpannable.setSpan(styleBold, startIndex, endIndex, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        creditsTextSpannable.setSpan(styleSize, startIndex, endIndex, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        btnAsk.setEnabled(true);
        btnAddOwnExplanation.setEnabled(true);
      }
      if (UnknownAbbrevsStorage.getInstance().hasActiveQuestion == 1)
      {
      }
    }

    boolean noItemInList = false;

    // widzimy, czy w liscie wyswietlany jest "fake item"
    int fakeItemPosition = -1;
    synchronized(GlobalAbbrevsList.getInstance().ShownListGuard)
    {
      if (GlobalAbbrevsList.getInstance().getAbbrevsList(1).size() > 0)
        fakeItemPosition = ((BaseItem) GlobalAbbrevsList.getInstance().getAbbrevsList(1).get(0)).abbrevsListAskItemPosition;
    }
    if (fakeItemPosition >= 0)
    {
      // wyswietlany jest;
      // zmieniamy treść elementu

      if (UnknownAbbrevsStorage.getInstance().unknownAbbrevsServiceAvailability == 1)
      {
        if ((UnknownAbbrevsStorage.getInstance().creditsAvailable >= 0) && (UnknownAbbrevsStorage.getInstance().hasActiveQuestion >= 0))
        {
          synchronized(GlobalAbbrevsList.getInstance().ShownListGuard)
          {
            ((AskCommunityItem)(GlobalAbbrevsList.getInstance().getAbbrevsList(1)).get(fakeItemPosition)).abbrevsListAskCredits = String.valueOf(UnknownAbbrevsStorage.getInstance().creditsAvailable);
            if (UnknownAbbrevsStorage.getInstance().hasActiveQuestion == 1)
              ((AskCommunityItem)(GlobalAbbrevsList.getInstance().getAbbrevsList(1)).get(fakeItemPosition)).abbrevsListAskCurrentAbbrev = UnknownAbbrevsStorage.getInstance().myOwnAbbrev;
            else
              ((AskCommunityItem)(GlobalAbbrevsList.getInstance().getAbbrevsList(1)).get(fakeItemPosition)).abbrevsListAskCurrentAbbrev = null;
          }
        }
        else // to ma zniknac - wychodzi cos niepozadanego
        {
          synchronized(GlobalAbbrevsList.getInstance().ShownListGuard)
          {
            (GlobalAbbrevsList.getInstance().getAbbrevsList(1)).remove(fakeItemPosition);
            if (GlobalAbbrevsList.getInstance().getAbbrevsList(1).size() > 0)
                ((BaseItem) GlobalAbbrevsList.getInstance().getAbbrevsList(1).get(0)).abbrevsListAskItemPosition = -1;
          }
        }
      }
      else  // to ma zniknąć - usluga niedostepna
      {
        synchronized(GlobalAbbrevsList.getInstance().ShownListGuard)
        {
          (GlobalAbbrevsList.getInstance().getAbbrevsList(1)).remove(fakeItemPosition);
          if (GlobalAbbrevsList.getInstance().getAbbrevsList(1).size() > 0)
            ((BaseItem) GlobalAbbrevsList.getInstance().getAbbrevsList(1).get(0)).abbrevsListAskItemPosition = -1;
        }
      }

      if ((rvItemsGrid !=null) && (rvItemsGrid.getAdapter() != null) )
        rvItemsGrid.getAdapter().notifyItemChanged(fakeItemPosition);
    }
    else
    {
      noItemInList = true;
    }

    if (noItemInList && (titleBarSearchET.getText().toString().length() > 0))
    {
      titleBarSearchET.setEnabled(false);
      String originContent = titleBarSearchET.getText().toString();
      String tempContent = originContent + " ";
      titleBarSearchET.setText(tempContent);
      titleBarSearchET.setText(originContent);
      titleBarSearchET.setEnabled(true);
    }
  }




  public int isFBLiker() {
    SharedPreferences prefs = getSharedPreferences("options", MODE_PRIVATE);
    return prefs.getInt("like_btn_clicked", -1);
  }

  boolean verifyDeveloperPayload(Purchase p)
  {
    p.getDeveloperPayload();

    // developer payload nie jest sprawdzany

    return true;
  }

  public void incrementAppStartCounter()
  {
    SharedPreferences prefs = getSharedPreferences("options", MODE_PRIVATE);
    int currentStartNumber = prefs.getInt("app_starts_counter_v2",0);
    currentStartNumber += 1;
    SharedPreferences.Editor ed = prefs.edit();
    ed.putInt("app_starts_counter_v2", currentStartNumber);
    ed.apply();

    SharedPreferences.Editor edtr = prefs.edit();
    edtr.putInt("WikiDiscTemp",50);
    edtr.apply();
  }

  public boolean shouldShowInterstitial()
  {
    boolean toReturn = false;

    // tutaj ustalac czy wyświetlamy czy nie

    SharedPreferences prefs = getSharedPreferences("options", MODE_PRIVATE);
    int unknownAbbrevInterstitialFrequency = prefs.getInt("un_ab_ad_freq",-1);

    int appCount = prefs.getInt("app_starts_counter_v2",0);
    int num = prefs.getInt("interstitial_counter", 1);

    if (unknownAbbrevInterstitialFrequency == -1)
    {
      if (appCount < 100)
      {
        if (num%3 == 0)
        {
          toReturn = true;
          num = 1;
        }
        else
        {
          toReturn = false;
          num++;
        }
        SharedPreferences.Editor etr = prefs.edit();
        etr.putInt("interstitial_counter", num);
        etr.apply();
      }
      else
      {
        if (appCount < 200)
        {
          if (num % 2 == 0)
          {
            toReturn = true;
            num = 1;
          } else
          {
            toReturn = false;
            num++;
          }
          SharedPreferences.Editor etr = prefs.edit();
          etr.putInt("interstitial_counter", num);
          etr.apply();
        } else
          toReturn = true;
      }
    }
    else
    {
      if (num%unknownAbbrevInterstitialFrequency == 0)
      {
        toReturn = true;
        num = 1;
      }
      else
      {
        toReturn = false;
        num++;
      }
      SharedPreferences.Editor etr = prefs.edit();
      etr.putInt("interstitial_counter", num);
      etr.apply();
    }

    return toReturn;
  }
  public String getUserCountry(Context context) {
    try {
      final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
      final String simCountry = tm.getSimCountryIso();
      if (simCountry != null && simCountry.length() == 2) { // SIM country code is available
        return simCountry.toLowerCase();
      }
      else if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) { // not a CDMA phone
        String networkCountry = tm.getNetworkCountryIso();
        if (networkCountry != null && networkCountry.length() == 2) { // network country code is available
          return networkCountry.toLowerCase();
        }
      }
    }
    catch (Exception e) { }
    return "en";
  }
/////////////////////////////////////////////////////////////////////////////
// SERVICES
//

  public void checkInternetConnection()
  {
    ConnectivityManager connMgr = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo activeNetwork = connMgr.getActiveNetworkInfo();
    boolean isConnected = (activeNetwork != null) && activeNetwork.isConnectedOrConnecting();

    if (!isConnected)
      Storage.getInstance().internetConnectionStatus = StorageEnum.NOT_CONNECTED_TO_INTERNET;
    else
      Storage.getInstance().internetConnectionStatus = StorageEnum.CONNECTED_TO_INTERNET;
  }

//////////////////////////////////////////////////////////////////////////////
    public String getPK() {return "";}

  // creates the loader that searches for the query from args
  @Override
  public Loader<List<BaseItem>> onCreateLoader(int id, Bundle args)
  {
    Storage.getInstance().layoutState = LayoutState.LAYOUT_LOCKED;

    if (rvItemsGrid != null)
      rvItemsGrid.setClickable(false);

    if (findViewById(R.id.abbrevsListPreloaderRL)!=null)
      findViewById(R.id.abbrevsListPreloaderRL).setVisibility(View.VISIBLE);

    String query = " ";
    String[] searchOptions = new String[1];

    if (args != null)
    {
      if ((args.getString("query") != null)&&( !args.getString("query").replace(" ","").isEmpty()))
        query = args.getString("query");

      if (args.getString("SearchOption") != null)
        searchOptions[0] = args.getString("SearchOption");
      else
        searchOptions[0] = "abbrevs_explanations";
    }

    return new MyLoader(getApplicationContext() ,query, searchOptions);
  }

  // Called when the Loader has finished loading its data
  @Override
  public void onLoadFinished(Loader<List<BaseItem>> loader, List<BaseItem> data)
  {
    UpdateGuiRealtimeSearch(data);
  }

  @Override public void onLoaderReset(Loader<List<BaseItem>> loader) {}

  public void searchAsyncTaskInformObservers()
  {
    if (searchAsyncTaskObservers != null)
    {
      for (SearchAsyncTaskCallback observer: searchAsyncTaskObservers)
        observer.onSearchFinished();
    }
  }

  public void showStartCounterValue()
  {
    SharedPreferences prefs = getSharedPreferences("options", MODE_PRIVATE);
    String labelToShow = "Starts No.: ";
    int counterValue = prefs.getInt("app_starts_counter_v2", 0);
    labelToShow = labelToShow + String.valueOf(counterValue);
    if (!installedDatabaseVersion.equals(""))
    {
      labelToShow += " DB version: ";
      labelToShow += installedDatabaseVersion;
    }

    final String finalLabelToShow = labelToShow;
    runOnUiThread(new Runnable()
    {
      @Override
      public void
      run()
      {
        labelVersion.setText(finalLabelToShow);
      }
    });
  }

  public void hideStartsCounterValue()
  {
    Log.d("Licznik","Schowanie licznika");
    PackageInfo packageInfo = null;
    try
    {
      packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
    }
    catch (final PackageManager.NameNotFoundException e)
    {
      e.printStackTrace();
      runOnUiThread(new Runnable()
      {
        @Override
        public void
        run()
        {
          labelVersion.setText("");
        }
      });
      return;
    }
    final String version = packageInfo.versionName;

    runOnUiThread(new Runnable()
    {
      @Override
      public void
      run()
      {
        labelVersion.setText("v " + version);
      }
    });
  }

  public BaseBrowserActivity getThisActivity()
  {
    return this;
  }

  public Context getContext()
  {
    return this;
  }

  public enum AdNetworkType
  {
    antAdmob,
    antTapForTap,
    antAdWhirl
  }

  private static class OnPairAddRequestContinueThread implements Runnable
  {
    private static final int WAIT_TIME = 500;
    private String abbrev;
    private String explanation;

    private static WeakReference<BaseBrowserActivity> parentActivityRef;

    public OnPairAddRequestContinueThread(BaseBrowserActivity bba, String abb, String expl)
    {
      parentActivityRef = new WeakReference<BaseBrowserActivity>(bba);

      this.abbrev = abb;
      this.explanation = expl;
    }

    @Override
    public void run()
    {
      try
      {
        Thread.sleep(WAIT_TIME);
      }
      catch (InterruptedException e)
      {
        e.printStackTrace();
      }

      BaseBrowserActivity parent = parentActivityRef.get();
      if (parent != null)
      {
        parent.runOnUiThread(new Runnable()
        {
          @Override
          public void run()
          {
            // check the view to display - the user can switch the view in the meantime
            if ((parent.addPairViewOnTop.getVisibility() == View.VISIBLE) && (parent.browserPageView.getVisibility() != View.VISIBLE) )
            {
              if (parent.searchAsyncTaskObservers == null)
                parent.searchAsyncTaskObservers = new ArrayList<>();

              parent.searchAsyncTaskObservers.add(new AopSearchAsyncTaskCallback(parent.getThisActivity(), AopSearchAsyncTaskCallback.ViewType.TOP_VIEW));
            }
            else
            {
              if (parent.searchAsyncTaskObservers == null)
                parent.searchAsyncTaskObservers = new ArrayList<>();

              parent.searchAsyncTaskObservers.add(new AopSearchAsyncTaskCallback(parent.getThisActivity(), AopSearchAsyncTaskCallback.ViewType.VIEW_PAGER));
            }

            parent.titleBarSearchET.setText("");

            parent.firebaseDBHelper.addAbbrevExplanationPair(abbrev,explanation, null,
                    new eu.ixtetro.Consts.Callback<String>()
                    {
                      @Override
                      public void call(String firebaseKey)
                      {
                        synchronized(DatabaseAdapterStat.DatabaseAdapterGuard)
                        {
                          DatabaseAdapterStat.Instance().addAbbrevExplanationPair (abbrev, explanation, firebaseKey);
                        }
                      }

                    }
            );
          }
        });
      }
    }
  }

  private static class OnAskUsersRequestContinueThread implements Runnable
  {
    private static final int WAIT_TIME = 550;

    private String abbrev = null;

    private static WeakReference<BaseBrowserActivity> parentActivityRef;

    public OnAskUsersRequestContinueThread(BaseBrowserActivity bba, String abb)
    {
      parentActivityRef = new WeakReference<BaseBrowserActivity>(bba);

      this.abbrev = abb;
    }

    @Override
    public void run()
    {
      try
      {
        Thread.sleep(WAIT_TIME);
      }
      catch (InterruptedException e)
      {
        e.printStackTrace();
      }

      BaseBrowserActivity parent = parentActivityRef.get();

      if (parent != null)
      {
        parent.runOnUiThread(new Runnable()
        {
          @Override
          public void run()
          {
            int credits = 0;
            boolean hasActiveQuestion = false;
            boolean rewardedIsLoaded = false;

            synchronized(UnknownAbbrevsStorage.getInstance().userInfoGuard)
            {
              credits = UnknownAbbrevsStorage.getInstance().creditsAvailable;
            }

            if ((parent.mRewardedAd != null)&&(parent.mRewardedAd.isLoaded()))
              rewardedIsLoaded = true;

            if (parent.searchAsyncTaskObservers == null)
              parent.searchAsyncTaskObservers = new ArrayList<>();

            if ((parent.askUsersViewOnTop.getVisibility() == View.VISIBLE) && (parent.browserPageView.getVisibility() != View.VISIBLE))
            {
              if ((credits <= 0)&&rewardedIsLoaded)
                parent.searchAsyncTaskObservers.add(new AuSearchAsyncTaskCallback(parent.getThisActivity(), AuSearchAsyncTaskCallback.ViewType.TOP_VIEW_WITH_REWARDED, abbrev));
              else
                parent.searchAsyncTaskObservers.add(new AuSearchAsyncTaskCallback(parent.getThisActivity(), AuSearchAsyncTaskCallback.ViewType.TOP_VIEW));
            }
            else
            {
              if ((credits <= 0)&&rewardedIsLoaded)
                parent.searchAsyncTaskObservers.add(new AuSearchAsyncTaskCallback(parent.getThisActivity(), AuSearchAsyncTaskCallback.ViewType.VIEW_PAGER_WITH_REWARDED, abbrev));
              else
                parent.searchAsyncTaskObservers.add(new AuSearchAsyncTaskCallback(parent.getThisActivity(), AuSearchAsyncTaskCallback.ViewType.VIEW_PAGER));
            }

            parent.titleBarSearchET.setText("");

            if ((credits > 0)||(!rewardedIsLoaded))
            {
              synchronized(UnknownAbbrevsStorage.getInstance().userInfoGuard)
              {
                if (UnknownAbbrevsStorage.getInstance().hasActiveQuestion == 1)
                  hasActiveQuestion = true;
              }
              if (hasActiveQuestion)
                parent.firebaseDBHelper.initializeNewAbbrevAddition(abbrev, true);
              else
                parent.firebaseDBHelper.initializeNewAbbrevAddition(abbrev, false);
            }
          }
        });
      }
    }
  }

}
