/*
 * Writes debug messages to Android's log under one fixed tag.
 */
package com.dravarix.main;

import android.util.Log;

public class Logger {
    public static void debug(String msg) {
        Log.d("GSDKs", msg);
    }
}
