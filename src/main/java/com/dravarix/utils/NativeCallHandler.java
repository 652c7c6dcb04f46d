/*
 * Dispatches string-named commands coming from AppActivity: handleCommand returns an int and
 * queryValue a string, each falling back to the caller's value for unknown names. Most commands
 * parse a JSON strValue and delegate to FileHelper, SoundManager or system intents. Picker
 * commands post startActivityForResult to the Handler with fixed request codes; AppActivity passes
 * results to handleActivityResult, which reports back through sendEvent. pendingExtra carries the
 * pick_album argument from the request to its result.
 */
package com.dravarix.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Base64;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class NativeCallHandler extends MessageBridge
{
    /**
     * Request codes for startActivityForResult; handleActivityResult answers only the first two,
     * while the write and delete codes are handed to FileHelper.
     */
    public final int requestPickAlbum = 1352;
    public final int requestGetContent = 1353;
    public final int requestUriWrite = 1355;
    public final int requestUriDelete = 1356;

    /**
     * Overwritten by each pick_album command and echoed back with the picked path; an empty value
     * selects the plain resp_pick_album event.
     */
    protected String pendingExtra = "";

    public NativeCallHandler(Context activity, Handler handler, Finishable listener)
    {
        super(activity, handler, listener);
    }

    /**
     * Calls listener.fini first in every case, then acts on status: "finish" and any unknown value
     * post finish() to the Handler, "exit" calls System.exit and "kill" kills the current process.
     * Always returns 0.
     */
    protected int closeApp(String status)
    {
        listener.fini();
        if (status.compareTo("finish") == 0) // 仅关闭当前Activity
        {
            // Posted rather than called directly, so finish() runs on the Handler's thread.
            handler.post(new Runnable()
            {
                public void run()
                {
                    ((Activity) context).finish();
                }
            });
        }
        else if (status.compareTo("exit") == 0) // 彻底退出应用，包括所有相关Activity
        {
            System.exit(0);
            return 0;
        }
        else if (status.compareTo("kill") == 0)
        {
            android.os.Process.killProcess(android.os.Process.myPid());
            return 0;
        }
        else
        {
            handler.post(new Runnable()
            {
                public void run()
                {
                    ((Activity) context).finish();
                }
            });
        }
        return 0;
    }

    public int handleCommand(String eventName, int intValue, String strValue)
    {
        // Unknown event names, and commands that never assign result, return intValue unchanged.
        int result = intValue;
        if (eventName.compareTo("exit_app") == 0)
        {
            result = closeApp(strValue);
        }
        else if (eventName.compareTo("get_version_number") == 0)
        {
            // Stays intValue when package info is unavailable.
            PackageInfo packageInfo = getPackageInfo();
            if (packageInfo != null)
                result = packageInfo.versionCode;
        }
        else if (eventName.compareTo("set_ad_type") == 0)
        {
            // Stores strValue as given under a fixed key; result is left at intValue.
            FileHelper.saveStringPref(FileHelper.getSettingsPrefs(context), "ad_type", strValue);
        }
        else if (eventName.compareTo("set_ad_param") == 0)
        {
            FileHelper.saveStringPref(FileHelper.getSettingsPrefs(context), "ad_param", strValue);
        }
        else if (eventName.compareTo("set_config") == 0)
        {
            // Expects {"key":..,"val":..}; if parsing fails, the unread value stays empty and
            // nothing is saved.
            String cfgKey = "", cfgVal = "";
            try
            {
                JSONObject obj = (JSONObject) new JSONTokener(strValue).nextValue();
                cfgKey = obj.getString("key");
                cfgVal = obj.getString("val");
            }
            catch (JSONException ex)
            {
                FileHelper.logWarning("set_config", ex);
            }
            // Both must be non-empty, so a config entry cannot be set to an empty string this way.
            if (!cfgKey.isEmpty() && !cfgVal.isEmpty())
            {
                FileHelper.saveStringPref(FileHelper.getSettingsPrefs(context), cfgKey, cfgVal);
            }
        }
        else if (eventName.compareTo("get_config") == 0)
        {
            // Reads the stored string for key strValue and converts it; e.g. "42" returns 42,
            // while a missing value or "abc" leaves intValue.
            String cfgVal = FileHelper.getStringPref(FileHelper.getSettingsPrefs(context), strValue, "");
            try
            {
                if (!cfgVal.isEmpty())
                    result = Integer.parseInt(cfgVal);
            }
            catch (NumberFormatException ex)
            {
                FileHelper.logWarning("get_config", ex);
            }
        }
        else if (eventName.compareTo("play_media") == 0)
        {
            // Expects {"path":..,"filter":..}; on a parse error the fields read so far are kept,
            // the rest stay empty, and openFile is still called.
            String filePath = "", fileExt = "";
            try
            {
                JSONObject obj = (JSONObject) new JSONTokener(strValue).nextValue();
                filePath = obj.getString("path");
                fileExt = obj.getString("filter");
            }
            catch (JSONException ex)
            {
                FileHelper.logWarning("play_media", ex);
            }
            result = FileHelper.openFile(context, filePath, fileExt);
        }
        else if (eventName.compareTo("has_media") == 0)
        {
            // Expects main, sub, fname and pub; returns 1 if hasFileInDir reports the file, else
            // 0.
            String group = "", folder = "", fileName = "", mediaType = "";
            try
            {
                JSONObject obj = (JSONObject) new JSONTokener(strValue).nextValue();
                group = obj.getString("main");
                folder = obj.getString("sub");
                fileName = obj.getString("fname");
                mediaType = obj.getString("pub");
            }
            catch (JSONException ex)
            {
                FileHelper.logWarning("has_media", ex);
            }
            result = FileHelper.hasFileInDir(context, mediaType, group, folder, fileName) ? 1 : 0;
        }
        else if (eventName.compareTo("save_media") == 0)
        {
            String filePath = "", folder = "", group = "", fileName = "", mediaType = "";
            // scan is optional and defaults to false; a missing other field ends parsing with the
            // remaining fields left empty.
            boolean scan = false;
            try
            {
                JSONObject obj = (JSONObject) new JSONTokener(strValue).nextValue();
                filePath = obj.getString("path");
                group = obj.getString("main");
                folder = obj.getString("sub");
                fileName = obj.getString("fname");
                mediaType = obj.getString("pub");
                if (obj.has("scan"))
                    scan = obj.getBoolean("scan");
            }
            catch (JSONException ex)
            {
                FileHelper.logWarning("save_media", ex);
            }
            // Returns 1 only when copyFileToDir returns a non-null path, else 0.
            result = 0;
            String mediaFile = FileHelper.copyFileToDir(context, mediaType, filePath, group, folder, fileName, scan);
            if (mediaFile != null)
                result = 1;
        }
        else if (eventName.compareTo("insert_album") == 0)
        {
            String filePath = "", fileName = "", fileDesc = "";
            try
            {
                JSONObject obj = (JSONObject) new JSONTokener(strValue).nextValue();
                filePath = obj.getString("path");
                fileName = obj.getString("fname");
                String encodeStr = obj.getString("desc");
                // desc arrives Base64-encoded; path and fname are read first, so a missing desc
                // still leaves them set.
                fileDesc = FileHelper.decodeBase64(encodeStr);
            }
            catch (JSONException ex)
            {
                FileHelper.logWarning("insert_album", ex);
            }
            result = FileHelper.saveImageToGallery(context, filePath, fileName, fileDesc);
        }
        else if (eventName.compareTo("check_permission") == 0)
        {
            result = FileHelper.hasPermission(context, strValue) ? 1 : 0;
        }
        else if (eventName.compareTo("request_permission") == 0)
        {
            // The outcome is not returned here; result stays intValue, and callers can check again
            // with check_permission.
            FileHelper.requestPermission(context, strValue);
        }
        else if (eventName.compareTo("is_network_enable") == 0)
        {
            result = FileHelper.isNetworkAvailable(context) ? 1 : 0;
        }
        else if (eventName.compareTo("pick_album") == 0)
        {
            // 打开图库支持带一个参数值
            pendingExtra = strValue;
            // Posted so the picker starts on the Handler's thread; its result returns through
            // AppActivity.onActivityResult to handleActivityResult with requestPickAlbum.
            handler.post(new Runnable()
            {
                public void run()
                {
                    Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    ((Activity) context).startActivityForResult(intent, requestPickAlbum);
                }
            });
        }
        else if (eventName.compareTo("get_content") == 0) // 打开资源文件 strValue  类型
        {
            // strValue is used as the MIME filter; the picked path comes back as a
            // resp_get_content event.
            handler.post(new Runnable()
            {
                public void run()
                {
                    Intent getMediaIntent = new Intent(Intent.ACTION_GET_CONTENT);
                    getMediaIntent.setType(strValue);// image/*
                    ((Activity) context).startActivityForResult(getMediaIntent, requestGetContent);
                }
            });
        }
        else if (eventName.compareTo("pre_load_sound") == 0)
        {
            try
            {
                // Expects {"max":n,"items":[names]}; max limits simultaneous streams and each name
                // becomes one asset load.
                JSONObject obj = (JSONObject) new JSONTokener(strValue).nextValue();
                int streamMax = obj.getInt("max");
                JSONArray soundArray = obj.getJSONArray("items");
                List<String> sounds = new ArrayList<>();
                for (int i = 0; i < soundArray.length(); ++i)
                    sounds.add(soundArray.getString(i));
                // The first call creates the singleton with this handler as its event callback;
                // later calls reuse it and ignore both arguments.
                SoundManager manager = SoundManager.getInstance(context, this);
                // Replaces any earlier set; progress arrives later as on_sound_loaded and
                // on_sound_finish events, and result stays intValue.
                manager.loadSounds(sounds, streamMax);
            }
            catch (JSONException ex)
            {
                ex.printStackTrace();
            }
        }
        else if (eventName.compareTo("play_sound") == 0)
        {
            try
            {
                JSONObject obj = (JSONObject) new JSONTokener(strValue).nextValue();
                String soundName = obj.getString("path");
                float volume = (float) obj.getDouble("volume");
                // The no-argument form returns null until pre_load_sound has run, leaving result
                // at intValue.
                SoundManager manager = SoundManager.getInstance();
                if (manager != null)
                {
                    // 1 when playback started; 0 if the sound is unknown or not loaded yet.
                    result = manager.playSound(soundName, volume) ? 1 : 0;
                }
            }
            catch (JSONException ex)
            {
                ex.printStackTrace();
            }
        }
        else if (eventName.compareTo("open_url") == 0)
        {
            // No action is set, only the parsed strValue as data; result becomes 1 only if
            // startActivity does not throw.
            Intent webIntent = new Intent();
            webIntent.setData(Uri.parse(strValue));
            try
            {
                context.startActivity(webIntent);
                result = 1;
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
        else if (eventName.compareTo("clear_log") == 0)
        {
            FileHelper.clearLog(context);
        }
        else if (eventName.compareTo("set_log_opt") == 0)
        {
            int level = Integer.parseInt(strValue);
            FileHelper.saveIntPref(FileHelper.getSettingsPrefs(context), "log", level);
            FileHelper.logLevel = level;
        }
        else if (eventName.compareTo("write_log") == 0)
        {
            FileHelper.writeLog(context, strValue);
        }
        else if (eventName.compareTo("file_can_modify") == 0)
        {
            result = FileHelper.truncateFile(context, strValue);
        }
        else if (eventName.compareTo("uri_write_request") == 0)
        {
            // These two pass requestUriWrite and requestUriDelete; handleActivityResult has no
            // branch for either code, so their outcome produces no event from this class.
            result = FileHelper.requestMediaWriteAccess(context, strValue, requestUriWrite);
        }
        else if (eventName.compareTo("uri_delete_request") == 0)
        {
            result = FileHelper.requestMediaDeleteAccess(context, strValue, requestUriDelete);
        }
       return result;
    }

    /**
     * Looks up this app's own package; returns null after logging any failure, so callers keep
     * their default.
     */
    protected PackageInfo getPackageInfo()
    {
        try
        {
            PackageManager pm = context.getPackageManager();
            return pm.getPackageInfo(context.getPackageName(), 0);
        }
        catch (Exception ex)
        {
            FileHelper.logWarning("getPackInfo", ex);
            return null;
        }
    }

    /*
    **  有返回值的命令
     */
    public String queryValue(String eventName, String defValue, String strValue)
    {
        // Unknown event names return defValue; strValue carries the command's argument where one
        // is needed.
        String result = defValue;
        if (eventName.compareTo("get_appid") == 0)
        {
            result = context.getPackageName();
        }
        else if (eventName.compareTo("get_version_string") == 0)
        {
            PackageInfo packageInfo = getPackageInfo();
            if (packageInfo != null)
                result = packageInfo.versionName;
        }
        else if (eventName.compareTo("new_guid") == 0)
        {
            result = FileHelper.generateUuid();
        }
        else if (eventName.compareTo("get_language") == 0)
        {
            // Formats language and region in the resource-qualifier style, e.g. "en" and "US" give
            // "en-rUS"; an empty country gives "en-r".
            Locale locale = FileHelper.currentLocale();
            if (locale != null)
            {
                result = locale.getLanguage() + "-r" + locale.getCountry();
            }
        }
        else if (eventName.compareTo("get_memory") == 0)
        {
            // Each value is bytes divided by 1024*1024 as a float, e.g. a maxMemory of 268435456
            // gives 256.0; all three are sent as {"max","total","free"} JSON.
            float runTimeHeap = (float) (1.0 * Runtime.getRuntime().maxMemory() / (1024 * 1024));
            float runTimeTotal = (float) (1.0 * Runtime.getRuntime().totalMemory() / (1024 * 1024));   // 分配的总内存
            float runTimeFree = (float) (1.0 * Runtime.getRuntime().freeMemory() / (1024 * 1024));     // 分配区中未被使用的空间

            JSONObject memObj = new JSONObject();
            try
            {
                memObj.put("max", runTimeHeap);
                memObj.put("total", runTimeTotal);
                memObj.put("free", runTimeFree);
            }
            catch (JSONException ex)
            {
                ex.printStackTrace();
            }
            result = memObj.toString();
        }
        else if (eventName.compareTo("get_external_storage_path") == 0)
        {
            // Expects main, sub and pub; the group directory is obtained first, and a non-empty
            // sub replaces it with main plus separator plus sub, e.g. "Game" and "Shots" give
            // Game/Shots.
            String groupName = "", subGroupName = "", mediaType = "";
            try
            {
                JSONObject obj = (JSONObject) new JSONTokener(strValue).nextValue();
                groupName = obj.getString("main");
                subGroupName = obj.getString("sub");
                mediaType = obj.getString("pub");
            }
            catch (JSONException ex)
            {
                FileHelper.logWarning("get_external_storage_path", ex);
            }
            File pubDir = FileHelper.getOrCreatePublicDir(groupName, mediaType);
            if (!subGroupName.isEmpty())
            {
                pubDir = FileHelper.getOrCreatePublicDir(groupName + File.separator + subGroupName, mediaType);
            }
            result = pubDir.getAbsolutePath();
        }
        else if (eventName.compareTo("get_config") == 0)
        {
            // Unlike the handleCommand form, returns the raw stored string and passes "" rather
            // than defValue as the fallback.
            result = FileHelper.getStringPref(FileHelper.getSettingsPrefs(context), strValue, "");
        }
        return result;
    }

    /**
     * Reports picker results back to the Unity side; cancelled or data-less results send nothing,
     * and other request codes are ignored.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == requestPickAlbum)
        {
            if (resultCode == Activity.RESULT_OK && data != null)
            {
                // get album image's dir
                Uri uri = data.getData();
                // The URI is resolved to a file path, and an event is sent only if that file
                // exists on disk.
                String pathValue = UriPathResolver.getPath(context, uri);
                FileHelper.writeLog(context, "=uri= " + uri);
                FileHelper.writeLog(context, "=path= " + pathValue);
                if (pathValue != null && new File(pathValue).exists())
                {
                    if (pendingExtra != null && !pendingExtra.isEmpty())
                    {
                        JSONObject obj = new JSONObject();
                        try
                        {
                            // Both path and extra are Base64-encoded inside the JSON, which
                            // sendEvent then Base64-encodes again as a whole.
                            obj.put("path", Base64.encodeToString(pathValue.getBytes(), Base64.NO_WRAP));
                            obj.put("data", Base64.encodeToString(pendingExtra.getBytes(), Base64.NO_WRAP));
                        }
                        catch (JSONException ex)
                        {
                            ex.printStackTrace();
                        }
                        sendEvent("resp_pick_album_extra", obj.toString());
                    }
                    else
                    {
                        // Without an extra, the plain path string is sent as the event data.
                        sendEvent("resp_pick_album", pathValue);
                    }
                }
                else
                {
                    // A null path or missing file shows a short toast instead of sending an event.
                    Toast.makeText(context, "打开文件失败!", Toast.LENGTH_SHORT).show();
                }
            }
        }
        else if (requestCode == requestGetContent)
        {
            if (resultCode == Activity.RESULT_OK && data != null)
            {
                Uri uri = data.getData();
                // Unlike pick_album, the path is sent without an existence check.
                String pathValue = FileHelper.getPathFromUri(uri, context.getContentResolver());
                sendEvent("resp_get_content", pathValue);
            }
        }
    }

    /**
     * Called for the launch Intent and for each later one; only Intents carrying a data URI
     * produce on_scheme_info.
     */
    public void handleNewIntent(Intent intent)
    {
        Uri data = intent.getData();
        if (data != null)
            sendEvent("on_scheme_info", data.toString());
    }
}
