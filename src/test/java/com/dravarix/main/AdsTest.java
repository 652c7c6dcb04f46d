/*
 * Robolectric tests for ad start-up and the banner, driven through BannerActivity.CommC2PInt as
 * the game would call it. Settings go into the shared preferences, and the ad config goes into a
 * "union" file under external storage that init_ads reads. The banner tests idle the main looper
 * before checking the views and their layout params.
 */
package com.dravarix.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContextWrapper;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.util.Base64;

import com.dravarix.ads.AdConfig;
import com.dravarix.ads.AdConfigHolder;
import com.dravarix.utils.FileHelper;
import com.miui.zeus.mimo.sdk.MimoSdk;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    private BannerActivity activity;

    @Before
    public void launch() {
        // The initializer flags, the cached configs and Mimo's controller are static, so they are
        // cleared before each fresh activity. Otherwise one test's start-up would carry into the
        // next.
        AdsInitializer.adsStarted = false;
        AdsInitializer.initResult = 0;
        ReflectionHelpers.setStaticField(AdConfigHolder.class, "config", null);
        ReflectionHelpers.setStaticField(AdConfigHolder.class, "defaultConfig", null);
        MimoSdk.customController = null;
        activity = Robolectric.buildActivity(BannerActivity.class).setup().get();
    }

    private void set(String key, String value) {
        FileHelper.saveStringPref(FileHelper.getSettingsPrefs(activity), key, value);
    }

    private void writeUnion(String text) throws Exception {
        File file = new File(activity.getExternalFilesDir("config"), "union");
        Files.write(file.toPath(), text.getBytes());
    }

    /**
     * Wraps mia as {"mia":...}, Base64-encodes that without line breaks and puts it under "str".
     * For example, union("{}") gives {"str":"<Base64 of {"mia":{}}>"}.
     */
    private static String union(String mia) {
        return "{\"str\":\"" + Base64.encodeToString(("{\"mia\":" + mia + "}").getBytes(), Base64.NO_WRAP) + "\"}";
    }

    @Test
    public void initAdsMutedThenStartedOnce() throws Exception {
        // Both an empty "ads" setting and one with an M token leave ads unstarted, even though the
        // second also holds B.
        for (String ads : new String[]{"", "|B|M|"}) {
            set("ads", ads);
            activity.CommC2PInt("init_ads", 0, "");
            assertFalse(AdsInitializer.adsStarted);
        }
        set("ads", "|B|");
        // With B alone and a union file holding A, the first init starts ads, reports initResult 1
        // and takes the app id from A.
        writeUnion(union("{\"A\":\"app-1\",\"B\":\"ban-1\"}"));
        activity.CommC2PInt("init_ads", 0, "");
        assertTrue(AdsInitializer.adsStarted);
        assertEquals(1, AdsInitializer.initResult);
        assertEquals("app-1", AdConfigHolder.getConfig(activity).appId);
        // initResult is set back to 0 to show that a second init_ads, while adsStarted stays true,
        // does not start again.
        AdsInitializer.initResult = 0;
        activity.CommC2PInt("init_ads", 0, "");
        assertEquals(0, AdsInitializer.initResult);
    }

    @Test
    public void unionConfigMissingEmptyOrBadLeavesNoAppId() throws Exception {
        set("ads", "|B|");
        // Three bad union files are tried in turn: no file written, an object without "str", and
        // "str" holding Base64 of text that is not JSON. Each must still start ads, yet leave
        // initResult 0 and no Mimo controller.
        for (String text : new String[]{null, "{\"other\":1}", "{\"str\":\"" + Base64.encodeToString("{oops".getBytes(), 0) + "\"}"}) {
            if (text != null) {
                writeUnion(text);
            }
            // adsStarted is cleared on each pass so init_ads runs again instead of returning
            // early.
            AdsInitializer.adsStarted = false;
            activity.CommC2PInt("init_ads", 0, "");
            assertTrue(AdsInitializer.adsStarted);
            assertEquals(0, AdsInitializer.initResult);
            assertNull(MimoSdk.customController);
        }
    }

    @Test
    public void personalAndPrivacyTokensReachMimo() throws Exception {
        set("ads", "|B|");
        writeUnion(union("{\"A\":\"app-1\"}"));
        // personal_ads "0" answers 1 and turns personalised ads off for the next init.
        assertEquals(1, activity.CommC2PInt("personal_ads", 0, "0"));
        set("ppv", "|m2|a|");
        // With ppv "|m2|a|", the controller allows Wi-Fi state but denies alist, location and a
        // Mimo location. ppv "|l|" below reverses the Wi-Fi and alist answers.
        activity.CommC2PInt("init_ads", 0, "");
        assertFalse(MimoSdk.personalizedAdEnabled);
        assertTrue(MimoSdk.customController.isCanUseWifiState());
        assertFalse(MimoSdk.customController.alist());
        assertFalse(MimoSdk.customController.isCanUseLocation());
        assertNull(MimoSdk.customController.getMimoLocation());

        assertEquals(1, activity.CommC2PInt("personal_ads", 0, "1"));
        // A value other than "0" or "1" answers 0 and leaves the stored "pa" at "1" from the call
        // before.
        assertEquals(0, activity.CommC2PInt("personal_ads", 0, "yes"));
        assertEquals("1", FileHelper.getStringPref(FileHelper.getSettingsPrefs(activity), "pa", ""));
        set("ppv", "|l|");
        // adsStarted is cleared so a fresh init applies the new ppv and pa.
        AdsInitializer.adsStarted = false;
        activity.CommC2PInt("init_ads", 0, "");
        assertTrue(MimoSdk.personalizedAdEnabled);
        assertFalse(MimoSdk.customController.isCanUseWifiState());
        assertTrue(MimoSdk.customController.alist());
    }

    @Test
    public void adConfigRules() throws Exception {
        // A config created for the test package does not yet report mia as its ad name.
        AdConfig config = AdConfig.create(activity);
        assertFalse(config.isAdsName("mia"));
        // From one JSON, "m" sets the aim pair at the end of toString, lapse reads 60 despite "L"
        // 9, "o" "no" sets isAlternative, and appId stays empty.
        config.updateFromJson(new JSONObject("{\"m\":[4,5],\"L\":9,\"o\":\"no\",\"A\":\"app\"}"));
        assertTrue(config.toString().endsWith("aim:4,5"));
        assertEquals(60, config.lapse);
        assertTrue(config.isAlternative);
        assertEquals("", config.appId);
        // A shorter "m" array replaces only the leading aim values, so [7] over 4,5 gives 7,5.
        config.updateFromJson(new JSONObject("{\"m\":[7],\"A\":\"app\"}"));
        assertTrue(config.toString().endsWith("aim:7,5"));
        // After an update holding "A", the config reports mia as its ad name and no other name.
        config.updateFromJson(new JSONObject("{\"A\":\"app\"}"));
        assertTrue(config.isAdsName("mia"));
        assertFalse(config.isAdsName("other"));
        // hasBanner becomes true only once a JSON gives "B".
        assertFalse(config.hasBanner());
        config.updateFromJson(new JSONObject("{\"B\":\"ban\"}"));
        assertTrue(config.hasBanner());

        // A context reporting the rhythm package gets other defaults with no JSON at all: a
        // banner, not alternative, and aim 0,100.
        AdConfig rhythm = AdConfig.create(new ContextWrapper(activity) {
            @Override
            public String getPackageName() {
                return "com.dravarix.rhythm";
            }
        });
        assertTrue(rhythm.hasBanner());
        assertFalse(rhythm.isAlternative);
        assertTrue(rhythm.toString().endsWith("aim:0,100"));
    }

    @Test
    public void tokensStandBetweenBarsWithOptionalDigits() {
        // A token must stand between bars and may carry trailing digits, so "ab" matches "ab12"
        // but "b" does not. Bars are needed on both sides, so "x|y" holds no x.
        assertTrue(FileHelper.containsToken("|x|ab12|y|", "ab"));
        assertTrue(FileHelper.containsToken("|x|ab12|y|", "x"));
        assertFalse(FileHelper.containsToken("|x|ab12|y|", "b"));
        assertFalse(FileHelper.containsToken("x|y", "x"));
        assertFalse(FileHelper.containsToken("", "x"));
    }

    /**
     * The banner is built on the main looper, so the looper is idled before reading the root's
     * layout params. The result is null when no banner root was made.
     */
    private FrameLayout.LayoutParams createBanner(String json) {
        activity.CommC2PInt("create_banner", 0, json);
        shadowOf(Looper.getMainLooper()).idle();
        return activity.bannerRoot == null ? null : (FrameLayout.LayoutParams) activity.bannerRoot.getLayoutParams();
    }

    @Test
    public void bannerAtBottomShowsHidesAndCloses() {
        set("ads", "|B|C|");
        // On a 1080x1920 screen with no size given, the banner fills the width at 253 high, split
        // into caption 84 and view 169. bm 12.4 becomes bottom margin 12.
        FrameLayout.LayoutParams params = createBanner("{\"sw\":1080,\"sh\":1920,\"bm\":12.4}");
        assertEquals(1080, params.width);
        assertEquals(253, params.height);
        assertEquals(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, params.gravity);
        assertEquals(12, params.bottomMargin);
        View caption = activity.findViewById(R.id.pdg_banner_caption);
        assertEquals(84, caption.getLayoutParams().height);
        assertEquals(View.VISIBLE, caption.getVisibility());
        assertEquals(169, activity.findViewById(R.id.pdg_banner_view).getLayoutParams().height);

        FrameLayout content = activity.findViewById(android.R.id.content);
        // After a second create, the content frame still has two children, so no extra root is
        // added.
        createBanner("{\"sw\":1080,\"sh\":1920}");
        assertEquals(2, content.getChildCount());
        activity.CommC2PInt("hide_banner", 0, "");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.INVISIBLE, activity.bannerRoot.getVisibility());
        activity.CommC2PInt("show_banner", 0, "");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.bannerRoot.getVisibility());
        // The close button empties the banner root but leaves the root itself in place.
        activity.findViewById(R.id.pdg_button_ad_close).performClick();
        assertEquals(0, activity.bannerRoot.getChildCount());
    }

    @Test
    public void bannerAlignAndCaptionRules() {
        set("ads", "|B|C|");
        // aw and ah set the size directly, align "rt" gives top-right, and tm and rm become
        // margins. The per-call "ads" "|B|", which lacks C, hides the caption.
        FrameLayout.LayoutParams params = createBanner(
                "{\"sw\":1080,\"sh\":1920,\"aw\":600,\"ah\":120,\"tm\":5,\"rm\":7,\"align\":\"rt\",\"ads\":\"|B|\"}");
        assertEquals(600, params.width);
        assertEquals(120, params.height);
        assertEquals(Gravity.TOP | Gravity.RIGHT, params.gravity);
        assertEquals(5, params.topMargin);
        assertEquals(7, params.rightMargin);
        assertEquals(View.GONE, activity.findViewById(R.id.pdg_banner_caption).getVisibility());

        // A fresh activity keeps the earlier banner from carrying over; this time the "ads"
        // setting itself lacks C.
        activity = Robolectric.buildActivity(BannerActivity.class).setup().get();
        set("ads", "|B|");
        // align "top" centres horizontally, keeps tm and drops rm to 0.
        params = createBanner("{\"sw\":640,\"sh\":960,\"tm\":3,\"rm\":7,\"align\":\"top\"}");
        assertEquals(Gravity.TOP | Gravity.CENTER_HORIZONTAL, params.gravity);
        assertEquals(3, params.topMargin);
        assertEquals(0, params.rightMargin);
        assertEquals(View.GONE, activity.findViewById(R.id.pdg_banner_caption).getVisibility());

        activity = Robolectric.buildActivity(BannerActivity.class).setup().get();
        set("ads", "|C|");
        // Without B in "ads", no banner root is made, so createBanner gives null.
        assertNull(createBanner("{\"sw\":640,\"sh\":960}"));
    }
}
