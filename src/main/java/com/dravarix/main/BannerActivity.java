/*
 * Android activity that places a banner layout over its content and answers ad and other commands
 * sent through CommC2PInt and CommC2PStr. Ad keys are handled here: init_ads starts
 * AdsInitializer, create_banner builds the banner on the main thread, show and hide toggle its
 * visibility, and personal_ads saves the personalization choice. Every other key goes to
 * BridgeHolder and then to the parent class. Lifecycle events and activity results are forwarded
 * to the BridgeHolder singleton, which onCreate initializes with the activity's handler and
 * player. Banner state lives in bannerRoot, bannerView and logoView, which createBanner fills when
 * requestBanner posts it through mainHandler.
 */
package com.dravarix.main;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dravarix.bridge.BridgeHolder;
import com.dravarix.bridge.UnityBridge;
import com.dravarix.utils.AppActivity;
import com.dravarix.utils.FileHelper;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Ad-capable activity.
 * Owns the banner lifecycle, while delegating other commands and lifecycle
 * callbacks to {@link BridgeHolder}.
 */
public class BannerActivity extends AppActivity {

    /**
     * Holds the banner's ad area (pdg_banner_view) after createBanner; it is null until then.
     */
    protected LinearLayout bannerView;
    /**
     * Root of the inflated banner layout, and a non-null value is what marks the banner as
     * created. removeBanner empties it without clearing the field, so a later create_banner does
     * not rebuild it.
     */
    protected LinearLayout bannerRoot;
    protected ImageView logoView;

    /**
     * Set in onCreate from whether the "ads" preference holds the "D" token.
     */
    protected boolean bannerFlag = false;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        BridgeHolder.getInstance().forwardActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState); // Call parent implementation
        bannerFlag = FileHelper.containsToken(
                FileHelper.getStringPref(FileHelper.getSettingsPrefs(this), "ads", ""), "D");
        BridgeHolder.getInstance().init(this, mainHandler, mUnityPlayer);
    }

    @Override
    protected void onPause() {
        BridgeHolder.getInstance().onPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        BridgeHolder.getInstance().onResume();
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        BridgeHolder.getInstance().releaseWeChat();
    }

    @Override
    public void fini() {
        super.fini();
    }

    /**
     * The outer null check skips posting when a banner already exists. The check inside the
     * Runnable repeats it because several posts can queue up before the first one builds the
     * banner. Returns 0 at once, and creation is skipped later if the "B" token is absent from the
     * "ads" preference.
     */
    protected int requestBanner(final String params) {
        if (bannerRoot == null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (bannerRoot != null) return; // Avoid creating banner multiple times
                    if (!isAdEnabled("B")) return; // "B" represents banner ad switch in "ads" string
                    createBanner(params);
                    onBannerCreated();
                }
            });
        }
        return 0;
    }

    protected int loadInterstitial() {

        return 0;
    }

    protected int loadRewardVideo(String adId) {

        return 0;
    }

    /**
     * Calls made before a banner exists do nothing and still return 0; the visibility change
     * itself runs on the main thread.
     */
    protected int showBanner() {
        if (bannerRoot != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    bannerRoot.setVisibility(View.VISIBLE);
                }
            });
        }
        return 0;
    }

    protected int hideBanner() {
        if (bannerRoot != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // INVISIBLE rather than GONE keeps the banner's space in the layout.
                    bannerRoot.setVisibility(View.INVISIBLE);
                }
            });
        }
        return 0;
    }

    protected boolean isAdEnabled(String token) {
        return FileHelper.containsToken(
                FileHelper.getStringPref(FileHelper.getSettingsPrefs(this), "ads", ""), token);
    }

    /**
     * Expects params to be a JSON object with sw and sh; the other keys are optional. If parsing
     * fails, fields read before the failure keep their values, the rest keep their zero or empty
     * defaults, and the banner is still built.
     */
    protected void createBanner(String params) {
        // Parse initial parameters
        float screenWidth = 0; // Screen width
        float screenHeight = 0; // Screen height
        float bannerWidth = 0; // Banner display window width
        float bannerHeight = 0; // Banner display window height
        float bottomMargin = 0; // Distance from bottom of screen
        float topMargin = 0; // Distance from top of screen
        float rightMargin = 0; // Distance from right of screen
        String align = ""; // Alignment type
        String ads = ""; // Banner type

        try {
            JSONTokener jsonParser = new JSONTokener(params);
            JSONObject ad = (JSONObject) jsonParser.nextValue();
            // sw and sh are required: if either is missing, an exception ends parsing and the
            // later keys stay unread.
            screenWidth = (float) ad.getDouble("sw");
            screenHeight = (float) ad.getDouble("sh");
            if (ad.has("aw"))
                bannerWidth = (float) ad.getDouble("aw");
            if (ad.has("ah"))
                bannerHeight = (float) ad.getDouble("ah");
            if (ad.has("bm"))
                bottomMargin = (float) ad.getDouble("bm");
            if (ad.has("tm"))
                topMargin = (float) ad.getDouble("tm");
            if (ad.has("rm"))
                rightMargin = (float) ad.getDouble("rm");
            if (ad.has("align"))
                align = ad.getString("align");
            if (ad.has("ads"))
                ads = ad.getString("ads");
        } catch (JSONException e) {
            FileHelper.logWarning("createBanner", e);
        }

        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        LinearLayout content = (LinearLayout) inflater.inflate(R.layout.layout_banner, null);

        // If either aw or ah is missing or zero, both are recomputed from sw. For example, sw 1080
        // gives an ad height of round(1080 / 6.40) = 169 and a window height of 169 * 1.50 =
        // 253.5, which is truncated to 253 below.
        if (bannerWidth == 0 || bannerHeight == 0) {
            // Calculate display window size according to ratio
            bannerWidth = screenWidth;
            float adHeight = Math.round(bannerWidth / 6.40f);

            bannerHeight = adHeight * 1.50f;
        }

        FrameLayout.LayoutParams bannerParams = new FrameLayout.LayoutParams((int) bannerWidth, (int) bannerHeight);

        // Align "rt" pins the banner top-right using tm and rm, "top" centers it at the top using
        // tm, and any other value, including the empty default, centers it at the bottom using bm.
        // The content gravity follows the same edge.
        if (align.compareTo("rt") == 0) {
            bannerParams.gravity = Gravity.TOP | Gravity.RIGHT;
            bannerParams.topMargin = Math.round(topMargin);
            bannerParams.rightMargin = Math.round(rightMargin);
            content.setGravity(Gravity.TOP);
        } else if (align.compareTo("top") == 0) {
            bannerParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            bannerParams.topMargin = Math.round(topMargin);
            content.setGravity(Gravity.TOP);
        } else {
            bannerParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            bannerParams.bottomMargin = Math.round(bottomMargin);
            content.setGravity(Gravity.BOTTOM);
        }

        // The banner is added on top of the existing content rather than replacing it.
        addContentView(content, bannerParams);

        Button closeAd = content.findViewById(R.id.pdg_button_ad_close);
        // The close button is optional in the layout; tapping it empties the banner through
        // removeBanner.
        if (closeAd != null) {
            closeAd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    removeBanner();
                }
            });
        }
        // Banner caption area
        View caption = content.findViewById(R.id.pdg_banner_caption);
        ViewGroup.LayoutParams lp = caption.getLayoutParams();
        lp.width = (int) bannerWidth;
        // The caption height is half the ad height. For width 1080 that is (int)(169 * 0.5) = 84,
        // so the caption plus the ad area (84 + 169) roughly fill the computed window height of
        // 253.
        lp.height = (int) (Math.round(bannerWidth / 6.40f) * 0.5f);
        caption.setLayoutParams(lp);
        boolean isShow = isAdEnabled("C"); // "C" represents banner caption switch in "ads" string
        // A non-empty per-call ads value overrides the stored "C" switch, so "ads":"B" hides the
        // caption even when the preference enables it.
        if (!ads.isEmpty()) {
            isShow = FileHelper.containsToken(ads, "C");
        }
        if (isShow) {
            caption.setVisibility(View.VISIBLE);
        } else {
            caption.setVisibility(View.GONE);
        }
        // Banner ad area
        LinearLayout adLayout = content.findViewById(R.id.pdg_banner_view);
        lp = adLayout.getLayoutParams();
        lp.width = (int) bannerWidth;
        // The ad area height uses the same width / 6.40 ratio and ignores any explicit ah, which
        // sizes only the outer window.
        lp.height = Math.round(bannerWidth / 6.40f);
        adLayout.setLayoutParams(lp);
        adLayout.setVisibility(View.VISIBLE);


        logoView = content.findViewById(R.id.pdg_imageview_logo);
        bannerView = adLayout;
        // bannerRoot is assigned last, so the duplicate-creation checks see a banner only after it
        // is fully built and added.
        bannerRoot = content;
    }

    protected void removeBanner() {
        if (bannerRoot != null) {
            bannerRoot.removeAllViews();
        }

    }

    /**
     * Hook run on the main thread right after createBanner when requestBanner creates the banner;
     * it is empty here, and subclasses may override it to act on the new banner.
     */
    protected void onBannerCreated() {
    }

    /**
     * Handles ad commands; other keys are dispatched through {@link BridgeHolder}.
     */
    @Override
    public int CommC2PInt(String key, int nParam, String sParam) {
        // Ad keys are matched here before the bridge is consulted.
        if (key.compareTo("init_ads") == 0) {
            // init_ads is skipped once AdsInitializer has passed its mute check. The callback
            // ignores the result, and this branch does not return, so the key still reaches the
            // bridge dispatch below.
            if (!AdsInitializer.adsStarted) {
                AdsInitializer.init(getApplicationContext(), new AdsCallback() {
                    @Override
                    public void onResult(boolean success) {

                    }
                });
            }
        } else if (key.compareTo("show_banner") == 0) {
            return showBanner();
        } else if (key.compareTo("hide_banner") == 0) {
            return hideBanner();
        } else if (key.compareTo("create_banner") == 0) {
            return requestBanner(sParam);
        } else if (key.compareTo("load_and_show_interstitial") == 0) {
            return loadInterstitial();
        } else if (key.compareTo("load_reward_video") == 0) {
            return loadRewardVideo(sParam);
        } else if (key.compareTo("personal_ads") == 0) {
            // Only "1" or "0" is stored under "pa" and returns 1; any other value saves nothing
            // and returns 0. initMimoSdk reads this value the next time it runs.
            boolean result = sParam.compareTo("1") == 0 || sParam.compareTo("0") == 0;
            if (result) {
                SharedPreferences prefs = FileHelper.getSettingsPrefs(this);
                FileHelper.saveStringPref(prefs, "pa", sParam);
            }
            return result ? 1 : 0;
        }
        UnityBridge.CodeResult result = BridgeHolder.getInstance()
                .dispatch(key, nParam, sParam);
        // Keys the bridge does not match fall back to the parent's handling.
        if (result.matched) return result.code;
        return super.CommC2PInt(key, nParam, sParam);
    }

    @Override
    public String CommC2PStr(String key, String sParam, String sParam2) {
        // String commands go only to the bridge's fetchOssUrl lookup; when it finds nothing, the
        // parent handles the key.
        UnityBridge.UrlResult urlResult = BridgeHolder.getInstance()
                .fetchOssUrl(key, sParam, sParam2);
        if (urlResult.found) return urlResult.url;
        return super.CommC2PStr(key, sParam, sParam2);
    }
}
