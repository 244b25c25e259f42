/*
 * A position in a hierarchical browser: an ICD set, six key levels from Section to Key6, code,
 * name and browser mode. The class writes these to Intent extras or Bundles under the var* names
 * and reads them back from Bundles. Keyword, Favourite and the exact-search flag are static, so
 * every instance shares them, and saving or loading any instance writes them too. The keys also
 * drive SQL where fragments over columns ID1 to ID6, and code plus name are formatted into plain
 * or spannable titles.
 */
package eu.ixtetro.NativeMedAbbrev;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;

public class AppState{

	private Context context;
	public static BrowserMode GlobalMode;

	public int IcdSet;
	public int Section;
	public int Subsection;
	public int Category;
	public int Item;
	public int Key5;
	public int Key6;
	/**
	 * Static, yet saved and loaded along with each instance, so loadFrom on any instance changes
	 * it for all.
	 */
	public static int Favourite = 0;
	public String Code;
	public String Name;
	private static String Keyword = "";
	/**
	 * setKeyword is the only writer of both fields, so they always hold the same text and
	 * getKeyword returns the same value for either argument.
	 */
	private static String KeywordWithChrVersions = "";	// the same

	private static boolean bExactSearch = false;	// for search from keyboard, to find just typed code

	public BrowserMode Mode;

	// State names for bundle saving

	public static String varIcdSet = "IcdSet";
	public static String varSection = "Section";
	public static String varSubsection = "Subsection";
	public static String varCategory = "Category";
	public static String varItem = "Item";
	public static String varKey5 = "Key5";
	public static String varKey6 = "Key6";
	public static String varSearchedKeyword = "SearchedKeyword";
	public static String varFavourite = "SearchFavourite";
	public static String varName = "Name";
	public static String varCode = "Code";
	public static String varMode = "Mode";

	/**
	 * Null becomes "", so getKeyword never returns null.
	 */
	public static void setKeyword(String value) {
		if (value == null) {
			AppState.Keyword = "";
		} else {
			AppState.Keyword = value;
		}

		KeywordWithChrVersions = Keyword;
	}
	public static String getKeyword(boolean forColumn) {
		if (forColumn) {
			return KeywordWithChrVersions;
		} else {
			return Keyword;
		}
	}

	AppState(Context contextOfActivity)
	{
		context = contextOfActivity;

		// Key levels start at 0, which IsKeyCodeValid treats as unset, so a fresh state selects
		// nothing below the root.
		IcdSet = -1; // -1 means undefined
		Section = 0;
		Subsection = 0;
		Category = 0;
		Item = 0;
		Key6 = 0;
		Key5 = 0;
		Code = "";
		Name = "";
		Mode = BrowserMode.bmNormal;
	}

	AppState(AppState copyFrom)
	{
		// Copies only instance fields; the static keyword, favourite and mode are shared anyway.
		context = copyFrom.context;
		IcdSet = copyFrom.IcdSet;
		Section = copyFrom.Section;
		Subsection = copyFrom.Subsection;
		Category = copyFrom.Category;
		Item = copyFrom.Item;
		Key5 = copyFrom.Key5;
		Key6 = copyFrom.Key6;
		Name = copyFrom.Name;
		Mode = copyFrom.Mode;
		Code = copyFrom.Code;
	}

	/**
	 * Writes all six keys, including Key5 and Key6, which the Bundle version leaves out.
	 */
	public void saveTo(Intent intent){
		intent.putExtra(varIcdSet, IcdSet);
		intent.putExtra(varSection, Section);
		intent.putExtra(varSubsection, Subsection);
		intent.putExtra(varCategory, Category);
		intent.putExtra(varItem, Item);
		intent.putExtra(varKey5, Key5);
		intent.putExtra(varKey6, Key6);
		intent.putExtra(varSearchedKeyword, Keyword);
		intent.putExtra(varFavourite, Favourite);
		intent.putExtra(varName, Name);
		intent.putExtra(varCode, Code);
		intent.putExtra(varMode, toInt(Mode));
	}

	/**
	 * Maps modes to 0, 1 or 2, e.g. bmSearch gives 2; any other mode gives -1, which toBrowserMode
	 * turns back into bmNormal.
	 */
	private int toInt(BrowserMode mode){
		int ret = -1;
		switch(mode){
			case bmNormal:		ret = 0; break;
			case bmFavourite: 	ret = 1; break;
			case bmSearch: 		ret = 2; break;
			default:
				break;
		}
		return ret;
	}

	private BrowserMode toBrowserMode(int mode){
		// Unknown numbers, including the -1 from toInt, fall back to bmNormal.
		BrowserMode ret = BrowserMode.bmNormal;
		switch(mode){
			case 0: ret = BrowserMode.bmNormal;	break;
			case 1: ret = BrowserMode.bmFavourite; break;
			case 2: ret = BrowserMode.bmSearch;	break;
			default:
				break;
		}
		return ret;
	}

	/**
	 * Key5 and Key6 are not written here, so after loadFrom on such a bundle they read as 0,
	 * getInt's default.
	 */
	public void saveTo(Bundle bundle){
		bundle.putInt(varIcdSet, IcdSet);
		bundle.putInt(varSection, Section);
		bundle.putInt(varSubsection, Subsection);
		bundle.putInt(varCategory, Category);
		bundle.putInt(varItem, Item);
		bundle.putString(varSearchedKeyword, Keyword);
		bundle.putInt(varFavourite, Favourite);
		bundle.putString(varName, Name);
		bundle.putString(varCode, Code);
		bundle.putInt(varMode, toInt(Mode));
	}

	public void loadFrom(Bundle bundle){
		// Missing ints read as 0 and missing strings as null; getName tolerates a null Name.
		IcdSet = bundle.getInt(varIcdSet);
		Section = bundle.getInt(varSection);
		Subsection = bundle.getInt(varSubsection);
		Category = bundle.getInt(varCategory);
		Item = bundle.getInt(varItem);
		Key5 = bundle.getInt(varKey5);
		Key6 = bundle.getInt(varKey6);
		setKeyword(bundle.getString(varSearchedKeyword));
		Favourite = bundle.getInt(varFavourite);
		Name = bundle.getString(varName);
		Code = bundle.getString(varCode);
		Mode = toBrowserMode(bundle.getInt(varMode));
	}

	public static boolean IsKeyCodeValid(int sKeyFragment){
		// Any key of 0 or below counts as unset.
		return sKeyFragment > 0;
	}
	public static boolean SearchExact(boolean bExact){
		// Returns its argument so it can be used inside an expression while setting the flag.
		bExactSearch = bExact;
		return bExact;
	}

	public static boolean IsExactSearch(){
		return bExactSearch;
	}

	/**
	 * to display, always must have correct format
	 * @return formatted resultCode
	 */
	private String getCode(){
		// Has the side effect of clearing Code whenever Section is unset, so toString and
		// toSpannableString can change this state.
		if(Section == 0)
			Code = "";
		
		return Code;
	}

	/** Retrieves name, empty when not set */
	private String getName(){
		if(Name == null || Name.length() == 0)
			return "";
		else 
			return Name;
	}
	
	private String getPrefix(){
		// Always empty, so a requested prefix adds only a leading space, e.g. toString(true, true)
		// with Code "A1" and Name "Foo" gives " A1 Foo".
		String ret = "";
		
		return ret;
	}

	public String toString(){
		return toString(true, true);
	}
	
	public SpannableString toSpannableString(boolean WithSetPrefix, boolean WithTextName, boolean LargerName, boolean urlActive){
		String prefix = getPrefix();
		String code = getCode();
		String title = "";

		SpannableString spanTitle;
		StyleSpan styleBold;
		styleBold = new StyleSpan(Typeface.BOLD);	// style bold
		RelativeSizeSpan styleSize;
		// Top-level nodes, where Subsection is 0, get a 2x code size; deeper nodes get 1.5x.
		if (Subsection == 0)
			styleSize = new RelativeSizeSpan(2.0f);
		else
			styleSize = new RelativeSizeSpan(1.5f);	// style 1.5x size

		int startPos = -1;
		int endPos = -1;

		if (WithSetPrefix)
			title += prefix + " ";
		title += code;
		if (WithTextName)
			title += " " + getName();
		spanTitle = new SpannableString(title);

		// With the empty prefix startPos is 0 either way, and the span then also covers the
		// leading space.
		if (WithSetPrefix)
			startPos = prefix.length();	// position of leading code
		if (startPos == -1)
			startPos = 0;
		// The span covers the code plus one separator, capped at the title length, e.g. title " A1
		// Foo" gives 0..3, which is " A1"; a title "A1" with no name gives min(3, 2) = 2.
		endPos = Math.min(startPos + code.length() + 1, title.length());	// above + 1 for separator
		if (endPos == -1)
			endPos = title.length();

		spanTitle.setSpan(styleSize, startPos, endPos, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		// With LargerName the bold span reaches the end of the name, while the size span stays on
		// the code.
		if (LargerName)	// name larger
			endPos = title.length();
		spanTitle.setSpan(styleBold, startPos, endPos, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		return spanTitle;
	}

	public String toString(boolean WithSetPrefix, boolean WithTextName){
		String Path = "";
		if(WithSetPrefix) 
			Path = getPrefix() + " ";
		else 
			Path = "";
		
		Path += getCode();
		if(WithTextName)
			Path += " " + getName();
		
		return Path;
	}
	
	/**
	 * 
	 * @param ForAllKeyFields	if true then select clause is created for all fields, if false only with IDs greater than 0
	 * @param prefix	specifies table prefix, used when joins are used (eg. in search when joined favorites)
	 * @return generated select clause
	 */
	public String getWhereClause(boolean ForAllKeyFields, String prefix)
	{
		// Example: Section 3, Subsection 0, Category 5 with prefix "f" and ForAllKeyFields false
		// gives " f.ID1 = 3 and f.ID3 = 5"; with ForAllKeyFields true all six columns are listed,
		// zeros included.
		String whereClause = "";

		// A null or empty prefix leaves the column names unqualified.
		if(prefix != null && prefix.length() > 0) {
			prefix += ".";
		} else {
			prefix = "";
		}

		if(IsKeyCodeValid(Section) || ForAllKeyFields)
		{
			whereClause = " " + prefix + "ID1 = " + Section;
		}

		if(IsKeyCodeValid(Subsection) || ForAllKeyFields)
		{
			whereClause += " and " + prefix + "ID2 = " + Subsection;
		}

		if(IsKeyCodeValid(Category) || ForAllKeyFields)
		{
			whereClause += " and " + prefix + "ID3 = " + Category;
		}

		if (IsKeyCodeValid(Item) || ForAllKeyFields)
		{
			whereClause += " and " + prefix + "ID4 = " + Item;
		}

		if (IsKeyCodeValid(Key5) || ForAllKeyFields)
		{
			whereClause += " and " + prefix + "ID5 = " + Key5;
		}

		if (IsKeyCodeValid(Key6) || ForAllKeyFields)
		{
			whereClause += " and " + prefix + "ID6 = " + Key6;
		}
		return whereClause;
	}

	// Calculates node type: 19 when no section is set, 20 otherwise
	public int getNodeType()
	{
		int NodeType = 19;

		if(IsKeyCodeValid(Section)) NodeType = 20;

		return NodeType;
	}

	public AppState getParentNode()
	{
		// Works on a copy so this state is unchanged; for the 19 or 20 that getNodeType returns,
		// no case matches, so the copy comes back with every key intact and never null.
		AppState parent = new AppState(this);

		switch (parent.getNodeType())
		{
			case 1 :
			case 11 : parent = null;
				break;

			case 2 :
			case 12 : parent.Subsection = 0;
				break;

			case 3 :
			case 13 : parent.Category = 0;
				break;

			case 4 :
			case 14 : parent.Item = 0;
				break;

			case 15 : parent.Key5 = 0;
				break;
			case 16 : parent.Key6 = 0;
				break;
		}

		return parent;
	}

	// Returns the name of dominant field (pattern for comparing the unity of two nodes)
	public String getDistinctiveKeyField()
	{
		String distinctiveID = "";

		// getNodeType yields only 19 or 20, neither of which has a case, so the result stays "".
		switch (getNodeType())
		{
			case 0 :
			case 10 : distinctiveID = "ID1";
				break;

			case 1  :
			case 11 : distinctiveID = "ID2";
				break;

			case 2  :
			case 12 : distinctiveID = "ID3";
				break;

			case 3  :
			case 13 : distinctiveID = "ID4";
				break;

			case 14 : distinctiveID = "ID5";
				break;

			case 15 : distinctiveID = "ID6";
				break;
		}
		return distinctiveID;
	}
}
