/*
 * Reads ad settings from stored preferences and an external union config file, then starts the
 * Mimo ad SDK when the selected provider is "mia". init first checks the "ads" preference and
 * stops with a false callback when ads are muted. Otherwise it sets adsStarted, merges the decoded
 * "mia" section of the config into the default AdConfig, sets a per-process WebView data
 * directory, and hands off to initMimoSdk. initMimoSdk turns stored preferences into
 * personalization and custom-controller flags, then the SDK's asynchronous result is stored in
 * initResult and passed to the caller's callback. privacyPolicyVersion is shared state that init
 * fills before initMimoSdk reads it.
 */
package com.dravarix.main;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.webkit.WebView;

import com.miui.zeus.mimo.sdk.MimoCustomController;
import com.miui.zeus.mimo.sdk.MimoLocation;
import com.miui.zeus.mimo.sdk.MimoSdk;
import com.dravarix.ads.AdConfig;
import com.dravarix.ads.AdConfigHolder;
import com.dravarix.utils.FileHelper;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Initializes the advertising SDK based on the union config file and user
 * settings.
 */
public class AdsInitializer {
    /**
     * Set as soon as init gets past the mute check, before the SDK result is known; BannerActivity
     * reads it so it does not start init again.
     */
    public static boolean adsStarted = false;
    /**
     * 0 until the Mimo SDK reports back, then 1 on success or -1 on failure; it stays 0 when the
     * SDK is never initialized.
     */
    public static int initResult = 0;

    /**
     * Filled by init from the "ppv" preference and read by initMimoSdk for the "m" and "l" tokens,
     * so calling initMimoSdk before init leaves it at the empty default.
     */
    private static String privacyPolicyVersion = "";

    /**
     * Entry point: reads the union ads config, checks the active provider, and
     * triggers SDK init.
     */
    public static void init(Context app, final AdsCallback callback) {
        SharedPreferences prefs = FileHelper.getSettingsPrefs(app);

        privacyPolicyVersion = FileHelper.getStringPref(prefs, "ppv", "");
        String ads = FileHelper.getStringPref(prefs, "ads", "");

        // Ads are muted when no ads tokens are set or the mute flag ('M') is present.
        boolean isMuted = (ads.isEmpty() || FileHelper.containsToken(ads, "M"));
        // A muted result reports false right away and leaves adsStarted false, so a later init
        // call can try again.
        if (isMuted) {
            FileHelper.writeLog(app, "ads mute.");
            callback.onResult(false);
            return;
        }

        adsStarted = true;

        // Read union config and extract ads parameters under "mia".
        String configJsonString = FileHelper.readExternalFileText(app, "config", "union");
        // The do/while(false) lets each failed check break straight to the WebView step; a missing
        // or bad config only logs and does not stop init, which then continues with whatever
        // AdConfigHolder already holds.
        do {
            if (configJsonString.isEmpty()) {
                FileHelper.writeLog(app, "config union empty!");
                break;
            }
            String str = FileHelper.getJsonString(configJsonString, "str");
            if (str.isEmpty()) {
                FileHelper.writeLog(app, "union str empty!");
                break;
            }
            try {
                // union 内容需先解码再解析为 JSON
                String decoded = FileHelper.decodeBase64(str);
                JSONTokener jsonParser = new JSONTokener(decoded);
                // A decoded value that is not a JSON object raises ClassCastException, which is
                // caught below together with the parse errors.
                JSONObject object = (JSONObject) jsonParser.nextValue();
                if (object.has("mia")) {
                    // The "mia" section is merged into the object returned by getDefaultConfig,
                    // which is then logged.
                    AdConfig adConfig = AdConfigHolder.getDefaultConfig(app);
                    adConfig.updateFromJson(object.getJSONObject("mia"));
                    FileHelper.writeLog(app, adConfig.toString());
                }
            } catch (JSONException | ClassCastException e) {
                e.printStackTrace();
            }

        } while (false);

        // Give WebView a per-process data directory on Android 9+.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            String processName = getCurrentProcessName(app);
            // Only secondary processes get a suffix, because Android 9 does not allow several
            // processes to share one WebView data directory; the main process keeps the default
            // directory.
            if (!app.getPackageName().equals(processName)) {
                WebView.setDataDirectorySuffix(processName);
            }
        }

        // The provider choice reads the current config after the merge above; only the name "mia"
        // leads to the Mimo SDK, and any other provider gets an immediate false.
        AdConfig adConfig = AdConfigHolder.getConfig(app);
        FileHelper.writeLog(app, "ads curr:" + adConfig.adsName);
        // Mimo init

        if (adConfig.isAdsName("mia")) {
            initMimoSdk(app, callback);
        } else {
            // Not Mimo; report failure so the caller can proceed gracefully.
            callback.onResult(false);
        }
    }

    /**
     * Relies on init having loaded privacyPolicyVersion first; it exits with false when the config
     * has no app id, otherwise the callback fires later from the SDK's InitCallback.
     */
    protected static void initMimoSdk(Context app, final AdsCallback callback) {
        AdConfig adConfig = AdConfigHolder.getConfig(app);
        if (adConfig.isAppIdEmpty()) {
            // Mimo app id missing; report failure early.
            callback.onResult(false);
            return;
        }

        // Personalized ads: default enabled unless user explicitly disabled ('0').
        boolean isPersonalizedEnabled = FileHelper.getStringPref(
                FileHelper.getSettingsPrefs(app), "pa", "")
                .compareTo("0") != 0;
        // Only the exact stored value "0" disables personalization; an empty value or any other
        // value, such as "1", leaves it on.
        MimoSdk.setPersonalizedAdEnabled(isPersonalizedEnabled);

        // Privacy gating maps to Mimo custom controller flags.
        boolean canUseWifiState = FileHelper.containsToken(privacyPolicyVersion, "m");
        boolean alist = FileHelper.containsToken(privacyPolicyVersion, "l");
        // WiFi-state access follows the "m" token in the ppv value, and alist follows the "l"
        // token.
        MimoCustomController controller = createCustomController(
                canUseWifiState, alist);

        // Both branches record the outcome in initResult before notifying the caller, so code that
        // reads initResult inside the callback sees the final value.
        MimoSdk.init(app, controller, new MimoSdk.InitCallback() {
            @Override
            public void success() {
                Logger.debug("initAds onSuccess");
                initResult = 1;
                callback.onResult(true);
            }

            @Override
            public void fail(int code, String msg) {
                Logger.debug("initAds onFailed");
                initResult = -1;
                callback.onResult(false);
            }
        });
    }

    /**
     * Location is always refused: getMimoLocation returns null and isCanUseLocation returns false,
     * while the other two answers are the flags captured when the controller is created.
     */
    private static MimoCustomController createCustomController(boolean canUseWifiState, boolean alist) {
        return new MimoCustomController() {
            @Override
            public boolean isCanUseWifiState() {
                return canUseWifiState;
            }

            @Override
            public MimoLocation getMimoLocation() {
                return null;
            }

            @Override
            public boolean isCanUseLocation() {
                return false;
            }
            @Override
            public boolean alist() {
                return alist;
            }
        };
    }

    /**
     * Scans the running processes for this process's pid; returns null for a null context or when
     * no entry matches.
     */
    private static String getCurrentProcessName(Context context) {
        if (context == null)
            return null;
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo processInfo : manager.getRunningAppProcesses()) {
            if (processInfo.pid == android.os.Process.myPid()) {
                return processInfo.processName;
            }
        }
        return null;
    }
}
