/*
 * Drives the remaining CommC2PInt and CommC2PStr commands of BannerActivity against Robolectric's
 * system services. It checks the answers, the stored settings, the started intents and the events
 * sent back to Unity. call idles the main looper after each command, so posted work has finished
 * before the asserts. Sound loads go through AssetSoundPoolShadow. Native graphics mode lets real
 * bitmaps be compressed and decoded.
 */
package com.dravarix.main;

import static com.dravarix.main.LaunchTest.events;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;

import com.dravarix.utils.FileHelper;
import com.dravarix.utils.SoundManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AssetSoundPoolShadow.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NativeCallTest {
    private BannerActivity activity;

    @Before
    public void launch() throws Exception {
        // SoundManager keeps a static instance, so it is cleared to make each test load sounds
        // from scratch.
        ReflectionHelpers.setStaticField(SoundManager.class, "instance", null);
        activity = Robolectric.buildActivity(BannerActivity.class).setup().get();
        // Drains the events sent during launch, so asserts see only what the test itself causes.
        events();
    }

    private int call(String key, int nParam, String sParam) {
        int result = activity.CommC2PInt(key, nParam, sParam);
        shadowOf(Looper.getMainLooper()).idle();
        return result;
    }

    private String query(String key, String sParam) {
        return activity.CommC2PStr(key, "def", sParam);
    }

    /**
     * Creates any missing parent folders, writes the text and returns the file.
     */
    private static File write(File dir, String name, String text) throws Exception {
        File file = new File(dir, name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes());
        return file;
    }

    /**
     * Overrides fini so exit_app can be checked by recording only that it was called.
     */
    public static class FinishRecorder extends BannerActivity {
        boolean finished;

        @Override
        public void fini() {
            finished = true;
        }
    }

    @Test
    public void exitAppFinishRunsFiniAndFinishes() {
        FinishRecorder recorder = Robolectric.buildActivity(FinishRecorder.class).setup().get();
        // exit_app with "finish" answers 0 at once. fini and finishing happen only after the
        // looper runs.
        assertEquals(0, recorder.CommC2PInt("exit_app", 5, "finish"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(recorder.finished);
        assertTrue(recorder.isFinishing());
    }

    @Test
    public void versionAndAppIdFromManifest() {
        // These come from the test build's manifest: version code 1, version name "1.0" and the
        // package name.
        assertEquals(1, call("get_version_number", 0, ""));
        assertEquals("1.0", query("get_version_string", ""));
        assertEquals("com.dravarix", query("get_appid", ""));
    }

    @Test
    public void settingsKeptAsStrings() {
        // Values are stored as strings. get_config as an int parses them and falls back to nParam
        // when they do not parse, so "abc" gives -1.
        call("set_config", 0, "{\"key\":\"n\",\"val\":\"42\"}");
        call("set_config", 0, "{\"key\":\"w\",\"val\":\"abc\"}");
        // An empty key, an empty value and a payload that does not parse store nothing, as the key
        // list below shows only n and w.
        call("set_config", 0, "{\"key\":\"\",\"val\":\"1\"}");
        call("set_config", 0, "{\"key\":\"b\",\"val\":\"\"}");
        call("set_config", 0, "{oops");
        assertEquals(42, call("get_config", -1, "n"));
        assertEquals("42", query("get_config", "n"));
        assertEquals(-1, call("get_config", -1, "w"));
        assertEquals("abc", query("get_config", "w"));
        // A missing key answers nParam as an int but "" as a string, not the "def" default.
        assertEquals(-1, call("get_config", -1, "missing"));
        assertEquals("", query("get_config", "missing"));
        assertEquals(Arrays.asList("n", "w"), FileHelper.getSettingsPrefs(activity).getAll().keySet().stream().sorted().toList());
        // set_ad_type and set_ad_param store their raw sParam under ad_type and ad_param, which
        // get_config reads back.
        call("set_ad_type", 0, "mia");
        call("set_ad_param", 0, "{\"gap\":3}");
        assertEquals("mia", query("get_config", "ad_type"));
        assertEquals("{\"gap\":3}", query("get_config", "ad_param"));
    }

    @Test
    public void playMediaOpensViewerThroughFileProvider() throws Exception {
        File file = write(activity.getExternalFilesDir("shots"), "a.txt", "hello");
        // play_media answers 1 and starts a viewer for a FileProvider content URI with read
        // permission granted, so the viewer can open a file private to the app.
        assertEquals(1, call("play_media", 0, "{\"path\":\"" + file + "\",\"filter\":\"text/plain\"}"));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("text/plain", intent.getType());
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, intent.getFlags());
        assertEquals("com.dravarix.app.fileprovider", intent.getData().getAuthority());
        // Reading through the resolver proves the URI maps back to the written file.
        assertEquals("hello", new String(activity.getContentResolver().openInputStream(intent.getData()).readAllBytes()));
        // A missing file or an empty MIME filter answers -1.
        assertEquals(-1, call("play_media", 0, "{\"path\":\"/no/such.txt\",\"filter\":\"text/plain\"}"));
        assertEquals(-1, call("play_media", 0, "{\"path\":\"" + file + "\",\"filter\":\"\"}"));
    }

    @Test
    public void mediaCopiedIntoPublicFolder() throws Exception {
        // The query gives pub/main/sub under public storage and creates that folder.
        String dir = query("get_external_storage_path", "{\"main\":\"Game\",\"sub\":\"shots\",\"pub\":\"Pictures\"}");
        assertTrue(dir, dir.endsWith("Pictures/Game/shots") && new File(dir).isDirectory());
        String media = "{\"main\":\"Game\",\"sub\":\"shots\",\"fname\":\"b.txt\",\"pub\":\"Pictures\"";
        // has_media answers 0 before the file exists, not nParam 9.
        assertEquals(0, call("has_media", 9, media + "}"));
        File source = write(activity.getCacheDir(), "a.txt", "data");
        // save_media copies path into pub/main/sub under fname and answers 1. A missing source
        // answers 0.
        assertEquals(1, call("save_media", 9, media + ",\"path\":\"" + source + "\",\"scan\":true}"));
        assertEquals("data", new String(Files.readAllBytes(new File(dir, "b.txt").toPath())));
        assertEquals(1, call("has_media", 9, media + "}"));
        assertEquals(0, call("save_media", 9, media + ",\"path\":\"/no/such.txt\"}"));
    }

    @Test
    public void insertAlbumAddsImageToGallery() throws Exception {
        File png = new File(activity.getCacheDir(), "p.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // desc travels Base64-encoded.
        String desc = Base64.encodeToString("a day".getBytes(), Base64.NO_WRAP);
        assertEquals(1, call("insert_album", 0, "{\"path\":\"" + png + "\",\"fname\":\"p\",\"desc\":\"" + desc + "\"}"));
        // The first insert the shadow resolver recorded carries fname as the display name.
        ContentValues values = shadowOf(activity.getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertEquals("p", values.getAsString(MediaStore.Images.Media.DISPLAY_NAME));
        // A missing image answers -3.
        assertEquals(-3, call("insert_album", 0, "{\"path\":\"/no/such.png\",\"fname\":\"p\",\"desc\":\"\"}"));
    }

    @Test
    public void fileCanModifyTruncates() throws Exception {
        File file = write(activity.getCacheDir(), "a.txt", "data");
        // An existing file answers 1 and is cut to zero length. A missing file answers 0.
        assertEquals(1, call("file_can_modify", 9, file.getPath()));
        assertEquals(0, file.length());
        assertEquals(0, call("file_can_modify", 9, "/no/such.txt"));
    }

    @Test
    public void permissionsAndNetworkFromSystem() {
        // The answers follow the shadow application's granted permissions, not nParam.
        assertEquals(0, call("check_permission", 9, "android.permission.CAMERA"));
        shadowOf(activity.getApplication()).grantPermissions("android.permission.CAMERA");
        assertEquals(1, call("check_permission", 9, "android.permission.CAMERA"));
        // The shadow records the system permission request, and its first entry is the one asked
        // for.
        call("request_permission", 0, "android.permission.RECORD_AUDIO");
        assertEquals("android.permission.RECORD_AUDIO", shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(1, call("is_network_enable", 9, ""));
        // With no active network info, is_network_enable answers 0.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals(0, call("is_network_enable", 9, ""));
    }

    /**
     * Starts pick_album with extra, checks that it asked for ACTION_PICK under request code 1352,
     * then returns resultCode with uri as the picked data.
     */
    private void pick(String extra, int resultCode, String uri) {
        call("pick_album", 0, extra);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, started.intent.getAction());
        assertEquals(1352, started.requestCode);
        shadowOf(activity).receiveResult(started.intent, resultCode, new Intent().setData(Uri.parse(uri)));
    }

    @Test
    public void pickedAlbumPathReachesGame() throws Exception {
        File photo = write(Environment.getExternalStorageDirectory(), "DCIM/p.jpg", "jpg");
        // A gallery provider URI whose path after "root" is the file's path resolves to that file.
        pick("", Activity.RESULT_OK, "content://com.android.gallery3d.provider/root" + photo);
        assertEquals(Collections.singletonList("resp_pick_album=" + photo), events());
        // A cancelled pick sends no event.
        pick("", Activity.RESULT_CANCELED, "content://com.android.gallery3d.provider/root" + photo);
        assertEquals(Collections.emptyList(), events());
        // With extra set, a document URI for primary DCIM/p.jpg resolves under external storage.
        // The event then carries path and extra, each Base64-encoded, in JSON.
        pick("level=3", Activity.RESULT_OK, "content://com.android.externalstorage.documents/document/primary%3ADCIM%2Fp.jpg");
        List<String> events = events();
        assertEquals(1, events.size());
        assertTrue(events.get(0).startsWith("resp_pick_album_extra="));
        JSONObject data = new JSONObject(events.get(0).substring("resp_pick_album_extra=".length()));
        assertEquals(photo.getPath(), FileHelper.decodeBase64(data.getString("path")));
        assertEquals("level=3", FileHelper.decodeBase64(data.getString("data")));
        // A downloads document URI that gives no path sends nothing.
        pick("", Activity.RESULT_OK, "content://com.android.providers.downloads.documents/document/msf%3A12");
        assertEquals(Collections.emptyList(), events());
    }

    /** The host's MediaStore: a row per URI, and a request answered with a confirmation to launch. */
    public static class MediaProvider extends ContentProvider {
        /**
         * The URI the last call asked about; the test clears it before each request.
         */
        static Uri requested;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            // Answers "42" when the projection asks for _id and "/picked" plus the URI path
            // otherwise, so one provider serves both id lookups and path lookups.
            cursor.addRow(new Object[]{projection[0].equals("_id") ? "42" : "/picked" + uri.getPath()});
            return cursor;
        }

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // Records the first clip item's URI and answers a PendingIntent under "result", which
            // the write and delete requests then launch.
            requested = ((ClipData) extras.getParcelable("clip_data")).getItemAt(0).getUri();
            Bundle result = new Bundle();
            result.putParcelable("result", PendingIntent.getActivity(getContext(), 0, new Intent(method), PendingIntent.FLAG_IMMUTABLE));
            return result;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void pickedContentPathReachesGame() throws Exception {
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        call("get_content", 0, "image/*");
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, started.intent.getAction());
        assertEquals("image/*", started.intent.getType());
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/a.png")));
        // The picked URI resolves through the provider's query to /picked/a.png.
        assertEquals(Collections.singletonList("resp_get_content=/picked/a.png"), events());
        call("get_content", 0, "image/*");
        started = shadowOf(activity).getNextStartedActivityForResult();
        // A URI with no provider behind it sends no event.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://nowhere/a.png")));
        assertEquals(Collections.emptyList(), events());
        // The same media URI returned to pick_album sends nothing and shows a failure toast
        // instead.
        pick("", Activity.RESULT_OK, "content://media/a.png");
        assertEquals(Collections.emptyList(), events());
        assertEquals("打开文件失败!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void uriWriteAndDeleteRequestsLaunchSystemDialog() {
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        // Write and delete requests use request codes 1355 and 1356.
        int[] codes = {1355, 1356};
        String[] keys = {"uri_write_request", "uri_delete_request"};
        for (int i = 0; i < keys.length; i++) {
            MediaProvider.requested = null;
            // The file path is looked up to media id 42, and the request is made for that item's
            // URI under external images.
            assertEquals(1, call(keys[i], 9, "/sdcard/DCIM/p.jpg"));
            assertEquals(codes[i], shadowOf(activity).getLastIntentSenderRequest().requestCode);
            assertEquals(Uri.parse("content://media/external/images/media/42"), MediaProvider.requested);
        }
    }

    @Test
    public void openUrlStartsViewer() {
        // open_url answers 1 and starts a viewer with the given URL as its data.
        assertEquals(1, call("open_url", 0, "https://example.com/p"));
        assertEquals("https://example.com/p", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void logLevelBitsChooseLogcatAndFile() throws Exception {
        // set_log_opt stores the level as "log". The asserts show that bit 2 sends write_log lines
        // to the file and bit 1 sends them to logcat under "GSDKs".
        call("set_log_opt", 0, "2");
        assertEquals(2, FileHelper.getIntPref(FileHelper.getSettingsPrefs(activity), "log", 0));
        call("write_log", 0, "one");
        call("write_log", 0, "two");
        call("set_log_opt", 0, "1");
        call("write_log", 0, "three");
        File log = new File(activity.getExternalFilesDir("log"), "app.log");
        List<String> lines = Files.readAllLines(log.toPath());
        assertEquals(2, lines.size());
        // Each file line starts with a bracketed month-day time stamp with milliseconds.
        assertTrue(lines.get(0), lines.get(0).matches("\\[\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3}\\]one"));
        List<String> logcat = ShadowLog.getLogsForTag("GSDKs").stream().map(item -> item.msg).toList();
        assertTrue(logcat.contains("three"));
        assertFalse(logcat.contains("one"));
        call("set_log_opt", 0, "3");
        // With level 3, clear_log empties the file and then writes one line recording the clear.
        call("clear_log", 0, "");
        lines = Files.readAllLines(log.toPath());
        assertEquals(1, lines.size());
        assertTrue(lines.get(0).endsWith("]清空日志"));
    }

    @Test
    public void guidLanguageAndMemoryQueries() throws Exception {
        // new_guid answers a canonical UUID string, a different one on each call.
        String guid = query("new_guid", "");
        assertEquals(guid, UUID.fromString(guid).toString());
        assertNotEquals(guid, query("new_guid", ""));
        // Robolectric's default locale gives language and region as "en-rUS".
        assertEquals("en-rUS", query("get_language", ""));
        JSONObject memory = new JSONObject(query("get_memory", ""));
        // get_memory answers JSON where max is at least total and total is at least free.
        assertTrue(memory.getDouble("max") >= memory.getDouble("total") && memory.getDouble("total") >= memory.getDouble("free"));
    }

    @Test
    public void soundsLoadFromAssetsThenPlay() throws Exception {
        String click = "{\"path\":\"click\",\"volume\":0.5}";
        // Before pre_load_sound, play_sound answers nParam 7 unchanged.
        assertEquals(7, call("play_sound", 7, click));
        // These calls are not followed by idling, so the loads are still pending when play_sound
        // answers 0.
        activity.CommC2PInt("pre_load_sound", 0, "{\"max\":2,\"items\":[\"click\",\"coin\"]}");
        assertEquals(0, activity.CommC2PInt("play_sound", 7, click));
        shadowOf(Looper.getMainLooper()).idle();
        // Idling fires the shadow's posted completions, after which the game gets on_sound_loaded
        // with 50 and then on_sound_finish with no data.
        assertEquals(Arrays.asList("on_sound_loaded=50", "on_sound_finish="), events());
        // Once loaded, click plays and answers 1; an unknown name answers 0.
        assertEquals(1, call("play_sound", 7, click));
        assertEquals(0, call("play_sound", 7, "{\"path\":\"nope\",\"volume\":0.5}"));
    }
}
