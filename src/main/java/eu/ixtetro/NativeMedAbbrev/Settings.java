/*
 * Static helpers that save and load string and int values in the private "options"
 * SharedPreferences file. Each call fetches the preferences itself, so the methods can be called
 * in any order without setup. Failures are printed and swallowed, so the loaders fall back to null
 * or the caller's default.
 */
package eu.ixtetro.NativeMedAbbrev;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Support class for getting and saving of the settings to/from SharedPreferences Object.
 */
public class Settings {

    public static final String AdMode = "ad_state";

    /**
     * All four methods share this file name, so a value saved here is read back by the matching
     * loader.
     */
    private static final String xmlSet = "options";

    public static void SaveValue(Context ctx, String key, String value) {
        SharedPreferences prefs;
        try {
            prefs = ctx.getSharedPreferences(xmlSet, ctx.MODE_PRIVATE);
            SharedPreferences.Editor edit = prefs.edit();
            edit.putString(key, value);
            // commit writes to disk before returning, so a following LoadValue sees the new value.
            edit.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String LoadValue(Context ctx, String key) {
        String ret = null;
        SharedPreferences prefs;
        try {
            prefs = ctx.getSharedPreferences(xmlSet, ctx.MODE_PRIVATE);
            // A missing key leaves ret null. A key holding a non-string value makes getString
            // throw, which is caught, so null is returned.
            if (prefs.contains(key)) {
                ret = prefs.getString(key, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    public static void SaveValue(Context ctx, String key, int value) {
        SharedPreferences prefs;
        try {
            prefs = ctx.getSharedPreferences(xmlSet, ctx.MODE_PRIVATE);
            SharedPreferences.Editor edit = prefs.edit();
            edit.putInt(key, value);
            edit.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static int LoadValue(Context ctx, String key, int defVal) {
        int ret = defVal;
        SharedPreferences prefs;
        try {
            prefs = ctx.getSharedPreferences(xmlSet, ctx.MODE_PRIVATE);
            // A missing key, or a value that is not an int, yields defVal.
            if (prefs.contains(key)) {
                ret = prefs.getInt(key, defVal);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }
}
