package eu.ixtetro.NativeMedAbbrev;

import android.content.Context;
import android.content.pm.PackageManager;

import eu.ixtetro.NativeMedAbbrevLib.R;

/**
 * The class Utils with static methods that act as utilities for other classes, for instance as helping
 * functions.
 */
public class Utils {


    /**
     * Check whether some app specified in parameter is installed on the device.
     */
    public static boolean isPackageInstalled(String packagename, Context context) {
        // Any package that getPackageInfo finds counts as installed; only NameNotFoundException
        // gives false.
        boolean found = true;
        PackageManager pm = context.getPackageManager();

        try {
            pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            found = false;
        }
        return found;
    }

    /**
     * Compare app versions by their first two segments to decide if update is needed
     *
     * @param newLiveVersion the new version available on play store
     * @param openedAppVersion actual version of the opened app
     * @return 1 - updating needed, 0 - nothing to update, -1 - opened version is newer, -8 - wrong argument
     */
    public static int compareAppVersions(String newLiveVersion, String openedAppVersion){

        int result = 1;
        String[] newArray = newLiveVersion.split("\\.");
        String[] openArray = openedAppVersion.split("\\.");

        //test array - whether is filled
        if (newArray.length >= 2 && openArray.length >= 2){

            //compare major segment
            if (Integer.valueOf(newArray[0])<= Integer.valueOf(openArray[0])){

                if (Integer.valueOf(newArray[0])< Integer.valueOf(openArray[0])){
                    result = -1;
                }else if (Integer.valueOf(newArray[1])<= Integer.valueOf(openArray[1])){
                    if (Integer.valueOf(newArray[1])< Integer.valueOf(openArray[1])){
                        result = -1;
                    }else {
                        result = 0;
                    }
                }

            }
        }else {
           result  = -8;
        }

        return result;
    }

    /**
     * Method for resources access of current db version.
     *
     * @param appContext the application context
     * @return string with current version of remote database
     */
    public static String getDBVersionFromResources(Context appContext){

        return appContext.getString(R.string.dbver);
    }

    /**
     * Method for resources access of current ICD db version.
     *
     * @param appcontext the application context
     * @return string with current version of ICD part of remote database
     */
    public static String getICDdbVersionFromResources(Context appcontext){

        return appcontext.getString(R.string.icd_dbver);
    }

    /**
     * Adjust the color got from the colorCode to be without alpha channel. Simply cut the aRGB inserted value.
     *
     * @param colorCode the color code
     * @return the modified color to be RGB instead of ARGB
     */
    public static String removeAlphaChannel(String colorCode){

        String tempString = colorCode.replace("#", "");

        // Only an 8-digit code has its first two digits (the alpha) cut. "#80FF0000" becomes
        // "#FF0000", and other lengths come back unchanged with "#" added.
        if (tempString.length() == 8){

            // The first two items will be always the alpha
            tempString = tempString.substring(2, tempString.length());
        }

        return "#" + tempString;
    }
}
