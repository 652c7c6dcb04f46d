/*
 * Lazily builds one shared AdConfig from the first context passed in and ignores later contexts.
 * getConfig falls back to the default, so both methods return the same instance unless config is
 * assigned separately.
 */
package com.dravarix.ads;

import android.content.Context;

public class AdConfigHolder {
    protected static AdConfig config;
    protected static AdConfig defaultConfig;

    public static AdConfig getConfig(Context context) {
        if (null == config) {
            config = getDefaultConfig(context);
        }
        return config;
    }

    public static AdConfig getDefaultConfig(Context context) {
        if (null == defaultConfig) {
            defaultConfig = AdConfig.create(context);
        }
        return defaultConfig;
    }
}
