/*
 * Checks that launching BannerActivity loads the stored log level into FileHelper and forwards
 * each view intent's URI to Unity as on_scheme_info. Messages to Unity are read back from the log
 * under tag "Unity", which events decodes for this test and the others.
 */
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void launchSendsSchemeAndRestoresLogLevel() throws Exception {
        FileHelper.saveIntPref(FileHelper.getSettingsPrefs(RuntimeEnvironment.getApplication()), "log", 3);
        // logLevel is zeroed first, so reading 3 after launch proves the stored value was loaded.
        FileHelper.logLevel = 0;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("dravarix://open?id=7"));
        ActivityController<BannerActivity> controller = Robolectric.buildActivity(BannerActivity.class, intent).setup();
        assertEquals(3, FileHelper.logLevel);
        // A second URI sent to the running activity must also be forwarded, after the first.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("dravarix://again")));
        assertEquals(Arrays.asList("on_scheme_info=dravarix://open?id=7", "on_scheme_info=dravarix://again"), events());
    }

    /** The events that reached Unity since the last call, as name=data. */
    static List<String> events() throws Exception {
        List<String> events = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            // Every "Unity" line must be a Canvas.OnPlatEvent message. The JSON from the first
            // brace holds name and Base64 data.
            assertTrue(item.msg, item.msg.startsWith("Canvas.OnPlatEvent {"));
            JSONObject event = new JSONObject(item.msg.substring(item.msg.indexOf('{')));
            events.add(event.getString("name") + "=" + new String(Base64.decode(event.getString("data"), Base64.NO_WRAP)));
        }
        ShadowLog.clear();
        return events;
    }
}
