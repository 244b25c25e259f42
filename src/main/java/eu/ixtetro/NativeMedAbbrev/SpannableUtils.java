package eu.ixtetro.NativeMedAbbrev;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.Pair;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;

import java.util.List;

import eu.ixtetro.ListItem.AbbrevItem;
import eu.ixtetro.ListItem.ICDinsetItem;
import eu.ixtetro.NativeMedAbbrevLib.R;

/**
 * Builds the styled texts of the abbreviations list rows. A highlight is bold text in
 * materialMainColor; templates from strings_list.xml get the value in place of "[-value-]",
 * highlighted.
 */
public class SpannableUtils {

    /**
     * Must match the placeholder in the strings_list.xml templates exactly. Only its first
     * occurrence is replaced.
     */
    static final String PLACEHOLDER = "[-value-]";

    /** The title of an "ask the community" row or of an "add your explanation" row. */
    public enum TitleToSpannableString {
        ASK_MAG_USERS_DISABLED, ASK_MAG_USERS, GO_ON, YOUR_EXPLANATION
    }

    /** The question under the title of an "ask" or "add your explanation" row. */
    public enum QuestionToSpannableString {
        ASK_OTHER_USERS_DISABLED, ASK_OTHER_USERS, ADD_YOUR_EXPLANATION
    }

    /** The parameter lines of a row, such as its error line. */
    public enum AskingParametersToSpannableString {
        DB_CONNECTION_ERROR
    }

    private SpannableUtils() {
    }

    /**
     * The row title with the searched text highlighted; in the disabled variant the text is only
     * bold.
     */
    public static CharSequence titleToSpannableString(TitleToSpannableString kind, String searchContent, Context context) {
        // The disabled variant uses the same title text as the enabled one and differs only in
        // having no colour.
        switch (kind) {
            case ASK_MAG_USERS_DISABLED:
                return fillTemplate(R.string.listAskUsersTitle, searchContent, false, context);
            case ASK_MAG_USERS:
                return fillTemplate(R.string.listAskUsersTitle, searchContent, true, context);
            case GO_ON:
                return fillTemplate(R.string.listAddPairTitleGoOn, searchContent, true, context);
            // The default branch covers YOUR_EXPLANATION and any other value of the enum.
            default:
                return fillTemplate(R.string.listAddPairTitle, searchContent, true, context);
        }
    }

    /**
     * The row question with the searched text highlighted; in the disabled variant the text is
     * only bold.
     */
    public static CharSequence questionToSpannableString(QuestionToSpannableString kind, String searchContent, Context context) {
        switch (kind) {
            case ASK_OTHER_USERS_DISABLED:
                return fillTemplate(R.string.listAskUsersQuestionDisabled, searchContent, false, context);
            case ASK_OTHER_USERS:
                return fillTemplate(R.string.listAskUsersQuestion, searchContent, true, context);
            // The default branch covers ADD_YOUR_EXPLANATION.
            default:
                return fillTemplate(R.string.listAddPairQuestion, searchContent, true, context);
        }
    }

    /**
     * The given text styled for its kind of line; an error line is in italics.
     */
    public static CharSequence askingParametersToSpannableString(AskingParametersToSpannableString kind, String text, Context context) {
        SpannableString spannable = new SpannableString(text == null ? "" : text);
        if (kind == AskingParametersToSpannableString.DB_CONNECTION_ERROR)
            spannable.setSpan(new StyleSpan(Typeface.ITALIC), 0, spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannable;
    }

    /** "ICD-10: " and the code range, highlighted. */
    public static CharSequence icdHeaderToSpannableString(String icdCodeRange, Context context) {
        return fillTemplate(R.string.listIcdHeader, icdCodeRange, true, context);
    }

    /** The ICD item's description, followed by a smaller hint that a tap opens the ICD-10. */
    public static Spanned icdDescriptionToSpanned(ICDinsetItem item, Context context) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        // An empty or missing description leaves only the hint, with no leading line break.
        if (item.getDescription() != null && !item.getDescription().isEmpty())
            builder.append(item.getDescription()).append('\n');
        // The hint's spans start here, so the description keeps its normal size and style.
        int hintStart = builder.length();
        builder.append(context.getString(R.string.listIcdHint));
        // 0.85f draws the hint at 85% of the surrounding text size.
        builder.setSpan(new RelativeSizeSpan(0.85f), hintStart, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(new StyleSpan(Typeface.ITALIC), hintStart, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return builder;
    }

    /** The abbreviation with its abbrevHighlighList ranges highlighted. */
    public static CharSequence abbrevToSpannableString(AbbrevItem item, Context context) {
        return highlightRanges(item.getAbbrev(), item.abbrevHighlighList, context);
    }

    /** The abbreviation without highlights. */
    public static CharSequence abbrevToSpannableString(String abbrev, Context context) {
        return new SpannableString(abbrev == null ? "" : abbrev);
    }

    /** The explanation with its defHighlighList ranges highlighted. */
    public static CharSequence abbrevDefToSpannableString(AbbrevItem item, Context context) {
        return highlightRanges(item.getExplanation(), item.defHighlighList, context);
    }

    /** The explanation without highlights. */
    public static CharSequence abbrevDefToSpannableString(String explanation, Context context) {
        return new SpannableString(explanation == null ? "" : explanation);
    }

    /**
     * Highlights each (start, end exclusive) range; ranges that do not fit in the text are cut to
     * it or skipped.
     */
    static SpannableString highlightRanges(String text, List<Pair<Integer, Integer>> ranges, Context context) {
        // A null text becomes empty, so every range is then cut to nothing and skipped.
        SpannableString spannable = new SpannableString(text == null ? "" : text);
        if (ranges == null)
            return spannable;
        for (Pair<Integer, Integer> range : ranges) {
            if (range == null || range.first == null || range.second == null)
                continue;
            // Clamping example on a 10-character text: (-2, 50) becomes (0, 10), and (12, 15)
            // becomes (12, 10), which is skipped.
            int start = Math.max(0, range.first);
            int end = Math.min(spannable.length(), range.second);
            // This also drops empty and reversed ranges, which setSpan refuses for exclusive
            // spans.
            if (start < end)
                highlight(spannable, start, end, true, context);
        }
        return spannable;
    }

    /**
     * The string resource with value in place of its first "[-value-]", highlighted. A template
     * without the placeholder is returned as it is.
     */
    static SpannableString fillTemplate(int templateResId, String value, boolean coloured, Context context) {
        String template = context.getString(templateResId);
        String shown = value == null ? "" : value;
        // A second placeholder in the template stays in the text as it is.
        int start = template.indexOf(PLACEHOLDER);
        if (start < 0)
            return new SpannableString(template);
        // Example: "ICD-10: [-value-]" with "A00-B99" gives start 8, and the highlight covers 8 to
        // 15.
        SpannableString spannable = new SpannableString(template.substring(0, start) + shown
                + template.substring(start + PLACEHOLDER.length()));
        // An empty value gets no span, because a zero-length exclusive span is refused.
        if (!shown.isEmpty())
            highlight(spannable, start, start + shown.length(), coloured, context);
        return spannable;
    }

    /**
     * Text is always bold; the colour is added only for the enabled variants.
     */
    private static void highlight(SpannableString spannable, int start, int end, boolean coloured, Context context) {
        spannable.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (coloured)
            spannable.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.materialMainColor)), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
}
