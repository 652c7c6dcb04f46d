/*
 * Holds one ad network's settings. The constructor fills defaults plus the app's package name and
 * label, create applies fixed IDs when the running package matches one known package, and
 * updateFromJson then overlays whichever keys a JSON object carries. hasBanner and isAdsName both
 * answer false while appId is empty, whatever else the config holds.
 */
package com.dravarix.ads;

import android.content.Context;
import android.content.pm.PackageInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdConfig {
    public String adsName;
    public String appName;
    public String appLabel;
    public boolean isAlternative;
    public boolean reqPermission;
    public boolean isSplashBar;
    public boolean isDownloadPop;
    public String appId;
    public String splashId;
    public int lapse;
    public String bannerId;
    public String interstitialId;
    public String rewardVideoId;
    /**
     * aimFirst and aimSecond are read as a pair from the two-element "m" array; create sets them
     * to 0 and 100 for the matched package.
     */
    protected int aimSecond;
    protected int aimFirst;

    public AdConfig(Context context, String name) {
        adsName = name;
        appName = "";
        // With a null context, appName stays empty and appLabel stays null, so isAppPackage
        // matches nothing and create keeps every default.
        if (context != null) {
            appName = context.getPackageName();
            appLabel = readAppLabel(context);
        }
        appId = "";
        splashId = "";
        bannerId = "";
        interstitialId = "";
        rewardVideoId = "";
        lapse = 60;
        reqPermission = false;
        isAlternative = true;
        isSplashBar = false;
        isDownloadPop = false;
        aimSecond = 0;
        aimFirst = 0;
    }

    public static AdConfig create(Context context) {
        // The name "mia" is what isAdsName later compares against.
        AdConfig config = new AdConfig(context, "mia");
        // Only an exact package match applies these values; any other package keeps empty IDs, so
        // hasBanner stays false until JSON supplies "A" and "B".
        if (config.isAppPackage("com.dravarix.rhythm")) {
            config.appId = "YOUR_APP_ID";
            config.splashId = "";
            config.bannerId = "YOUR_BANNER_ID";
            config.aimFirst = 0;
            config.aimSecond = 100;
            config.isAlternative = false;
        }
        return config;
    }

    /**
     * Resolves the manifest label resource through the package manager; any failure, such as an
     * unresolvable resource, is logged and yields an empty string.
     */
    private String readAppLabel(Context context) {
        try {
            PackageInfo packinfo = context.getPackageManager().
                    getPackageInfo(context.getPackageName(), 0);
            int labelRes = packinfo.applicationInfo.labelRes;
            return context.getResources().getString(labelRes);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public void updateFromJson(JSONObject object) {
        try {
            if (object.has("m")) {
                JSONArray array = object.getJSONArray("m");
                // The array needs at least two entries; with only one, aimFirst is updated and
                // then getInt(1) throws before aimSecond is set.
                aimFirst = array.getInt(0);
                aimSecond = array.getInt(1);
            }
            if (object.has("o")) {
                isAlternative = object.getBoolean("o");
            }
            if (object.has("p")) {
                reqPermission = object.getBoolean("p");
            }
            if (object.has("b")) {
                isSplashBar = object.getBoolean("b");
            }
            if (object.has("d")) {
                isDownloadPop = object.getBoolean("d");
            }
            if (object.has("l")) {
                appLabel = object.getString("l");
            }
            if (object.has("A")) {
                appId = object.getString("A");
            }
            if (object.has("S")) {
                splashId = object.getString("S");
            }
            if (object.has("L")) {
                lapse = object.getInt("L");
            }
            if (object.has("B")) {
                bannerId = object.getString("B");
            }
            if (object.has("I")) {
                interstitialId = object.getString("I");
            }
            if (object.has("R")) {
                rewardVideoId = object.getString("R");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public boolean isAppIdEmpty() {
        return (null == appId || appId.isEmpty());
    }

    protected boolean isAppPackage(String packageId) {
        // compareTo returning zero means exact string equality with the package ID.
        return (null != appName && appName.compareTo(packageId) == 0);
    }

    public boolean hasBanner() {
        return !isAppIdEmpty() && null != bannerId && !bannerId.isEmpty();
    }

    public boolean isAdsName(String name) {
        return !isAppIdEmpty() && null != adsName && adsName.equals(name);
    }

    @Override
    public String toString() {
        String info = "";
        info += "Print Ads:\r\n";
        info += "adsName:" + adsName + "\r\n";
        info += "appName:" + appName + "\r\n";
        info += "appLabel:" + appLabel + "\r\n";
        info += "isAlternative:" + isAlternative + "\r\n";
        info += "reqPermission:" + reqPermission + "\r\n";
        info += "isSplashBar:" + isSplashBar + "\r\n";
        info += "isDownloadPop:" + isDownloadPop + "\r\n";
        info += "appId:" + appId + "\r\n";
        info += "splashId:" + splashId + "\r\n";
        info += "lapse:" + lapse + "\r\n";
        info += "bannerId:" + bannerId + "\r\n";
        info += "interstitialId:" + interstitialId + "\r\n";
        info += "rewardVideo:" + rewardVideoId + "\r\n";
        info += "aim:" + aimFirst + "," + aimSecond;
        return info;
    }
}
