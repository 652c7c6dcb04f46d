/*
 * Checks the WeChat sharing path that the game reaches through BannerActivity's CommC2PInt and
 * CommC2PStr calls. Before each test the shared BridgeHolder singleton is reset, a fresh activity
 * registers the app id, and the share helper's IWXAPI is replaced by a proxy that records each
 * sendReq into the sent list. Tests then inspect those requests: the scene, title and media type,
 * the thumbnail byte limit, and what happens when an image or thumbnail file is missing.
 * WXEntryActivity's toasts for each answer code and the oss_url setting are checked separately.
 */
package com.dravarix.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.dravarix.bridge.BridgeHolder;
import com.dravarix.main.BannerActivity;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * NATIVE graphics mode gives bitmaps real pixels and real encoded bytes, which the thumbnail size
 * assertions depend on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WeChatShareTest {
    private BannerActivity activity;
    /**
     * JUnit creates a new instance per test, so this list starts empty in each test; entries
     * follow the order of sendReq calls.
     */
    private final List<SendMessageToWX.Req> sent = new ArrayList<>();

    @Before
    public void registerWithWeChatReplaced() {
        // The bridge outlives each test's activity, which is never destroyed to release it.
        ReflectionHelpers.setStaticField(BridgeHolder.class, "instance", null);
        activity = Robolectric.buildActivity(BannerActivity.class).setup().get();
        // The register call must answer with its int argument (7 here); it stores appid and secret
        // in ShareHelper's static fields.
        assertEquals(7, activity.CommC2PInt("wx_register", 7, "{\"appid\":\"wx42\",\"secret\":\"s\"}"));
        assertEquals("wx42", ShareHelper.appId);
        assertEquals("s", ShareHelper.appSecret);
        // WeChat is not installed on the host: the SDK's boundary records what would be sent.
        BridgeHolder.getInstance().getShareHelper().wxApi = (IWXAPI) Proxy.newProxyInstance(
                IWXAPI.class.getClassLoader(), new Class<?>[]{IWXAPI.class}, (proxy, method, args) -> {
                    // Only sendReq is recorded; every method, sendReq included, answers true.
                    if (method.getName().equals("sendReq")) {
                        sent.add((SendMessageToWX.Req) args[0]);
                    }
                    return true;
                });
    }

    private String writeImage(int width, int height) throws Exception {
        // Noise, so that the thumbnail needs more than one quality step to fit.
        Random random = new Random(1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                // ORing in 0xFF000000 forces full alpha, so every pixel is opaque.
                bitmap.setPixel(x, y, 0xFF000000 | random.nextInt());
            }
        }
        // Each call reuses the same cache file, so a later image replaces the earlier one.
        File file = new File(activity.getCacheDir(), "shot.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getAbsolutePath();
    }

    @Test
    public void shareImageSendsOneRequestWithSmallThumbnail() throws Exception {
        String path = writeImage(600, 400);
        activity.CommC2PInt("wx_share_image", 0,
                "{\"path\":\"" + path + "\",\"title\":\"T\",\"desc\":\"D\",\"type\":\"WXSceneTimeline\"}");
        // One share call must produce exactly one request.
        assertEquals(1, sent.size());
        SendMessageToWX.Req req = sent.get(0);
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
        assertEquals("T", req.message.title);
        assertEquals("D", req.message.description);
        assertTrue(req.message.mediaObject instanceof WXImageObject);
        // The thumbnail must be non-empty and at most 32 * 1024 = 32768 bytes.
        assertTrue(req.message.thumbData.length > 0 && req.message.thumbData.length <= 32 * 1024);

        // A missing image file sends nothing and throws nothing to the caller, so the count stays
        // at 1.
        activity.CommC2PInt("wx_share_image", 0,
                "{\"path\":\"/no/such.png\",\"title\":\"T\",\"desc\":\"D\",\"type\":\"WXSceneTimeline\"}");
        assertEquals(1, sent.size());

        // Already thumbnail-sized: scaling hands back the same bitmap.
        path = writeImage(150, 150);
        activity.CommC2PInt("wx_share_image", 0,
                "{\"path\":\"" + path + "\",\"title\":\"T\",\"desc\":\"D\",\"type\":\"session\"}");
        // The type "session" is accepted like the WXScene names; the next test shows it maps to
        // WXSceneSession.
        assertEquals(2, sent.size());
        assertTrue(sent.get(1).message.thumbData.length > 0);
    }

    @Test
    public void shareWebPageWithAndWithoutThumbnail() throws Exception {
        String thumb = writeImage(300, 300);
        activity.CommC2PInt("wx_share_web", 0, "{\"url\":\"https://a.b/c\",\"title\":\"T\",\"desc\":\"D\","
                + "\"type\":\"session\",\"thumb\":\"" + thumb + "\"}");
        activity.CommC2PInt("wx_share_web", 0, "{\"url\":\"https://a.b/d\",\"title\":\"T\",\"desc\":\"D\","
                + "\"type\":\"WXSceneTimeline\",\"thumb\":\"/no/such.png\"}");
        // Both web shares are sent: a missing thumbnail file does not stop the request.
        assertEquals(2, sent.size());
        assertEquals(SendMessageToWX.Req.WXSceneSession, sent.get(0).scene);
        assertEquals("https://a.b/c", ((WXWebpageObject) sent.get(0).message.mediaObject).webpageUrl);
        assertTrue(sent.get(0).message.thumbData.length <= 32 * 1024);
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, sent.get(1).scene);
        // With the thumbnail file missing, thumbData is left null rather than empty.
        assertNull(sent.get(1).message.thumbData);
    }

    @Test
    public void weChatAnswerShowsToast() {
        // The activity is built without any WeChat intent, and onResp is called by hand to stand
        // in for WeChat's answer.
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class).setup().get();
        // Each answer code has its own text; the failure text ends with the numeric code, -3 for
        // ERR_SENT_FAILED.
        String[] expected = {"分享完成", "分享取消", "分享错误:-3"};
        int[] codes = {BaseResp.ErrCode.ERR_OK, BaseResp.ErrCode.ERR_USER_CANCEL, BaseResp.ErrCode.ERR_SENT_FAILED};
        for (int i = 0; i < codes.length; i++) {
            SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
            resp.errCode = codes[i];
            entry.onResp(resp);
            assertEquals(expected[i], ShadowToast.getTextOfLatestToast());
        }
        // After handling the answers the entry activity has finished itself.
        assertTrue(entry.isFinishing());
    }

    @Test
    public void ossUrlFromSettingElseParentAnswers() {
        // Without an oss_url setting, the default argument comes back unchanged.
        assertEquals("def", activity.CommC2PStr("get_oss_url", "def", "a.png"));
        activity.CommC2PInt("set_config", 0, "{\"key\":\"oss_url\",\"val\":\"https://oss.x/\"}");
        // The setting is put directly before the text argument with nothing inserted, so any
        // separating slash must be in the setting.
        assertEquals("https://oss.x/a.png", activity.CommC2PStr("get_oss_url", "def", "a.png"));
        assertEquals("com.dravarix", activity.CommC2PStr("get_appid", "def", ""));
        // These keys ignore the defaults given: get_appid answers with the package name and
        // get_version_number with 1.
        assertEquals(1, activity.CommC2PInt("get_version_number", 0, ""));
    }
}
