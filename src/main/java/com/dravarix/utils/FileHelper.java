/*
 * Static helpers for an Android app: file copying, reading and truncation, shared-storage
 * directories, MediaStore write, delete and gallery requests, opening files with other apps,
 * settings-backed preferences, a two-channel debug log, and small JSON, Base64, UUID, locale and
 * permission utilities. Methods that are not void report failure through a return value (false,
 * null, an empty string or a negative or zero code) rather than throwing, and log exceptions with
 * printStackTrace. The logLevel field is the one piece of shared state: initLogLevel loads it from
 * the "setting" preferences, and writeLog and clearLog test its bits. Until initLogLevel runs it
 * stays 0, so neither method writes anything.
 */
package com.dravarix.utils;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.LocaleList;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class FileHelper {
    /**
     * Bit flags: 0x01 sends log text to logcat and 0x02 writes it to the app.log file. For
     * example, 3 enables both and 2 enables only the file.
     */
    public static int logLevel;

    public static boolean copyFile(String srcFileName, String destFileName) {
        // 拷备指定路径的文件到另一文件，文件不用事先存在
        boolean result = false;
        try {
            File file = new File(srcFileName);
            if (!file.exists()) {
                return false;
            }

            // Both streams are closed by try-with-resources, even when a read or write throws. The
            // destination is created or overwritten and filled in 1024-byte chunks.
            try (InputStream inStream = new FileInputStream(srcFileName);
                 FileOutputStream fs = new FileOutputStream(destFileName)) {
                byte[] buffer = new byte[1024];
                int length;
                while ((length = inStream.read(buffer)) != -1) {
                    fs.write(buffer, 0, length);
                }
            }
            // Reached only if every chunk was written. Any exception, including one from opening
            // the destination, skips this line and leaves the result false.
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return (result);
    }

    private static long queryMediaId(String filePath, Context context) {
        // 查询媒体库文件Id
        Uri contentUri = MediaStore.Files.getContentUri("external");
        // Matches rows whose stored absolute path equals filePath. If several rows match, the loop
        // keeps the last id. If none match, or the cursor is null, it returns 0.
        String selection = MediaStore.Audio.Media.DATA + "=?";
        String[] selectionArgs = {filePath};
        String[] mediaColumns = {MediaStore.Images.Media._ID};
        Cursor cursor = context.getContentResolver().query(contentUri, mediaColumns, selection, selectionArgs, null);
        long id = 0;
        if (cursor != null) {
            while (cursor.moveToNext()) {
                id = Long.parseLong(cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media._ID)));
            }
            cursor.close();
        }

        return id;
    }

    public static String getPathFromUri(Uri uri, ContentResolver resolver) {
        // 从dataUri解析出本地文件路径字符串
        String path = null;
        String dataColumn = MediaStore.Images.Media.DATA;
        String[] filePathColumn = {dataColumn};
        Cursor cursor = resolver.query(uri, filePathColumn, null, null, null);
        // Reads the DATA column of the first row only; no cursor, row or column gives null.
        if (cursor != null) {
            int column = cursor.getColumnIndex(filePathColumn[0]);
            if (cursor.moveToFirst() && column >= 0) {
                path = cursor.getString(column);
            }
            cursor.close();
        }

        return path;
    }

    public static String readExternalFileText(Context context, String subDir, String fileName) {
        // 读取外部数据目录中的文本文件内容
        StringBuilder fileTextBuilder = new StringBuilder();

        // The do/while(false) block serves only as an early exit. Each break skips the rest and
        // returns whatever text has been collected, which is "" when the directory or the file is
        // missing.
        do {
            File externalDir = context.getExternalFilesDir(subDir);
            if (externalDir == null || !externalDir.isDirectory()) {
                break;
            }

            File filePath = new File(externalDir, fileName);
            if (!filePath.isFile()) {
                break;
            }

            try {
                InputStream inputStream = new FileInputStream(filePath);
                InputStreamReader reader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(reader);
                String lineText;
                while ((lineText = bufferedReader.readLine()) != null) {
                    fileTextBuilder.append(lineText);
                    // Every line ends with "\n", whatever its original terminator. For example,
                    // the bytes "a\r\nb" come back as "a\nb\n".
                    fileTextBuilder.append("\n");
                }
                inputStream.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } while (false);

        return fileTextBuilder.toString();
    }

    public static int truncateFile(Context context, String filePath) {
        // 清空filePath路径的文件内容
        int result = 0;
        do {
            try {
                ContentResolver resolver = context.getContentResolver();

                File file = new File(filePath);
                if (!file.exists())
                    return 0;

                Uri uri = Uri.fromFile(file);
                // For a file URI, mode "wt" opens with truncation, so closing the descriptor right
                // away leaves the file empty. Returns 1 on success and 0 when the file is missing
                // or opening fails.
                ParcelFileDescriptor descriptor = resolver.openFileDescriptor(uri, "wt");
                if (descriptor == null) {
                    break;
                }
                descriptor.close();
                result = 1;
            } catch (Exception e) {
                e.printStackTrace();
            }
        } while (false);

        return result;
    }

    public static File getOrCreatePublicDir(String subDir, String type) {
        // 取得或创建以subDir为目录名的公用目录
        File outDir = new File(Environment.getExternalStoragePublicDirectory(type), subDir);
        // mkdir creates only the last path level, so the parent must already exist. On failure it
        // only logs, and the returned File may not exist.
        if (!outDir.exists()) {
            if (!outDir.mkdir()) {
                logMessage("hintDir failed:" + outDir.getAbsolutePath());
            }
        }

        return outDir;
    }

    public static boolean hasFileInDir(Context context, String type, String rootDir, String subDir, String fileName) {
        // 检查以rootDir为根目录的type类型目录下是否存在subDir/fileName文件
        boolean result = false;
        do {
            if (fileName == null || fileName.isEmpty()) {
                break;
            }

            if (rootDir == null || rootDir.isEmpty())
                break;

            // The root directory is created first so that the nested rootDir/subDir mkdir on the
            // next line has an existing parent. Both calls create directories even though this
            // method only checks for a file.
            File outputDir = getOrCreatePublicDir(rootDir, type);
            if (!subDir.isEmpty()) {
                outputDir = getOrCreatePublicDir(rootDir + File.separator + subDir, type);
            }

            result = new File(outputDir.getAbsolutePath(), fileName).exists();
        } while (false);

        return result;
    }

    public static int requestMediaWriteAccess(Context context, String filePath, int requestId) {
        // 请求写filePath对应的媒体文件权限
        int result = 0;
        do {
            // MediaStore.createWriteRequest exists only from Android 11 (API 30), so older
            // versions return 0 without asking.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                break;
            }

            ContentResolver resolver = context.getContentResolver();
            File file = new File(filePath);
            long id = queryMediaId(file.getAbsolutePath(), context);
            // Builds the URI in the external Images collection from the id that queryMediaId found
            // by path.
            Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.getContentUri("external"), id);
            ArrayList<Uri> writeUris = new ArrayList<>();
            writeUris.add(uri);
            PendingIntent pendingIntent = MediaStore.createWriteRequest(resolver, writeUris);
            try {
                // The context must be an Activity. The user's answer comes back to that activity's
                // onActivityResult with requestId, so returning 1 means the dialog was launched,
                // not that access was granted.
                Activity activity = (Activity) context;
                activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestId, null, 0, 0, 0);
                result = 1;
            } catch (IntentSender.SendIntentException e) {
                e.printStackTrace();
            }
        } while (false);

        return result;
    }

    public static int requestMediaDeleteAccess(Context context, String filePath, int requestId) {
        // 请求获得删除filePath对应的媒体文件权限
        int result = 0;
        do {
            // Same flow as requestMediaWriteAccess, but it builds a delete-consent request. It
            // returns 0 below Android 11 and 1 once the dialog has been launched.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                break;
            }

            ContentResolver resolver = context.getContentResolver();

            File file = new File(filePath);
            long id = queryMediaId(file.getAbsolutePath(), context);
            Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.getContentUri("external"), id);
            ArrayList<Uri> deleteUris = new ArrayList<Uri>();
            deleteUris.add(uri);
            PendingIntent pendingIntent = MediaStore.createDeleteRequest(resolver, deleteUris);
            try {
                Activity activity = (Activity) context;
                activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestId, null, 0, 0, 0);
                result = 1;
            } catch (IntentSender.SendIntentException e) {
                e.printStackTrace();
            }
        } while (false);

        return result;
    }

    public static int saveImageToGallery(Context context, String dataPath, String title, String description) {
        // 保存图片到相册
        int result = -3;

        do {
            try {
                ContentResolver resolver = context.getContentResolver();
                // The value returned by insertImage is not checked, so 1 means only that the call
                // did not throw.
                MediaStore.Images.Media.insertImage(resolver, dataPath, title, description);
            } catch (Exception e) {
                e.printStackTrace();
                break;
            }
            result = 1;

        } while (false);

        return result;
    }

    /**
     * Return codes: -1 for a null or empty path or MIME type or a missing file, 1 when an activity
     * was started, -2 when no app handles the intent (the break jumps to the final return), and -3
     * for any other exception.
     */
    public static int openFile(Context context, String filePath, String mimeType) {
        // 用mimeType类型程序打开filePath文件
        do {
            if (filePath == null || filePath.isEmpty())
                return -1;

            if (mimeType == null || mimeType.isEmpty())
                return -1;

            File file = new File(filePath);
            if (!file.exists()) {
                return -1;
            }

            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);

            Uri uri = null;
            // From Android 7.0 (API 24) the file is passed through AppFileProvider with the
            // authority packageName + ".app.fileprovider", and the receiver gets read permission
            // through the flag. Older versions pass a plain file URI.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                uri = AppFileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".app.fileprovider", file);
            } else {
                uri = Uri.fromFile(file);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            intent.setDataAndType(uri, mimeType);
            try {
                context.startActivity(intent);
                return 1;
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
                break;
            } catch (Exception e) {
                e.printStackTrace();
            }

            return -3;
        } while (false);

        return -2;
    }

    /**
     * Math.random() is in [0, 1), so the result runs from min up to max - 1. For example, min 3
     * and max 7 gives 3, 4, 5 or 6.
     */
    public static int randomInt(int min, int max) {
        // 生成随机整数
        return (int) (Math.random() * (max - min)) + min;
    }

    /**
     * Returns the 36-character hyphenated form of a random UUID, or "" if generation throws.
     */
    public static String generateUuid() {
        // 生成uuid
        String temp;

        do {
            try {
                temp = UUID.randomUUID().toString();
            } catch (Exception e) {
                e.printStackTrace();
                temp = "";
                break;
            }
        } while (false);

        return temp;
    }

    /**
     * Returns the absolute destination path, or null when any argument check, the source existence
     * check or the copy fails. For example, the Pictures type with rootDir "MyApp", subDir "img"
     * and newName "a.png" gives <Pictures>/MyApp/img/a.png.
     */
    public static String copyFileToDir(Context context, String strType, String srcFile, String rootDir, String subDir,
                                       String newName, boolean scan) {
        // 拷备文件到指定目录
        String result = null;

        do {
            if (srcFile == null || srcFile.isEmpty()) {
                break;
            }

            if (newName == null || newName.isEmpty()) {
                break;
            }

            if (rootDir == null || rootDir.isEmpty())
                break;

            File srcFileObj = new File(srcFile);
            if (!srcFileObj.exists()) {
                break;
            }

            // As in hasFileInDir, the root is created before rootDir/subDir so that the
            // single-level mkdir has a parent.
            File outputDir = getOrCreatePublicDir(rootDir, strType);
            if (!subDir.isEmpty()) {
                outputDir = getOrCreatePublicDir(rootDir + File.separator + subDir, strType);
            }

            String destFile = new File(outputDir.getAbsolutePath(), newName).getAbsolutePath();
            if (!copyFile(srcFileObj.getAbsolutePath(), destFile)) {
                break;
            }

            result = destFile;
            do {
                if (!scan)
                    break;

                // Asks the media scanner to index the new file so it appears in media queries.
                // This runs only after a successful copy.
                context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + result)));

            } while (false);

        } while (false);

        return result;
    }

    public static void initLogLevel(Context context) {
        // 初始化日志记录级别
        SharedPreferences preferences = getSettingsPrefs(context);
        // Reads key "log" from the "setting" preferences. With a null context or an absent key the
        // level is 0, which turns off both log channels.
        logLevel = getIntPref(preferences, "log", 0);
    }

    /**
     * Both log helpers write at warning level under the tag "GSDKs".
     */
    public static void logMessage(String message) {
        // 发送调试日志消息
        Log.w("GSDKs", message);
    }

    public static void logWarning(String message, Throwable e) {
        // 发送调试日志消息
        Log.w("GSDKs", message, e);
    }

    public static void writeLog(Context context, String message) {
        // 写日志记录
        do {
            if ((FileHelper.logLevel & 0x01) > 0) {
                FileHelper.logMessage(message);
            }

            // Without bit 0x02 the method stops here, after the optional logcat output.
            if ((FileHelper.logLevel & 0x02) == 0) {
                break;
            }

            File logDir = context.getExternalFilesDir("log");
            if (logDir != null && !logDir.exists()) {
                if (!logDir.mkdir()) {
                    break;
                }
            }

            File logFile = new File(logDir, "app.log");
            try {
                if (!logFile.exists()) {
                    if (!logFile.createNewFile()) {
                        break;
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            try {
                // Each appended line is prefixed with a bracketed month-day and millisecond time
                // stamp, formatted in the current locale.
                SimpleDateFormat sd = new SimpleDateFormat("[MM-dd HH:mm:ss.SSS]", FileHelper.currentLocale());
                String strDate = sd.format(new Date());
                // Opening the FileWriter with true appends the line to the existing log contents.
                FileWriter fw = new FileWriter(logFile, true);
                BufferedWriter bw = new BufferedWriter(fw);
                bw.append(strDate + message);
                bw.newLine();
                bw.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } while (false);
    }

    public static boolean isNetworkAvailable(Context context) {
        // 检测网络连接
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getApplicationContext().
                        getSystemService(Context.CONNECTIVITY_SERVICE);
        // The connectivity service is looked up through the application context. No service, or no
        // active network, counts as unavailable.
        if (connectivityManager == null) {
            return false;
        }
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        return (activeNetwork != null && activeNetwork.isAvailable());
    }

    /**
     * Tokens are delimited by "|" and may carry trailing digits. For example, tokenStr "|ad|vip2|"
     * with token "vip" builds the pattern \|vip\d*\|, which matches "|vip2|". Token "v" does not
     * match, because "ip2" is not digits.
     */
    public static boolean containsToken(String tokenStr, String token) {
        // 检查tokenStr中是否包含token
        boolean result = false;

        do {
            if (tokenStr.isEmpty())
                break;

            if (token.isEmpty())
                break;

            // The token goes into the pattern as regex text. A pattern that fails to compile is
            // caught, and the method returns false.
            try {
                Pattern pattern = Pattern.compile("\\|" + token + "\\d*\\|");
                Matcher matcher = pattern.matcher(tokenStr);
                result = matcher.find();
            } catch (Exception e) {
                e.printStackTrace();
            }

        } while (false);

        return result;
    }

    public static SharedPreferences getSettingsPrefs(Context context) {
        // 返回名为setting的配置实例
        SharedPreferences preferences;

        // A null context yields null preferences. The get and save helpers below accept null and
        // return the default or do nothing, so a settings chain started with a null context does
        // not fail.
        do {
            if (context == null) {
                preferences = null;
                break;
            }

            preferences = context.getSharedPreferences("setting", Context.MODE_PRIVATE);
        } while (false);

        return preferences;
    }

    public static int getIntPref(SharedPreferences preferences, String key, int value) {
        // 读取指定键的int型配置，如果没有则返回参数值
        int result;

        do {
            if (preferences == null) {
                result = value;
                break;
            }

            result = preferences.getInt(key, value);
        } while (false);

        return result;
    }

    public static void saveIntPref(SharedPreferences preferences, String key, int value) {
        // 保存指定键int型的值
        do {
            if (preferences == null) {
                break;
            }

            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt(key, value);
            // commit writes to disk synchronously and blocks the calling thread until the write
            // finishes.
            editor.commit();
        } while (false);
    }

    public static String getStringPref(SharedPreferences preferences, String key, String value) {
        // 读取指定键字符串型的值，如果没有则返回参数值
        String result;

        do {
            if (preferences == null) {
                result = value;
                break;
            }

            result = preferences.getString(key, value);
        } while (false);

        return result;
    }

    public static void saveStringPref(SharedPreferences preferences, String key, String value) {
        // 保存指定键字符串型的值
        do {
            if (preferences == null) {
                break;
            }

            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(key, value);
            editor.commit();
        } while (false);
    }

    public static String getJsonString(String jsonString, String key) {
        // 读取jsonString中key指定的json键值
        String result = "";
        do {
            try {
                JSONObject jsonObject;
                // Any top-level value that is not an object (an array, say) raises
                // ClassCastException, and empty or malformed text raises JSONException. Both
                // cases, like a missing key, return "".
                JSONTokener jsonParser = new JSONTokener(jsonString);
                jsonObject = (JSONObject) jsonParser.nextValue();
                if (jsonObject == null)
                    break;

                if (!jsonObject.has(key))
                    break;

                // getString also converts non-string values to text. For example, {"n":5} with key
                // "n" returns "5".
                result = jsonObject.getString(key);
            } catch (JSONException | ClassCastException e) {
                e.printStackTrace();
            }
        } while (false);

        return result;
    }

    public static String decodeBase64(String base64Str) {
        // 解码base64字符串
        String result = "";

        do {
            if (base64Str == null)
                break;

            try {
                // Decoded bytes become a String in the platform default charset. For example,
                // "aGk=" gives "hi". Invalid Base64 raises IllegalArgumentException, which is
                // caught, and "" is returned.
                result = new String(Base64.decode(base64Str.getBytes("UTF-8"), Base64.DEFAULT));
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                e.printStackTrace();
            }
        } while (false);

        return result;
    }

    public static Locale currentLocale() {
        // 取得当前语言环境
        Locale current;

        do {
            // From Android 7.0 the first entry of the user's locale preference list is used.
            // Earlier versions fall back to the JVM default locale.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                current = LocaleList.getDefault().get(0);
                break;
            }

            current = Locale.getDefault();
        } while (false);

        return current;
    }

    public static void requestPermission(Context context, String permission) {
        // 请求某一特定的权限
        do {
            // Runtime permission requests exist only from Android 6.0 (API 23). Below that the
            // method does nothing. The context must be an Activity, and the result arrives in
            // onRequestPermissionsResult with request code 0.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                String[] permissions = new String[1];
                permissions[0] = permission;
                Activity activity = (Activity) context;
                activity.requestPermissions(permissions, 0);
            }
        } while (false);
    }

    public static void clearLog(Context context) {
        // 清空日志
        do {
            // Follows the same bit checks and directory and file creation as writeLog.
            if ((FileHelper.logLevel & 0x01) > 0) {
                FileHelper.logMessage("清空日志");
            }

            if ((FileHelper.logLevel & 0x02) == 0) {
                break;
            }

            File logDir = context.getExternalFilesDir("log");
            if (logDir != null && !logDir.exists()) {
                if (!logDir.mkdir()) {
                    break;
                }
            }

            File logFile = new File(logDir, "app.log");
            try {
                if (!logFile.exists()) {
                    if (!logFile.createNewFile()) {
                        break;
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            try {
                SimpleDateFormat sd = new SimpleDateFormat("[MM-dd HH:mm:ss.SSS]", FileHelper.currentLocale());
                String strDate = sd.format(new Date());
                // Opening the FileWriter with false overwrites the file, so afterwards it holds a
                // single time-stamped line recording the clear.
                FileWriter fw = new FileWriter(logFile, false);
                BufferedWriter bw = new BufferedWriter(fw);
                bw.append(strDate + "清空日志");
                bw.newLine();
                bw.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } while (false);
    }

    public static boolean hasPermission(Context context, String permission) {
        // 检查context中名为permission的权限状态
        boolean result = true;
        do {
            // Before Android 6.0, permissions were granted at install time, so the method reports
            // true without checking.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                break;

            result = context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
        } while (false);

        return result;
    }
}
