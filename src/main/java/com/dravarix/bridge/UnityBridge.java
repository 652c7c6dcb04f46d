/*
 * Routes string-keyed commands from the game to WeChat sharing and to an OSS URL lookup. Each call
 * returns a small result object that tells the caller whether the key was handled here. init must
 * run before dispatch or fetchOssUrl, because wx_register passes the stored activity to register
 * and fetchOssUrl reads settings through it. The ShareHelper created with the bridge is the one
 * WXEntryActivity later reaches through BridgeHolder. wx_register writes the app id and secret
 * into static ShareHelper fields before registering.
 */
package com.dravarix.bridge;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;

import com.dravarix.utils.FileHelper;
import com.dravarix.wxapi.ShareHelper;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Takes the commands that BannerActivity does not handle itself: WeChat sharing and the OSS URL.
 * Keys it does not know are left unmatched, so the caller hands them on.
 */
public class UnityBridge {
    /**
     * For every command here, code holds nParam. When matched is false, the caller must answer the
     * key itself.
     */
    public static class CodeResult {
        public boolean matched;
        public int code;
    }

    /**
     * url carries defValue unless found is true.
     */
    public static class UrlResult {
        public boolean found;
        public String url;
    }

    protected Activity activity;
    protected ShareHelper shareHelper = new ShareHelper();

    public void init(Activity activity, Handler handler, UnityPlayer unityPlayer) {
        this.activity = activity;
    }

    public ShareHelper getShareHelper() {
        return shareHelper;
    }

    public void onPause() {
    }

    public void onResume() {
    }

    public void forwardActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void releaseWeChat() {
        shareHelper.unregister();
    }

    /**
     * A command that produces no value answers nParam unchanged. A payload that fails to parse
     * leaves its fields as "", and the command still runs with those blanks.
     */
    public CodeResult dispatch(String key, int nParam, String sParam) {
        CodeResult result = new CodeResult();
        // matched starts true and only the final else clears it. Each known key therefore counts
        // as handled, even when its payload fails to parse.
        result.matched = true;
        result.code = nParam;
        if (key.compareTo("wx_register") == 0) {
            String appId = "", secret = "";
            try {
                JSONObject obj = (JSONObject) new JSONTokener(sParam).nextValue();
                // getString throws on the first missing key, so later fields stay blank while
                // earlier ones keep their values. For example, {"appid":"x"} gives appId "x" and
                // secret "".
                appId = obj.getString("appid");
                secret = obj.getString("secret");
            } catch (JSONException ex) {
                FileHelper.logWarning("wx_register", ex);
            }
            // These are written even when parsing failed, so a bad payload replaces any earlier id
            // and secret with blanks before register runs.
            ShareHelper.appId = appId;
            ShareHelper.appSecret = secret;
            shareHelper.register(activity);
        } else if (key.compareTo("wx_share_image") == 0) {
            String path = "", title = "", desc = "", type = "";
            try {
                JSONObject obj = (JSONObject) new JSONTokener(sParam).nextValue();
                // A payload that lacks "type" still shares with path, title and desc filled in,
                // because only the reads after the failing one are skipped.
                path = obj.getString("path");
                title = obj.getString("title");
                desc = obj.getString("desc");
                type = obj.getString("type");
            } catch (JSONException ex) {
                FileHelper.logWarning("wx_share_image", ex);
            }
            shareHelper.shareImage(path, title, desc, type);
        } else if (key.compareTo("wx_share_web") == 0) {
            String url = "", title = "", desc = "", type = "", thumb = "";
            try {
                JSONObject obj = (JSONObject) new JSONTokener(sParam).nextValue();
                url = obj.getString("url");
                title = obj.getString("title");
                desc = obj.getString("desc");
                type = obj.getString("type");
                thumb = obj.getString("thumb");
            } catch (JSONException ex) {
                FileHelper.logWarning("wx_share_web", ex);
            }
            // An empty or unreadable thumbnail file gives null, and the page is sent without one.
            Bitmap thumbBitmap = thumb.isEmpty() ? null : BitmapFactory.decodeFile(thumb);
            shareHelper.shareWebpage(url, title, desc, type, thumbBitmap);
        } else {
            result.matched = false;
        }
        return result;
    }

    /**
     * "get_oss_url" answers the OSS base URL stored as setting "oss_url" followed by strValue.
     * Without a base, or for any other key, nothing is found and the caller answers.
     */
    public UrlResult fetchOssUrl(String key, String defValue, String strValue) {
        UrlResult result = new UrlResult();
        result.found = false;
        // Keeping defValue in url lets the caller answer it unchanged when found stays false.
        result.url = defValue;
        if (key.compareTo("get_oss_url") == 0) {
            String base = FileHelper.getStringPref(FileHelper.getSettingsPrefs(activity), "oss_url", "");
            // An empty stored base counts as absent. For example, base "" with strValue "a.png"
            // stays unfound rather than answering "a.png".
            if (!base.isEmpty()) {
                result.found = true;
                // The two are joined directly, with no separator added, so base "b/" and strValue
                // "x.png" give "b/x.png".
                result.url = base + strValue;
            }
        }
        return result;
    }
}
