package eu.ixtetro.NativeMedAbbrev;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import eu.ixtetro.NativeMedAbbrevLib.R;
import eu.ixtetro.UnknownAbbrevs.UnknownAbbrevsStorage;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * The type New app version dialog. It informs the user that a new app version is available and lists
 * what is new in it. When the user decides to update, a broadcast is sent to open the store page.
 */
public class NewAppVersionDialog extends Dialog {

	Context                     activityContext;
	Context                     applicationContext;
	String                      newVersionNumber;
	JSONObject                  whatsNewJSON;
	String                      remoteJSONString;
	ArrayList<String>           whatsNewArray;
	
	// Views
	LinearLayout                newVersionWholeDialogLayout;
	LinearLayout                newVersionMainLayout1;
	LinearLayout                llWhatsNew;
	TextView                    btnNewVersionOK;
	TextView                    btnNewVersionUpdate;
	ImageView                   backgroundImage;
	TextView                    newVersionHeader;
	TextView                    newVersionSubtitle;
	
	Typeface                    robotoMediumTypeface;
	
	
	/**
	 * When true, the dialog pack is removed from the storage on dismiss.
	 */
	boolean dontShowInFuture                            = false;
	
	double backgroundImageRatio;
	double backgroundImageHeight;
	double backgroundImageWidth;
	int popupHeight;
	int popupWidth;
	
	View.OnLayoutChangeListener layoutChangeListener = null;
	int screenOrientation = Configuration.ORIENTATION_PORTRAIT;


	/**
	 * Instantiates a new New app version dialog.
	 *
	 * @param actContext    the act context
	 * @param newVersionNum the new version num value
	 * @param whatsNew      the list of new features in this app version
	 * @param wNewJSON      the JSONObject with new features in this app version
	 * @param remJSON       the string of remote configuration JSON
	 */
	public NewAppVersionDialog(Context             actContext,
	                           String              newVersionNum,
	                           List<String>        whatsNew,
	                           JSONObject          wNewJSON,
	                           String              remJSON){
		
		super(actContext);
		
		this.activityContext    = actContext;
		this.applicationContext = actContext.getApplicationContext();
		
		this.newVersionNumber   = newVersionNum;
		this.whatsNewJSON       = wNewJSON;
		this.remoteJSONString   = remJSON;
		
		robotoMediumTypeface = Typeface.createFromAsset(applicationContext.getAssets(), "roboto_medium.ttf");
		
		setTitle(null);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.new_app_version_dialog);
		setCancelable            (false);
		setCanceledOnTouchOutside(false);
		
		newVersionWholeDialogLayout = (LinearLayout)findViewById(R.id.newVersionWholeDialogLayout);
		llWhatsNew                  = (LinearLayout)findViewById(R.id.llWhatsNew);
		btnNewVersionOK             = (TextView)    findViewById(R.id.btnNewVersionOK);
		btnNewVersionUpdate         = (TextView)    findViewById(R.id.btnNewVersionUpdate);
		newVersionMainLayout1       = (LinearLayout)findViewById(R.id.newVersionMainLayout1);
		backgroundImage             = (ImageView)   findViewById(R.id.newVersionBackgroundImage);
		newVersionHeader            = (TextView)    findViewById(R.id.newVersionHeader);
		newVersionSubtitle          = (TextView)    findViewById(R.id.newVersionSubtitle);
		
		btnNewVersionOK.setTypeface(robotoMediumTypeface);
		btnNewVersionUpdate.setTypeface(robotoMediumTypeface);
		newVersionHeader.setTypeface(robotoMediumTypeface);
		newVersionSubtitle.setTypeface(robotoMediumTypeface);
		
		// Items are copied into a list owned by the dialog, so later changes to the caller's list
		// do not affect what is shown or stored.
		whatsNewArray = new ArrayList<>();
		for (String item : whatsNew){
			whatsNewArray.add(item);
		}
	
		// If dontShowInFuture is true, remove the info about the dialog from Storage
		setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialogInterface) {
				// The pack is cleared only when customDismiss(false) set the flag; otherwise it
				// stays in Storage and the dialog can be rebuilt from it.
				if (dontShowInFuture){
					Storage.getInstance().newAppVersionDialogPack = null;
				}
			}
		});
		
		// Fill newAppVersionDialogPack object in storage
		setOnShowListener(new OnShowListener() {
			
			@Override
			public void onShow(DialogInterface dialogInterface) {
				// The pack is rebuilt on every show, so a reshow after a configuration change
				// replaces it rather than appending items to an old list.
				Storage.getInstance().newAppVersionDialogPack = new NewAppVersionDialogPack();
				Storage.getInstance().newAppVersionDialogPack.setVersionNumber(newVersionNumber);
				
				// Save remote config JSON to newAppVersionDialogPack
				Storage.getInstance().newAppVersionDialogPack.setRemoteJSON(remoteJSONString);
				
				// Save WhatsNew part of remote config JSON to newAppVersionDialogPack
				Storage.getInstance().newAppVersionDialogPack.cloneNewContentJSON(whatsNewJSON);
				
				// The items are appended after cloneNewContentJSON, so the pack holds both the
				// JSON and the plain item list.
				for (String item : whatsNewArray) {
					Storage.getInstance().newAppVersionDialogPack.getNewContent().add(item);
				}
				
				// Sizing runs on show because the measured sizes of newVersionMainLayout1 are zero
				// before the first layout pass.
				adjustBackgroundImageSize();
			}
		});
		
		layoutChangeListener = new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View view, int left, int top, int right, int bottom, int leftWas, int topWas, int rightWas, int bottomWas) {
				
				// The orientation is read from the application resources and compared with the
				// last seen value, so the image is resized only when the orientation flips, not on
				// every layout pass.
				int currentOrient = applicationContext.getResources().getConfiguration().orientation;
				
				if (currentOrient != screenOrientation){
					if (currentOrient == Configuration.ORIENTATION_LANDSCAPE){
						screenOrientation = Configuration.ORIENTATION_LANDSCAPE;
					}else{
						screenOrientation = Configuration.ORIENTATION_PORTRAIT;
					}
					
					adjustBackgroundImageSize();
				}
			}
		};
		newVersionWholeDialogLayout.addOnLayoutChangeListener(layoutChangeListener);
		
		String      subtitleText = applicationContext.getResources().getString(R.string.newVersionSubtitle);
		int         startIndex   = subtitleText.indexOf("[-value-]");
		// The span range is found on the template before replacement; it covers the version text
		// only if the placeholder is present, otherwise indexOf gives -1 and setSpan would get a
		// negative start.
		int         endIndex     = startIndex + newVersionNumber.length();
		
		subtitleText = subtitleText.replace("[-value-]",newVersionNumber);
		
		SpannableString subtitleTextSpannable = new SpannableString(subtitleText);
		StyleSpan       styleBold = new StyleSpan(Typeface.BOLD);
		RelativeSizeSpan styleSize   = new RelativeSizeSpan((float) 1.1);
		// Both spans use the same range, so the version number is bold and 1.1 times larger while
		// the text around it keeps its default style.
		subtitleTextSpannable.setSpan(styleBold,startIndex,endIndex,Spannable.SPAN_INCLUSIVE_EXCLUSIVE); // make version number bold
		subtitleTextSpannable.setSpan(styleSize,startIndex,endIndex,Spannable.SPAN_INCLUSIVE_EXCLUSIVE); // make version number bigger
		newVersionSubtitle.setText     (subtitleTextSpannable);
		
		for (int i = 0; i < whatsNewArray.size(); i++) {
			
			TextView            newPosition = new TextView(getContext());
			LinearLayout.LayoutParams lParams     = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			
			// Only rows after the first get a 4dp top margin, so the list starts flush with its
			// container.
			if (i > 0) {
				int marginInPx = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getContext().getResources().getDisplayMetrics());
				lParams.setMargins(0,marginInPx,0,0);
			}
			
			lParams.gravity = Gravity.START;
			newPosition.setLayoutParams  (lParams);
			newPosition.setTextColor     (getContext().getResources().getColor(R.color.materialMainColor));
			newPosition.setTextSize      (TypedValue.COMPLEX_UNIT_SP,16);
			// Each item is shown as "- item;".
			String textToShow = "- " + whatsNewArray.get(i) + ";";
			newPosition.setText          (textToShow);
			newPosition.setTypeface      (robotoMediumTypeface);
			
			llWhatsNew.addView(newPosition);
		}
		
		btnNewVersionOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Store the whats new part of remote config JSON locally
				SharedPreferences  prefs = applicationContext.getSharedPreferences("options",  Context.MODE_PRIVATE);
				SharedPreferences.Editor etr = prefs.edit();
				// apply() writes asynchronously; the second put on the same editor followed by
				// apply() also stores the full remote JSON under "rem_con_json".
				etr.putString("rem_con_whatsnew", whatsNewJSON.toString());
				etr.apply();
				
				// Save remote config JSON to shared prefs
				etr.putString("rem_con_json", remoteJSONString);
				etr.apply();
				
				customDismiss(false);
			}
		});
		
		btnNewVersionUpdate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Store the whats new part of remote config JSON locally
				SharedPreferences  prefs = applicationContext.getSharedPreferences("options",  Context.MODE_PRIVATE);
				SharedPreferences.Editor etr = prefs.edit();
				etr.putString("rem_con_whatsnew", whatsNewJSON.toString());
				etr.apply();
				
				// Save remote config JSON to shared prefs
				etr.putString("rem_con_json", remoteJSONString);
				etr.apply();
				
				Intent broadCastIntent = new Intent("eu.ixtetro.NativeMedAbbrev.BBAReceiver");
				broadCastIntent.putExtra("MethodName", "OpApPa");
				// The extra holds the resource id of the store link as an int, not the link text;
				// the receiver has to resolve it.
				broadCastIntent.putExtra("FirstParam", R.string.linkToAppInStore);
				broadCastIntent.putExtra("SecondParam", true);
				
				 if (applicationContext != null){
					 applicationContext.sendBroadcast(broadCastIntent);
				 }
				customDismiss(false);
			}
		});
	}
	
	//region Help methods ##########################################################################
	
	/**
	 * Adjust background image to perfectly fit in the dialog layout
	 */
	public void adjustBackgroundImageSize(){
		popupHeight = newVersionMainLayout1.getMeasuredHeight();
		popupWidth  = newVersionMainLayout1.getMeasuredWidth();
		
		BitmapDrawable bDrawable = (BitmapDrawable)applicationContext.getResources().getDrawable(R.drawable.ic_exclamation);
		
		if (bDrawable != null){
			backgroundImageHeight = (double)bDrawable.getBitmap().getHeight() / 1;
			backgroundImageWidth  = (double)bDrawable.getBitmap().getWidth()  / 1;
		}else{
			// When the drawable is missing, a 3:4 width-to-height ratio is assumed so the division
			// below never divides by zero.
			backgroundImageHeight = 4;
			backgroundImageWidth  = 3;
		}
		
		backgroundImageRatio = backgroundImageWidth / backgroundImageHeight;
		
		if (popupHeight < popupWidth){
			backgroundImageHeight = (int)((double)popupHeight * 0.5);
			backgroundImageWidth  = (int)(backgroundImageHeight * backgroundImageRatio);
	
			backgroundImage.getLayoutParams().height = (int)backgroundImageHeight;
			backgroundImage.getLayoutParams().width  = (int)backgroundImageWidth;
		}else{
			backgroundImageWidth  = (int)((double)popupWidth * 0.5);
			backgroundImageHeight = (int)(backgroundImageWidth / backgroundImageRatio);
			
			backgroundImage.getLayoutParams().height = (int)backgroundImageHeight;
			backgroundImage.getLayoutParams().width  = (int)backgroundImageWidth;
		}
		
		backgroundImage.requestLayout();
	}
	
	/**
	 * Custom dismiss on dialog. It lets define if dialog should be shown in future.
	 *
	 * @param showInFuture true if it should, false otherwise
	 */
	public void customDismiss (boolean showInFuture){
		
		if (showInFuture){
			
			dismiss();
		}else{
			
			// Clear askingDialogPack and mark the dialog so onDismiss removes its pack from Storage
			UnknownAbbrevsStorage.getInstance().askingDialogPack = null;
			dontShowInFuture = true;
			dismiss();
		}
	}
	
	//endregion
}
