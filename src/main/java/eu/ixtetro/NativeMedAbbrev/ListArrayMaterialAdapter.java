/*
 * Fills a RecyclerView from the shared shown list (GlobalAbbrevsList index 1) using one row layout
 * that holds three alternative sub-layouts: a regular entry, an ask-the-community block and an
 * add-your-explanation block. Each bind picks one sub-layout from the item's type and content,
 * shows it and hides the other two, then resets fonts, colours, texts and listeners, because a
 * recycled holder may carry state from any item type. Binding and counting both read the list
 * under its ShownListGuard lock. Row taps go through OnItemClickCustomListener, which sends a
 * broadcast naming the action to run in a MethodName extra.
 */
package eu.ixtetro.NativeMedAbbrev;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import eu.ixtetro.ListItem.AbbrevItem;
import eu.ixtetro.ListItem.AddPairItem;
import eu.ixtetro.ListItem.AskCommunityItem;
import eu.ixtetro.ListItem.BaseItem;
import eu.ixtetro.ListItem.ICDinsetItem;
import eu.ixtetro.NativeMedAbbrevLib.R;
import eu.ixtetro.UnknownAbbrevs.CustomBtnAsk;

import java.lang.ref.WeakReference;
import java.util.Locale;

/**The adapter for the shown abbreviations list
 */

public class ListArrayMaterialAdapter extends RecyclerView.Adapter<ListArrayMaterialAdapter.MyViewHolder> {
	
	/**
	 * Log tag, used when the font asset fails to load.
	 */
	static final String TAG = "ListAdapter";
	/**
	 * When true, every row bound afterwards gets alpha 0 and so is drawn invisible; when false,
	 * alpha 1. It is read on each bind, so changing it only affects rows as they are rebound.
	 */
	boolean drawTransparent = false;

    /**
     * Custom font applied to every text view the adapter fills; it stays null if loading the asset
     * fails.
     */
    Typeface tf = null;
 	
    /**
     * Context passed to the constructor, used for resources, the inflater, span building and as
     * the context the click listeners broadcast through.
     */
    Context applicationContext;
    
    /**
     * Created once in the constructor and reused by every onCreateViewHolder call.
     */
    LayoutInflater inflater;
    
    /** 
     * The adapter for the shown abbreviations list
     */
    	 
	public ListArrayMaterialAdapter(Context appCont)
    {
      super();
      applicationContext = appCont;
      // Set LayoutInflater
      inflater = LayoutInflater.from(applicationContext);
      
      // A missing or unreadable font asset only logs at debug level, so the adapter still works
      // with tf left null.
      try {tf = Typeface.createFromAsset(applicationContext.getAssets(), "DroidSansModif.ttf");} catch (Exception e) {Log.d(TAG, e.getMessage());}
    }
  
  
	  /**
	   * Caches every view of the row layout once, so binding does no lookups. Because the one
	   * layout holds all three sub-layouts, each holder carries the views for every item type.
	   */
	  public static class MyViewHolder extends RecyclerView.ViewHolder {
          /**
           * The three container layouts; after each bind exactly one of them is VISIBLE and the
           * other two are GONE.
           */
          public LinearLayout abbrevsListDefaultItemLL;
            public LinearLayout abbrevsListAskItemLL;
            public LinearLayout addOwnExplanationLL;
            public TextView abbrevsListAskItemTitle;
            public TextView abbrevsListAskItemQuestion;
            public TextView abbrevsListAskItemCurrentAbbrev;
            public TextView abbrevsListAskItemCredits;
            public CustomBtnAsk abbrevsListAskItemBtn;

            /**
             * Views of the add-your-explanation block; the button and the error text are toggled
             * by the item's expand flag and by error mode.
             */
            public TextView addOwnExplanationTitle;
            public TextView addOwnExplanationQuestion;
            public CustomBtnAsk addOwnExplanationItemBtn;
            public TextView addOwnExplanationError;

            /**
             * Image buttons shown in the collapsed state of the ask and add blocks, in place of
             * their buttons.
             */
            public ImageButton abbrevsListAskItemImg;
            public ImageButton addOwnExplanationItemImg;


          /**
           * Title and text views of the regular block, shared by abbreviation rows and ICD rows.
           */
          public TextView nodeTitle;
        public TextView tvAbbreviation;

          /**
           * Finger icon that is visible only when the bound abbreviation has a non-empty URL.
           */
          public ImageButton imgTapFinger;

          public ImageButton getImgTapFinger() {
              return imgTapFinger;
          }

          public TextView getNodeTitle() {
              return nodeTitle;
          }

          /**
           * Looks each view up by id in the inflated row; an id absent from the layout leaves its
           * field null.
           */
          public MyViewHolder(View itemView) {
          super(itemView);
              abbrevsListDefaultItemLL = (LinearLayout) itemView.findViewById(R.id.abbrevsListDefaultItemLL);
              abbrevsListAskItemLL = (LinearLayout) itemView.findViewById(R.id.abbrevsListAskItemLL);
              addOwnExplanationLL= (LinearLayout) itemView.findViewById(R.id.addOwnExplanationLL);
              abbrevsListAskItemTitle = (TextView) itemView.findViewById(R.id.abbrevsListAskItemTitle);
              abbrevsListAskItemQuestion = (TextView) itemView.findViewById(R.id.abbrevsListAskItemQuestion);
              abbrevsListAskItemCurrentAbbrev = (TextView) itemView.findViewById(R.id.abbrevsListAskItemCurrentAbbrev);
              abbrevsListAskItemCredits= (TextView) itemView.findViewById(R.id.abbrevsListAskItemCredits);
              abbrevsListAskItemBtn = (CustomBtnAsk) itemView.findViewById(R.id.abbrevsListAskItemBtn);
              addOwnExplanationTitle= (TextView) itemView.findViewById(R.id.addOwnExplanationTitle);
              addOwnExplanationQuestion= (TextView) itemView.findViewById(R.id.addOwnExplanationQuestion);
              addOwnExplanationItemBtn = (CustomBtnAsk) itemView.findViewById(R.id.addOwnExplanationItemBtn);
              addOwnExplanationError= (TextView) itemView.findViewById(R.id.addOwnExplanationError);
              abbrevsListAskItemImg = (ImageButton) itemView.findViewById(R.id.abbrevsListAskItemImg);
              addOwnExplanationItemImg= (ImageButton) itemView.findViewById(R.id.addOwnExplanationItemImg);


              nodeTitle = (TextView) itemView.findViewById(R.id.nodeTitle);
              tvAbbreviation = (TextView) itemView.findViewById(R.id.tvAbbreviation);
              imgTapFinger = (ImageButton) itemView.findViewById(R.id.imgTapFinger);
          }
      }

	  /**
	   * viewType is ignored: every row is built from the same layout and specialised in
	   * onBindViewHolder.
	   */
	  @Override
	  public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		  // attachToRoot is false because RecyclerView attaches the row itself; the parent is
		  // passed only so its layout params apply.
		  View view = inflater.inflate(R.layout.list_item_material, parent, false);
		  return new MyViewHolder(view);
	  }
	  
	  /* Binds the item at the given position of the shown list to the holder:
	   * an "ask the community" item, an "add own explanation" item,
	   * an ICD inset item or a regular abbreviation item.
	   */
	  @Override
	  public void  onBindViewHolder(final MyViewHolder holder1, final int position) {
		  
		  // Colours are fetched on every bind and applied to the title of whichever block is
		  // shown.
		  Resources res = applicationContext.getResources();
	      
		  final int colorFg= res.getColor(R.color.browser_fg);
		  final int colorBg= res.getColor(R.color.browser_bg);
      
		  // The whole lookup and bind runs under ShownListGuard, so the item and its fields cannot
		  // change while the row is filled from them.
		  synchronized(GlobalAbbrevsList.getInstance().ShownListGuard)
		  {
		  		// position comes from RecyclerView and must be below getItemCount, which reads the
		  		// size of this same list under the same lock.
		  		BaseItem anItem = 
		  			GlobalAbbrevsList.getInstance().getAbbrevsList(1).get(position);
		  		
		  		// An ask or add item is shown as such only when its search text is non-null and
		  		// non-empty; otherwise both flags stay false and the item falls through to the ICD
		  		// test and then to the default branch.
		  		boolean showFirstAskingItem = false;
		  		boolean showAddOwnExplanationItem = false;

				// A null item sets neither flag, fails every instanceof test, and reaches the
				// default branch, which makes the default block visible but sets no text.
				if (anItem != null)
				{
					if (anItem instanceof AskCommunityItem)
					{
						if ( ((AskCommunityItem) anItem).abbrevsListAskSearchContent !=null && ((AskCommunityItem) anItem).abbrevsListAskSearchContent.length()>0)
						{
							showFirstAskingItem = true;
						}
					}
                    if (anItem instanceof AddPairItem)
                    {
                        if ( ((AddPairItem) anItem).addOwnExplanationSearchContent !=null && ((AddPairItem) anItem).addOwnExplanationSearchContent.length()>0)
                        {
                            showAddOwnExplanationItem = true;
                        }
                    }
				}
				
				if (showFirstAskingItem)
				{ 
                    AskCommunityItem askItem = (AskCommunityItem)anItem;
                    holder1.abbrevsListDefaultItemLL.setVisibility(View.GONE);
                    holder1.addOwnExplanationLL.setVisibility(View.GONE);
					holder1.abbrevsListAskItemLL.setVisibility(View.VISIBLE);

                    // Listeners that a previous bind of this recycled holder may have set are
                    // cleared, so taps on this block do nothing.
                    holder1.itemView.setOnClickListener(null);
                    holder1.addOwnExplanationItemImg.setOnClickListener(null);
                    holder1.imgTapFinger.setOnClickListener(null);
                    holder1.abbrevsListAskItemTitle .setBackgroundColor(colorBg);
                    holder1.abbrevsListAskItemTitle.setTextColor(colorFg);
					holder1.abbrevsListAskItemTitle.setTypeface(tf);
					holder1.abbrevsListAskItemQuestion.setTypeface(tf);
					holder1.abbrevsListAskItemCurrentAbbrev.setTypeface(tf);
					holder1.abbrevsListAskItemCredits.setTypeface(tf);
					holder1.abbrevsListAskItemBtn.setTypeface(tf);
					// Re-enabled on every bind so a disabled state cannot carry over to this row.
					holder1.abbrevsListAskItemBtn.setEnabled(true);
                    // Error mode is detected by comparing the credits text with the localised
                    // connection-problem string, so it triggers only on an exact match.
                    boolean DBConnectionErrorMode = false;

                    if (askItem.abbrevsListAskCredits!=null)
                    {
                        if (askItem.abbrevsListAskCredits.equals(applicationContext.getResources().getString(R.string.askingDatabaseConnectionProblem)))
                            DBConnectionErrorMode = true;
                    }
                    // In error mode the disabled title and question variants are used and the
                    // image stays visible but disabled; otherwise the enabled variants are used
                    // and the image is enabled. Credits, current abbreviation and button are
                    // hidden in both cases.
                    if (DBConnectionErrorMode==true)
                    {
						holder1.abbrevsListAskItemTitle.setText(SpannableUtils.titleToSpannableString(SpannableUtils.TitleToSpannableString.ASK_MAG_USERS_DISABLED, askItem.abbrevsListAskSearchContent, applicationContext));
                        //will not show
						holder1.abbrevsListAskItemCredits.setVisibility(View.GONE);
						holder1.abbrevsListAskItemCurrentAbbrev.setVisibility(View.GONE);
                        holder1.abbrevsListAskItemImg.setVisibility(View.VISIBLE);
                        holder1.abbrevsListAskItemImg.setEnabled(false);
                        //will not show
                        holder1.abbrevsListAskItemBtn.setVisibility(View.GONE);
						holder1.abbrevsListAskItemQuestion.setText(SpannableUtils.questionToSpannableString(SpannableUtils.QuestionToSpannableString.ASK_OTHER_USERS_DISABLED, askItem.abbrevsListAskSearchContent, applicationContext));
                    }
                    else
                    {
						holder1.abbrevsListAskItemTitle.setText(SpannableUtils.titleToSpannableString(SpannableUtils.TitleToSpannableString.ASK_MAG_USERS, askItem.abbrevsListAskSearchContent, applicationContext));
						holder1.abbrevsListAskItemCredits.setVisibility(View.GONE);
						holder1.abbrevsListAskItemCurrentAbbrev.setVisibility(View.GONE);
                        holder1.abbrevsListAskItemImg.setVisibility(View.VISIBLE);
                        holder1.abbrevsListAskItemImg.setEnabled(true);
                        holder1.abbrevsListAskItemBtn.setVisibility(View.GONE);
						holder1.abbrevsListAskItemQuestion.setText(SpannableUtils.questionToSpannableString(SpannableUtils.QuestionToSpannableString.ASK_OTHER_USERS, askItem.abbrevsListAskSearchContent, applicationContext));
                    }
				}
                else if (showAddOwnExplanationItem)
                {
                    // Add-your-explanation branch, reached only for an AddPairItem with non-empty
                    // search text.
                    AddPairItem addItem = (AddPairItem)anItem;
                    holder1.abbrevsListDefaultItemLL.setVisibility(View.GONE);
                    holder1.addOwnExplanationLL.setVisibility(View.VISIBLE);
                    holder1.abbrevsListAskItemLL.setVisibility(View.GONE);

                    holder1.itemView.setOnClickListener(null);
                    holder1.abbrevsListAskItemImg.setOnClickListener(null);
                    holder1.imgTapFinger.setOnClickListener(null);
                    holder1.addOwnExplanationTitle.setBackgroundColor(colorBg);
                    holder1.addOwnExplanationTitle.setTextColor(colorFg);
                    holder1.addOwnExplanationTitle.setTypeface(tf);
                    holder1.addOwnExplanationQuestion.setTypeface(tf);
                    holder1.addOwnExplanationError.setTypeface(tf);
                    holder1.addOwnExplanationItemBtn.setTypeface(tf);
                    // Reset to enabled on every bind, because error mode below may have disabled
                    // this button for an earlier item.
                    holder1.addOwnExplanationItemBtn.setEnabled(true);

                    // The expand flag chooses the state: expanded shows the button and the GO_ON
                    // title, collapsed shows the image and the YOUR_EXPLANATION title with no
                    // error text.
                    if (addItem.addOwnExplanationItemExpand)
                    {
                        boolean DBConnectionErrorMode = false;

                        // As in the ask branch, error mode needs the error text to equal the
                        // connection-problem string exactly; any other error text is not shown.
                        if (addItem.addOwnExplanationError !=null)
                        {
                            if (addItem.addOwnExplanationError.equals(applicationContext.getResources().getString(R.string.askingDatabaseConnectionProblem)))
                                DBConnectionErrorMode = true;
                        }

                        holder1.addOwnExplanationTitle.setText(SpannableUtils.titleToSpannableString(SpannableUtils.TitleToSpannableString.GO_ON, addItem.addOwnExplanationSearchContent, applicationContext));
                        if (DBConnectionErrorMode==true)
                        {
                                holder1.addOwnExplanationError.setText(SpannableUtils.askingParametersToSpannableString(SpannableUtils.AskingParametersToSpannableString.DB_CONNECTION_ERROR, applicationContext.getResources().getString(R.string.askingDatabaseConnectionProblem), applicationContext));
                                holder1.addOwnExplanationError.setVisibility(View.VISIBLE);
                                // In error mode the error line is shown and the button stays
                                // visible but cannot be pressed.
                                holder1.addOwnExplanationItemBtn.setEnabled(false);
                        }
                        else
                        {
                            holder1.addOwnExplanationError.setVisibility(View.GONE);
                        }

                        holder1.addOwnExplanationItemImg.setVisibility(View.GONE);
                        holder1.addOwnExplanationItemBtn.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        holder1.addOwnExplanationTitle.setText(SpannableUtils.titleToSpannableString(SpannableUtils.TitleToSpannableString.YOUR_EXPLANATION, addItem.addOwnExplanationSearchContent, applicationContext));
                        holder1.addOwnExplanationError.setVisibility(View.GONE);

                        holder1.addOwnExplanationItemImg.setVisibility(View.VISIBLE);
                        holder1.addOwnExplanationItemBtn.setVisibility(View.GONE);
                    }
                    // The question text is the same in both states and is set after either one.
                    holder1.addOwnExplanationQuestion.setText(SpannableUtils.questionToSpannableString(SpannableUtils.QuestionToSpannableString.ADD_YOUR_EXPLANATION, addItem.addOwnExplanationSearchContent, applicationContext));
		
				}
                else if (anItem instanceof ICDinsetItem)
			    {
                    // ICD rows reuse the regular block, with a header built from the code range
                    // and a description built from the item.
                    holder1.abbrevsListDefaultItemLL.setVisibility(View.VISIBLE);
                    holder1.abbrevsListAskItemLL.setVisibility(View.GONE);
                    holder1.addOwnExplanationLL.setVisibility(View.GONE);

                    ICDinsetItem item = (ICDinsetItem)anItem;

                    // The row is not clickable unless the locale check below attaches a listener.
                    holder1.itemView.setOnClickListener(null);
                    holder1.nodeTitle .setBackgroundColor(colorBg);
                    holder1.nodeTitle.setTextColor(colorFg);
                    if (holder1.nodeTitle != null)
                    {
                        // Gravity START is written into the existing layout params of both text
                        // views, as in the abbreviation branch.
                        LinearLayout.LayoutParams ttParams =
                                (LinearLayout.LayoutParams) holder1.nodeTitle.getLayoutParams();
                        ttParams.gravity = Gravity.START;
                        LinearLayout.LayoutParams ttParams1 =
                                (LinearLayout.LayoutParams) holder1.tvAbbreviation.getLayoutParams();
                        ttParams1.gravity = Gravity.START;
                        holder1.nodeTitle.setText(SpannableUtils.icdHeaderToSpannableString(((ICDinsetItem)anItem).getICDcodeRange(), applicationContext));
                        holder1.tvAbbreviation.setText(SpannableUtils.icdDescriptionToSpanned((ICDinsetItem) anItem, applicationContext));
                        // The finger icon is hidden, so its leftover listener from an abbreviation
                        // bind cannot be tapped.
                        holder1.imgTapFinger.setVisibility(View.GONE);

                        holder1.nodeTitle .setTypeface(tf);
                        holder1.tvAbbreviation.setTypeface(tf);
                    }

                    // getLanguage returns a lowercase code such as "pl", and equalsIgnoreCase
                    // matches it against "PL"; only then is a tap wired to the POLISH_ICD_URL
                    // action.
                    if (Locale.getDefault().getLanguage().equalsIgnoreCase("PL"))
                    {
                        OnItemClickCustomListener listener = new OnItemClickCustomListener(holder1, applicationContext, position, applicationContext.getResources().getString(R.string.polishICDfromInset), OnItemClickCustomListener.POLISH_ICD_URL);
                        holder1.itemView.setOnClickListener(listener);
                    }
                }
			   else
			   {
                   // Default branch: ICD items, null items and any item not chosen above end here;
                   // only AbbrevItem instances get content.
                   holder1.abbrevsListDefaultItemLL.setVisibility(View.VISIBLE);
                   holder1.abbrevsListAskItemLL.setVisibility(View.GONE);
                   holder1.addOwnExplanationLL.setVisibility(View.GONE);
					if (anItem instanceof AbbrevItem)
					{
						AbbrevItem abbItem = (AbbrevItem)anItem;
						
						// With a URL, both the row and the finger icon send DrillDown; without
						// one, for example getUrl() returning "", only the row is wired and sends
						// NoWikiUrl with an empty URL.
						if (abbItem.getUrl() != null && abbItem.getUrl().length()  > 0)
						{
								OnItemClickCustomListener listener = new OnItemClickCustomListener(holder1, applicationContext, position ,abbItem.getUrl(), OnItemClickCustomListener.WIKI_URL);
								holder1.itemView.setOnClickListener(listener);
								holder1.imgTapFinger.setOnClickListener(listener);
						}
                                else
                            {
                                OnItemClickCustomListener listener = new OnItemClickCustomListener(holder1, applicationContext, position, "", OnItemClickCustomListener.NO_WIKI_URL);
                                holder1.itemView.setOnClickListener(listener);
                            }

						holder1.nodeTitle .setBackgroundColor(colorBg);
                        holder1.nodeTitle.setTextColor(colorFg);
						if (holder1.nodeTitle != null)
						{
								LinearLayout.LayoutParams ttParams =
										(LinearLayout.LayoutParams) holder1.nodeTitle.getLayoutParams();
								ttParams.gravity = Gravity.START;
								
								LinearLayout.LayoutParams ttParams1 =
										(LinearLayout.LayoutParams) holder1.tvAbbreviation.getLayoutParams();
								ttParams1.gravity = Gravity.START;

								// Repeats the URL test to decide the finger icon's visibility,
								// kept in step with the listener choice above.
								boolean urlActive = false;

								if (abbItem.getUrl() != null && abbItem.getUrl().length()  > 0) urlActive = true;

								// With a non-empty highlight list the whole item is passed so its
								// highlights can be applied; a null or empty list falls back to
								// the plain abbreviation text.
								if (anItem.abbrevHighlighList != null)
								{
									if (!(anItem.abbrevHighlighList.isEmpty()))
									{
										holder1.nodeTitle.setText(SpannableUtils.abbrevToSpannableString((AbbrevItem)anItem, applicationContext));
									}
									else holder1.nodeTitle.setText(SpannableUtils.abbrevToSpannableString(abbItem.getAbbrev(), applicationContext));
								}
								else holder1.nodeTitle.setText(SpannableUtils.abbrevToSpannableString(abbItem.getAbbrev(), applicationContext));
								
								// Same rule for the explanation: a non-empty definition highlight
								// list passes the whole item, otherwise only the plain explanation
								// text.
								if (abbItem.defHighlighList != null)
								{
									if (!(abbItem.defHighlighList.isEmpty()))
									{
										holder1.tvAbbreviation.setText(SpannableUtils.abbrevDefToSpannableString(abbItem, applicationContext));
									}
									else holder1.tvAbbreviation.setText(SpannableUtils.abbrevDefToSpannableString(abbItem.getExplanation(), applicationContext));
								}
								else holder1.tvAbbreviation.setText(SpannableUtils.abbrevDefToSpannableString(abbItem.getExplanation(), applicationContext));
								
								holder1.imgTapFinger.setVisibility(urlActive ? View.VISIBLE : View.GONE);

								holder1.nodeTitle .setTypeface(tf);
								holder1.tvAbbreviation.setTypeface(tf);
							}
						}
					}
			   }

		  // Applied after the lock is released and for every row type, so transparency does not
		  // depend on which branch ran.
		  if (drawTransparent == true)
			  holder1.itemView.setAlpha(0.0f);
		  else
			  holder1.itemView.setAlpha(1.0f);
		  }

  
   
  	/**
  	 * Reads the size under the same lock as binding, so the count and the items bound match one
  	 * list state.
  	 */
  	@Override
    public int getItemCount() {
        synchronized(GlobalAbbrevsList.getInstance().ShownListGuard)
        {
            return GlobalAbbrevsList.getInstance().getAbbrevsList(1).size();
        }
    }
	
  /**
   * Click listener for list items, tracks position
   * and broadcasts the action selected by its option
   *
   */
    public static class OnItemClickCustomListener implements View.OnClickListener {

      /**
       * Action codes chosen by onBindViewHolder; onClick ignores any other value.
       */
      public static final int WIKI_URL = 1;
        public static final int NO_WIKI_URL = 2;
        public static final int POLISH_ICD_URL = 3;
    /**
     * Index into the shown list captured at bind time; onClick resolves the abbreviation from it
     * when tapped, reading the list as it is at that moment.
     */
    int position;
    String URL = "";
    int option = 0;
    MyViewHolder holder = null;
    /**
     * Broadcasts are sent only while this context is still reachable; once it is gone, taps do
     * nothing.
     */
    private final WeakReference<Context> appContext;
    
      public OnItemClickCustomListener(MyViewHolder holder1, Context context, int pos, String URL, int opt)
      {
    	  position = pos;
    	  option = opt;
    	  this.URL = URL;
    	  holder=holder1;
          this.appContext = new WeakReference<Context>(context);
      }

      @Override
      public void onClick( View v) {

        switch(option)
            {
                case WIKI_URL:
                {
                // Only the URL case gives haptic feedback.
                v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                String abbrev = "";

                synchronized (GlobalAbbrevsList.getInstance().ShownListGuard) {
                    // The first element of the pair at this position is sent as the abbreviation.
                    abbrev = GlobalAbbrevsList.getInstance().getAbbrevByIndex(1, position).first;
                }

                // The receiver action is shared by all three cases and the MethodName extra
                // selects the action; DrillDown also carries the URL and the position.
                Intent broadcastIntent = new Intent("eu.ixtetro.NativeMedAbbrev.BBAReceiver");
                broadcastIntent.putExtra("MethodName", "DrillDown");
                broadcastIntent.putExtra("Abbrev", abbrev);
                broadcastIntent.putExtra("URL", URL);
                broadcastIntent.putExtra("Position", position);
                if (appContext.get()!=null) appContext.get().sendBroadcast(broadcastIntent);

                        return;
                }

                case NO_WIKI_URL:
                {
                    String abbrev = "";

                    synchronized (GlobalAbbrevsList.getInstance().ShownListGuard) {
                            // Same lookup as the URL case, but only the abbreviation is sent with
                            // NoWikiUrl.
                            abbrev = GlobalAbbrevsList.getInstance().getAbbrevByIndex(1, position).first;
                    }

                    Intent broadcastIntent = new Intent("eu.ixtetro.NativeMedAbbrev.BBAReceiver");
                    broadcastIntent.putExtra("MethodName", "NoWikiUrl");
                    broadcastIntent.putExtra("Abbrev", abbrev);
                    if (appContext.get()!=null) appContext.get().sendBroadcast(broadcastIntent);

                    return;
                }

                case POLISH_ICD_URL:
                {
                    if (appContext.get()!=null)
                    {
                        Intent broadcastIntent = new Intent("eu.ixtetro.NativeMedAbbrev.BBAReceiver");
                        broadcastIntent.putExtra("MethodName", "OpApPa");
                        // FirstParam carries the string resource id as an int, not the text, so
                        // the receiver has to resolve it; the URL stored at bind is not sent.
                        broadcastIntent.putExtra("FirstParam", R.string.polishICDfromInset);
                        appContext.get().sendBroadcast(broadcastIntent);
                    }

                    return;
                }
            }
      }
    }
}
