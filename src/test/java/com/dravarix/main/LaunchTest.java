package com.dravarix.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import com.dravarix.utils.FileHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void launchSendsSchemeAndRestoresLogLevel() throws Exception {
        FileHelper.saveIntPref(FileHelper.getSettingsPrefs(RuntimeEnvironment.getApplication()), "log", 3);
        FileHelper.logLevel = 0;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("dravarix://open?id=7"));
        ActivityController<BannerActivity> controller = Robolectric.buildActivity(BannerActivity.class, intent).setup();
        assertEquals(3, FileHelper.logLevel);
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("dravarix://again")));
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Unity");
        assertEquals(2, logs.size());
        assertEquals("dravarix://open?id=7", eventData(logs.get(0).msg, "on_scheme_info"));
        assertEquals("dravarix://again", eventData(logs.get(1).msg, "on_scheme_info"));
    }

    static String eventData(String unityMessage, String name) throws Exception {
        assertTrue(unityMessage, unityMessage.startsWith("Canvas.OnPlatEvent "));
        JSONObject event = new JSONObject(unityMessage.substring("Canvas.OnPlatEvent ".length()));
        assertEquals(name, event.getString("name"));
        return new String(Base64.decode(event.getString("data"), Base64.NO_WRAP));
    }
}
