/*
 * Runs BannerActivity under Robolectric as if the game hosted it, feeding it one call per line of
 * a text file. Each step goes through the activity's CommC2PInt or CommC2PStr, or writes a file
 * for later calls to read. After each step the main looper is drained, so work the call posted to
 * the main thread has run before the log lines are printed. printLogs clears the shared ShadowLog
 * buffer every time, so each printed block holds only what the preceding step produced.
 */
package com.dravarix.main;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Host example, not a test: plays the game's part. Launches BannerActivity (with -Duri=...), then
 * makes the calls in the file named by -Dcalls=..., one a line:
 * int|key|number|text, str|key|default|text, file|relative path|text ($files stands for the
 * app's external files folder). Prints each answer and what reached Unity and the GSDKs log.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AssetSoundPoolShadow.class)
public class UnityHost {
    @Test
    public void run() throws Exception {
        String uri = System.getProperty("uri", "");
        // An empty or missing -Duri gives a plain MAIN launch; any other value becomes the VIEW
        // intent's data.
        Intent intent = uri.isEmpty() ? new Intent(Intent.ACTION_MAIN) : new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        BannerActivity activity = Robolectric.buildActivity(BannerActivity.class, intent).setup().get();
        String files = activity.getExternalFilesDir(null).getAbsolutePath();
        System.out.println("launched " + activity.getComponentName().getClassName());
        // Prints what the launch itself logged before any call runs.
        printLogs();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "examples/calls.txt")))) {
            // Blank lines and lines starting with '#' are skipped. A line without '|' makes
            // indexOf give -1, and substring then throws, ending the run.
            if (line.trim().isEmpty() || line.startsWith("#")) {
                continue;
            }
            // The substitution is done before splitting, so $files may appear in any field.
            line = line.replace("$files", files);
            String kind = line.substring(0, line.indexOf('|'));
            if (kind.equals("int")) {
                // A limit of 4 keeps any later '|' inside the text, e.g. "int|k|3|a|b" gives f[3]
                // = "a|b". A non-numeric number field throws from parseInt.
                String[] f = line.split("\\|", 4);
                System.out.println(line + " -> " + activity.CommC2PInt(f[1], Integer.parseInt(f[2]), f[3]));
            } else if (kind.equals("str")) {
                String[] f = line.split("\\|", 4);
                System.out.println(line + " -> " + activity.CommC2PStr(f[1], f[2], f[3]));
            } else if (kind.equals("file")) {
                // A limit of 3 lets the file content contain '|'; getBytes encodes with the
                // platform default charset.
                String[] f = line.split("\\|", 3);
                File file = new File(files, f[1]);
                // Creates missing folders for a nested relative path; the result is ignored, so a
                // failure shows up only when the write throws.
                file.getParentFile().mkdirs();
                Files.write(file.toPath(), f[2].getBytes());
                System.out.println("wrote " + file);
            }
            // Kinds other than int, str and file do nothing, but still reach this drain and print.
            shadowOf(Looper.getMainLooper()).idle();
            printLogs();
        }
    }

    private static void printLogs() {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.tag.equals("Unity") || item.tag.equals("GSDKs")) {
                System.out.println("  [" + item.tag + "] " + item.msg);
            }
        }
        // Without this, every later step would print again the lines already shown.
        ShadowLog.clear();
    }
}
